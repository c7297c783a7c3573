package net.milenix.avif.nativeapi;

import java.lang.foreign.MemorySegment;

import static net.milenix.avif.nativeapi.LibAvif.C_INT;

/**
 * Accessors of the avifEncoder fields the plug-in uses, at the offsets of libavif 0.11.1's struct,
 * in jextract's shape. That version has no quality/qualityAlpha fields but min/max quantizers, so
 * those two setters store the quantizer that later libavif derives from a quality of 0-100 into
 * both the minimum and the maximum.
 */
public class avifEncoder {

    static final long codecChoice$OFFSET = 0, maxThreads$OFFSET = 4, speed$OFFSET = 8, minQuantizer$OFFSET = 24,
            maxQuantizer$OFFSET = 28, minQuantizerAlpha$OFFSET = 32, maxQuantizerAlpha$OFFSET = 36;

    public static int codecChoice(MemorySegment struct) {
        return struct.get(C_INT, codecChoice$OFFSET);
    }

    public static void codecChoice(MemorySegment struct, int value) {
        struct.set(C_INT, codecChoice$OFFSET, value);
    }

    public static void maxThreads(MemorySegment struct, int value) {
        struct.set(C_INT, maxThreads$OFFSET, value);
    }

    public static void speed(MemorySegment struct, int value) {
        struct.set(C_INT, speed$OFFSET, value);
    }

    /** Quality 0 (worst) to 100 (lossless) of the color planes. */
    public static void quality(MemorySegment struct, int value) {
        int q = toQuantizer(value);
        struct.set(C_INT, minQuantizer$OFFSET, q);
        struct.set(C_INT, maxQuantizer$OFFSET, q);
    }

    /** Quality 0 (worst) to 100 (lossless) of the alpha plane. */
    public static void qualityAlpha(MemorySegment struct, int value) {
        int q = toQuantizer(value);
        struct.set(C_INT, minQuantizerAlpha$OFFSET, q);
        struct.set(C_INT, maxQuantizerAlpha$OFFSET, q);
    }

    /** Maps quality 0-100 to quantizer 63-0 as later libavif does: 60 gives 25, 100 gives 0. */
    private static int toQuantizer(int quality) {
        quality = Math.max(0, Math.min(100, quality));
        return ((100 - quality) * 63 + 50) / 100;
    }
}
