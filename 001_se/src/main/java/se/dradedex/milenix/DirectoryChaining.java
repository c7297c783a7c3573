package se.dradedex.milenix;

/**
 * How the pages of neighbouring folders are linked to each other: not at all, through the whole
 * album tree, or only between sibling folders.
 */
public enum DirectoryChaining {
    NO_CHAINING, FULL_TREE, SIBLINGS;

    @Override
    public String toString() {
        return Msg.get("ui.directoryChaining." + name());
    }
}
