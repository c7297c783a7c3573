/*
 * Lists libavif's codec choices so that each constant's ordinal equals the native codec-choice
 * value, which Avif writes with ordinal() and maps back with values(); each entry also carries a
 * display name and flags for decode and encode support.
 */
package net.milenix.avif;

/**
 * Codec choices of libavif, in the order of their native values.
 */
public enum CodecChoice {
    /**
     * Reordering or inserting constants would shift the ordinals, and Avif would then send
     * different native values.
     */
    AVIF_CODEC_CHOICE_AUTO(
            "Auto select",
            true, 
            true),
    AVIF_CODEC_CHOICE_AOM(
            "aom (Standard)",
            true,
            true),
    AVIF_CODEC_CHOICE_DAV1D("dav1d (Accelerated)",
            true, false),
    AVIF_CODEC_CHOICE_LIBGAV1("LIBGAV1",
            true,  false),
    AVIF_CODEC_CHOICE_RAV1E(
            "RAV1E",
            false, true),
    AVIF_CODEC_CHOICE_SVT(
            "SVT_AV1 (Experimental)",
            false, true),
    AVIF_CODEC_CHOICE_AVM(
            "AVM (Experimental (AV2)",
            true, true);

    /**
     * Fixed per constant; toString returns displayName, so UI lists show it in place of the
     * constant name.
     */
    private final String displayName;
    private final boolean canDecode;
    private final boolean canEncode;

    /**
     * Constructs a codec entry.
     *
     * @param displayName human-readable name (used by {@link #toString()})
     * @param canDecode   whether this codec can be used for decoding
     * @param canEncode   whether this codec can be used for encoding
     */
    CodecChoice(String displayName, boolean canDecode, boolean canEncode) {
        this.displayName = displayName;
        this.canDecode = canDecode;
        this.canEncode = canEncode;
    }

    /**
     * @return the display name (suitable for UI lists / console output)
     */
    @Override
    public String toString() {
        return displayName;
    }

    public boolean isCanDecode() {
        return canDecode;
    }

    public boolean isCanEncode() {
        return canEncode;
    }    
          
}
