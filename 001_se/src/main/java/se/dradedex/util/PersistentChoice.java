package se.dradedex.util;

/**
 * Implemented by a UI component that keeps a choice the binders store as a string.
 */
public interface PersistentChoice {

    /**
     * The current choice.
     */
    public String getChoice();

    /**
     * Restores a choice that getChoice returned.
     */
    public void setChoice(String choice);
}
