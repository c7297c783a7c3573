package se.dradedex.util;

/**
 * Implemented by objects that set their own language dependent texts. Msg.setTexts calls
 * {@link #languageUpdated()} on fields of this type after setting the annotated texts.
 */
public interface Multilingual {

    /**
     * Sets the texts again, in the current language.
     */
    public void languageUpdated();
}
