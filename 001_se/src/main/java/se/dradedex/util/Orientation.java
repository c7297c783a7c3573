package se.dradedex.util;

/**
 * The orientation of an image, as the EXIF orientation tag gives it: how the stored pixels must be
 * turned to be shown upright. The values are those of the tag (1 to 8).
 */
public enum Orientation {
    normal(1),
    flipHorizontal(2),
    rotate180(3),
    flipVertical(4),
    transpose(5),
    rotate90(6),
    transverse(7),
    rotate270(8);

    private final int value;

    Orientation(int value) {
        this.value = value;
    }

    /**
     * The EXIF tag value of this orientation.
     */
    public int getValue() {
        return value;
    }

    /**
     * The orientation for an EXIF tag value, or null for a value outside 1 to 8 (such as 0 for a
     * missing tag).
     */
    public static Orientation fromValue(int value) {
        return value >= 1 && value <= 8 ? values()[value - 1] : null;
    }

    /**
     * True if the image is turned a quarter, so that its width and height are swapped when shown.
     */
    public boolean isRotated() {
        return value >= 5;
    }

    /**
     * This orientation followed by a left-right mirroring of the shown image. Mirroring twice gives
     * the orientation back: 1 and 2, 3 and 4, 5 and 6, 7 and 8 are pairs.
     */
    public Orientation flipped() {
        return fromValue(((value - 1) ^ 1) + 1);
    }
}
