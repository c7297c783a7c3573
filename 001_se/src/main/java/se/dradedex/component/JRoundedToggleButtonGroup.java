/*
 * A segmented control made of one toggle button per action, laid out in a single row of equal
 * cells. A ButtonGroup makes the selection exclusive. The button panel's paintComponent draws a
 * rounded frame, fills the selected button's cell and draws a divider between cells. Each item
 * change repaints the panel, so the highlight follows the selection.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A segmented control: one toggle button per action, side by side in one rounded frame, of which
 * one is selected. The buttons follow the selected state of their actions (see
 * {@link ToggleAction}).
 */
public class JRoundedToggleButtonGroup extends JPanel {

    /**
     * Allows at most one selected button at a time.
     */
    private final ButtonGroup group = new ButtonGroup();
    private final JPanel buttonPanel;

    public JRoundedToggleButtonGroup(Action... actions) {
        super(new FlowLayout(FlowLayout.CENTER, 6, 4));
        // One row, so every button gets the same width.
        buttonPanel = new JPanel(new GridLayout(1, actions.length)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Painted before the children, so the fill lies under the button texts.
                paintFrame((Graphics2D) g);
            }
        };
        buttonPanel.setOpaque(false);
        // Keeps the buttons one pixel inside the frame line.
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        for (Action a : actions) {
            JToggleButton b = new JToggleButton(a);
            b.setContentAreaFilled(false);
            b.setBorderPainted(false);
            b.setFocusable(false);
            b.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
            // Changing the selection repaints the frame and fill.
            b.addItemListener(e -> buttonPanel.repaint());
            group.add(b);
            buttonPanel.add(b);
        }
        add(buttonPanel);
    }

    /**
     * The panel that holds the buttons, one per action in the given order.
     */
    public JPanel getButtonPanel() {
        return buttonPanel;
    }

    private void paintFrame(Graphics2D g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // One less than the size, so the stroke stays inside the panel.
        int w = buttonPanel.getWidth() - 1, h = buttonPanel.getHeight() - 1;
        // Arcs equal to the height give fully rounded ends.
        Shape frame = new RoundRectangle2D.Float(0, 0, w, h, h, h);
        Color line = UIManager.getColor("Component.borderColor");
        Color selected = UIManager.getColor("ToggleButton.selectedBackground");
        g2.setColor(selected != null ? selected : Color.lightGray);
        // The clip lets the end buttons' fill follow the rounded corners.
        g2.clip(frame);
        for (Component c : buttonPanel.getComponents()) {
            // Every child must be an AbstractButton, including any added through getButtonPanel.
            if (((AbstractButton) c).isSelected()) {
                g2.fillRect(c.getX(), 0, c.getWidth(), h + 1);
            }
        }
        g2.setClip(null);
        g2.setColor(line != null ? line : Color.gray);
        g2.draw(frame);
        // Dividers between the buttons
        for (int i = 1; i < buttonPanel.getComponentCount(); i++) {
            // Each button after the first gets a line at its left edge, so three buttons give two
            // lines.
            int x = buttonPanel.getComponent(i).getX();
            g2.drawLine(x, 0, x, h);
        }
        g2.dispose();
    }
}
