/*
 * Places itself over the target's bounds in the window's popup layer. It stays fully opaque for
 * 1.5 s, fades linearly over 0.6 s, and then removes itself. The message is centred on a dark
 * translucent rounded plate.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A short message shown in large type over the middle of a component, which fades away after a
 * moment. Shown by {@link #install(RootPaneContainer)} in the layered pane of the window.
 */
public class JFadingText extends JComponent {

    private static final int SHOW_MILLIS = 1500;
    private static final int FADE_MILLIS = 600;
    private final String text;
    private final Component over;
    private float alpha = 1f;

    /**
     * @param text The message
     * @param over The component to show it over
     */
    public JFadingText(String text, Component over) {
        this.text = text;
        this.over = over;
        setFont(over.getFont().deriveFont(Font.BOLD, over.getFont().getSize2D() * 2f));
    }

    public void install(RootPaneContainer window) {
        JLayeredPane layeredPane = window.getLayeredPane();
        // The target's bounds are in its parent's coordinates, so they are converted to the
        // layered pane's coordinates.
        Rectangle bounds = SwingUtilities.convertRectangle(over.getParent(), over.getBounds(), layeredPane);
        setBounds(bounds);
        layeredPane.add(this, JLayeredPane.POPUP_LAYER);
        long start = System.currentTimeMillis();
        Timer timer = new Timer(40, null);
        timer.addActionListener(e -> {
            // t is the time past the 1.5 s hold; it is clamped to 0 during the hold. Example: 1800
            // ms after the start, t = 300 and alpha = 1 − 300/600 = 0.5.
            long t = System.currentTimeMillis() - start - SHOW_MILLIS;
            alpha = Math.max(0f, 1f - (float) Math.max(0, t) / FADE_MILLIS);
            if (alpha == 0f) {
                timer.stop();
                layeredPane.remove(this);
                // The area it covered is repainted once the component is gone.
                layeredPane.repaint(bounds);
            } else {
                repaint();
            }
        });
        timer.start();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setComposite(AlphaComposite.SrcOver.derive(alpha));
        g2.setFont(getFont());
        FontMetrics fm = g2.getFontMetrics();
        // The plate is the text width plus one line height of padding on each side, and two line
        // heights tall.
        int w = fm.stringWidth(text) + 2 * fm.getHeight();
        int h = 2 * fm.getHeight();
        int x = (getWidth() - w) / 2;
        int y = (getHeight() - h) / 2;
        g2.setColor(new Color(0, 0, 0, 160));
        g2.fillRoundRect(x, y, w, h, h / 2, h / 2);
        g2.setColor(Color.white);
        // The baseline puts the line in the vertical middle of the plate: its top is at (h − line
        // height) / 2, plus the ascent.
        g2.drawString(text, x + fm.getHeight(), y + (h - fm.getHeight()) / 2 + fm.getAscent());
        g2.dispose();
    }
}
