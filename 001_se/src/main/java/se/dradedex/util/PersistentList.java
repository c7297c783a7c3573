package se.dradedex.util;

import java.util.List;

/**
 * Implemented by a UI component whose state the binders store as a list of strings.
 */
public interface PersistentList {

    /**
     * The state of the component.
     */
    public List<String> getContent();

    /**
     * Restores a state that getContent returned.
     */
    public void setContent(List<String> data);
}
