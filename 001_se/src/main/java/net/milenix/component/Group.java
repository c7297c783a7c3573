package net.milenix.component;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Groups components into one, so a layout places them together.
 */
public class Group {

    private Group() {
    }

    /**
     * The components one below the other, left aligned.
     */
    public static JComponent vertically(Component... comps) {
        return group(BoxLayout.Y_AXIS, comps);
    }

    /**
     * The components side by side, centred vertically.
     */
    public static JComponent horizontally(Component... comps) {
        return group(BoxLayout.X_AXIS, comps);
    }

    private static JComponent group(int axis, Component... comps) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, axis));
        panel.setOpaque(false);
        for (Component c : comps) {
            if (c instanceof JComponent) {
                if (axis == BoxLayout.Y_AXIS) {
                    ((JComponent) c).setAlignmentX(Component.LEFT_ALIGNMENT);
                } else {
                    ((JComponent) c).setAlignmentY(Component.CENTER_ALIGNMENT);
                }
            }
            panel.add(c);
        }
        return panel;
    }
}
