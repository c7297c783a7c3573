package se.dradedex.component;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A label for a given component. It is enabled and visible together with that component, so
 * hiding or disabling the component takes its label along. Made with an icon it is a plain label,
 * e.g. an item of a list.
 */
public class JLabelFor extends JLabel {

    public JLabelFor(String text, JComponent comp) {
        super(text);
        setLabelFor(comp);
        setEnabled(comp.isEnabled());
        setVisible(comp.isVisible());
        comp.addPropertyChangeListener("enabled", pce -> setEnabled(comp.isEnabled()));
        comp.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                setVisible(true);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                setVisible(false);
            }
        });
    }

    public JLabelFor(String text, Icon icon) {
        super(text, icon, LEADING);
    }

    /**
     * Sets the name of the label, which identifies it, and returns the label.
     */
    public JLabelFor name(String name) {
        setName(name);
        return this;
    }
}
