package se.dradedex.util;

import javax.swing.AbstractAction;

import se.dradedex.milenix.Config;

/**
 * An action that names itself: {@link #languageUpdated()} is called whenever the configured
 * language changes.
 */
public abstract class MultilingualAction extends AbstractAction implements Multilingual {

    public MultilingualAction() {
        Config.getConfig().addPropertyChangeListener("language", e -> languageUpdated());
    }
}
