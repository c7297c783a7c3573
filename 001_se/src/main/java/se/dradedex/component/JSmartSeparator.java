package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JSeparator;
import javax.swing.UIManager;

/**
 * A horizontal separator with some room above and below its line, so it can be placed between
 * rows of controls without extra gaps.
 */
public class JSmartSeparator extends JSeparator {

    private static final int HEIGHT = 9;

    public JSmartSeparator() {
        super(HORIZONTAL);
    }

    @Override
    public Dimension getPreferredSize() {
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(1, HEIGHT);
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Color c = UIManager.getColor("Separator.foreground");
        g.setColor(c != null ? c : getForeground());
        g.fillRect(0, getHeight() / 2, getWidth(), 1);
    }
}
