package se.dradedex.milenix;

/**
 * The size videos are converted to for an album. "original" keeps the size but converts the
 * video; "noProcessing" only rewraps it into the output container.
 */
public enum VideoResolution {
    original(0, 0),
    noProcessing(0, 0),
    p360(640, 360),
    p480(854, 480),
    p720(1280, 720),
    p1080(1920, 1080),
    p2160(3840, 2160);

    private final int width;
    private final int height;

    VideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The width of the box videos are fitted within, 0 for the two unscaled choices */
    public int getWidth() {
        return width;
    }

    /** The height of the box videos are fitted within, 0 for the two unscaled choices */
    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width == 0 ? Msg.get("ui.videoResolution." + name()) : height + "p (" + width + "x" + height + ")";
    }
}
