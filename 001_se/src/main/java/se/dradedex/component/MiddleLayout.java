/*
 * Lays out a container for one centred child: the size methods report the largest visible child
 * plus the container's insets, and layoutContainer stretches each child to the inner width at its
 * preferred height, centred vertically.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Gives each visible child the full width of the container and its preferred height, centred
 * vertically. Meant for one child: several children are laid on top of each other.
 */
public class MiddleLayout implements LayoutManager {

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, false);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, true);
    }

    /**
     * Width and height are maxima taken separately, so visible children of 100x20 and 60x40 give
     * 100x40. A container with no visible children reports just its insets.
     */
    private Dimension size(Container parent, boolean minimum) {
        Dimension d = new Dimension();
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension cd = minimum ? c.getMinimumSize() : c.getPreferredSize();
                d.width = Math.max(d.width, cd.width);
                d.height = Math.max(d.height, cd.height);
            }
        }
        Insets in = parent.getInsets();
        d.width += in.left + in.right;
        d.height += in.top + in.bottom;
        return d;
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int w = parent.getWidth() - in.left - in.right;
        int h = parent.getHeight() - in.top - in.bottom;
        for (Component c : parent.getComponents()) {
            // The height is capped at the inner height. With h = 100 and a preferred height of 30,
            // the child gets 30 and sits 35 below the top inset; a preferred 150 gives 100 at
            // offset 0.
            int ch = Math.min(h, c.getPreferredSize().height);
            c.setBounds(in.left, in.top + (h - ch) / 2, w, ch);
        }
    }
}
