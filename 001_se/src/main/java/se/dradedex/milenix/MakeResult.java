package se.dradedex.milenix;

/**
 * The outcome of making an album.
 */
public class MakeResult {

    /**
     * True when only changes were made although the image settings have changed since the last
     * make, so the existing images no longer match the settings and a full make is needed.
     */
    public final boolean imageSettingsChangedNotApplied;

    public MakeResult(boolean imageSettingsChangedNotApplied) {
        this.imageSettingsChangedNotApplied = imageSettingsChangedNotApplied;
    }
}
