package se.dradedex.component;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A label for a given component. It is enabled and visible together with that component, so
 * hiding or disabling the component takes its label along.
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
}
