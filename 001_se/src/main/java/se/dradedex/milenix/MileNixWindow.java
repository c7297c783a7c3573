package se.dradedex.milenix;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.event.MileNixListener;
import se.dradedex.util.BeanBinderException;

/**
 * The main window as skins and scripts see it.
 */
public interface MileNixWindow {

    void addMileNixListener(MileNixListener l);

    /**
     * Shows a skin's settings panel; called from the skin loading thread.
     */
    void setSkinUI(ControlPanel ui);

    /**
     * The skin's settings UI: a Swing panel or a JavaFX scene root, or null.
     */
    Object getSkinUI();

    /**
     * Copies the settings of the window into the album engine.
     */
    void ui2Engine() throws BeanBinderException;
}
