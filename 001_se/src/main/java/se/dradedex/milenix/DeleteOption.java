package se.dradedex.milenix;

/**
 * Options for deleting an album object.
 */
public enum DeleteOption {

    /**
     * Moves the file to the system's trash instead of deleting it for good.
     */
    TO_TRASH,

    /**
     * Leaves the object's side files (its properties, attachments and stored icon) in place.
     */
    KEEP_PROPERTIES
}
