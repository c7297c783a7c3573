package net.milenix.component;

import java.awt.Component;

import javax.swing.JPanel;

import se.dradedex.milenix.Msg;

/**
 * The progress of the tasks running in the background, for the status bar. It is hidden while no
 * task runs, and so is the reference component (e.g. a divider beside it).
 */
public class JProgressManager extends JPanel {

    /**
     * @param owner the window whose status bar shows the manager
     */
    public JProgressManager(Component owner) {
        setVisible(false);
    }

    public void setReferenceComponent(Component referenceComponent) {
        referenceComponent.setVisible(false);
    }

    /**
     * Takes a text key as well as a text.
     */
    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text != null && Msg.isPresent(text) ? Msg.get(text) : text);
    }
}
