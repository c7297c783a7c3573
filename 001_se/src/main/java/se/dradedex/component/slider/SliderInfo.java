/*
 * Shows a tool-tip popup just above a slider, centered on the pointer's x, while the mouse is held
 * on it. Mouse events record the pointer and rebuild the popup, a change listener rebuilds it with
 * new text while one is showing, and release removes it. getInfoText supplies the text each time.
 */
package se.dradedex.component.slider;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * Shows a tip with information on the value of a slider above the pointer while the slider is
 * dragged. A subclass tells the text.
 */
public abstract class SliderInfo {

    protected final JSlider slider;
    private final JToolTip tip;
    private Popup popup;
    private Point lastPoint;

    public SliderInfo(JSlider slider) {
        this.slider = slider;
        tip = slider.createToolTip();
        MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                lastPoint = e.getPoint();
                // Deferred until this press has been handled by the slider's other listeners, so
                // the text reflects any value change the press makes.
                SwingUtilities.invokeLater(SliderInfo.this::show);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                lastPoint = e.getPoint();
                show();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                hide();
            }
        };
        slider.addMouseListener(ma);
        slider.addMouseMotionListener(ma);
        slider.addChangeListener(ce -> {
            // Only a tip already showing is refreshed, so value changes made while no tip is up
            // bring none up.
            if (popup != null) {
                show();
            }
        });
    }

    /**
     * The text to show for the slider's value.
     */
    protected abstract String getInfoText();

    private void show() {
        // A Popup cannot be moved or resized, so the old one is hidden and a new one is made for
        // each update.
        hide();
        if (lastPoint == null || !slider.isShowing()) {
            return;
        }
        tip.setTipText(getInfoText());
        Point p = new Point(lastPoint);
        SwingUtilities.convertPointToScreen(p, slider);
        int x = p.x - tip.getPreferredSize().width / 2;
        // The tip's bottom edge sits 4 pixels above the slider's top on screen.
        int y = slider.getLocationOnScreen().y - tip.getPreferredSize().height - 4;
        popup = PopupFactory.getSharedInstance().getPopup(slider, tip, x, y);
        popup.show();
    }

    private void hide() {
        if (popup != null) {
            popup.hide();
            popup = null;
        }
    }
}
