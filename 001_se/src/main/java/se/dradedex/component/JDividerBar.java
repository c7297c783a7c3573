package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A short vertical line that parts the items of a status bar.
 */
public class JDividerBar extends JComponent {

    public JDividerBar() {
        setPreferredSize(new Dimension(9, 16));
        setMinimumSize(getPreferredSize());
        setMaximumSize(getPreferredSize());
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(UIManager.getColor("controlShadow"));
        g.drawLine(getWidth() / 2, 2, getWidth() / 2, getHeight() - 3);
    }
}
