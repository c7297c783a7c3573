package net.milenix;

import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.Msg;

/**
 * The image formats an album can be written in. Values are shared instances, so they may be
 * compared by identity.
 */
public enum OutputFormat {
    JPEG("jpg", "JPEG"),
    PNG("png", "PNG"),
    WEBP("webp", "WebP"),
    AVIF("avif", "AVIF");

    private final String extension;
    private final String displayName;

    OutputFormat(String extension, String displayName) {
        this.extension = extension;
        this.displayName = displayName;
    }

    /**
     * The file extension, also used as ImageIO format name when looking up writers.
     */
    public String getExtension() {
        return extension;
    }

    /**
     * The quality setting of the engine that applies to this format. PNG is lossless and always
     * gets 100.
     */
    public int getQualityPercent(AlbumBean engine) {
        switch (this) {
            case WEBP:
                return engine.getQualityPercentWebP();
            case AVIF:
                return engine.getQualityPercentAVIF();
            case PNG:
                return 100;
            default:
                return engine.getQualityPercent();
        }
    }

    public String getToolTipText() {
        return Msg.get("ui.outputFormat" + displayName + "ToolTip");
    }

    /**
     * True when an ImageIO writer is registered for the format.
     */
    private boolean isAvailable() {
        return ImageIO.getImageWritersByFormatName(extension).hasNext();
    }

    /**
     * The format of a file extension or format name, case insensitive ("jpeg" and "jpg" both give
     * JPEG). Unknown names give JPEG, the default output format.
     */
    public static OutputFormat ofExtension(String ext) {
        if (ext != null) {
            String e = ext.toLowerCase();
            for (OutputFormat f : values()) {
                if (f.extension.equals(e) || f.name().equalsIgnoreCase(e)) {
                    return f;
                }
            }
        }
        return JPEG;
    }

    /**
     * The formats that have a writer here, in declaration order.
     */
    public static OutputFormat[] availableValues() {
        List<OutputFormat> list = new ArrayList<>();
        for (OutputFormat f : values()) {
            if (f.isAvailable()) {
                list.add(f);
            }
        }
        return list.toArray(new OutputFormat[0]);
    }

    /**
     * The modern format used for high density and alternative variants: AVIF when it can be
     * written, else WebP, else JPEG.
     */
    public static OutputFormat getAlternative() {
        if (AVIF.isAvailable()) {
            return AVIF;
        }
        return WEBP.isAvailable() ? WEBP : JPEG;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
