/*
 * Reads and writes a few fields of a native avifDecoder at fixed byte offsets in the segment the
 * caller passes. Each accessor is one get or set, so the segment must reach past offset 48 plus a
 * pointer.
 */
package net.milenix.avif.nativeapi;

import java.lang.foreign.MemorySegment;

import static net.milenix.avif.nativeapi.LibAvif.C_INT;
import static net.milenix.avif.nativeapi.LibAvif.C_POINTER;

/**
 * Accessors of the avifDecoder fields the plug-in uses, at the offsets of libavif 0.11.1's struct,
 * in jextract's shape.
 */
public class avifDecoder {

    /**
     * These are byte offsets into the struct. The three flags are 4-byte ints, and the image
     * pointer is 8 bytes long at an 8-aligned offset.
     */
    static final long codecChoice$OFFSET = 0, ignoreExif$OFFSET = 20, ignoreXMP$OFFSET = 24, image$OFFSET = 48;

    public static int codecChoice(MemorySegment struct) {
        return struct.get(C_INT, codecChoice$OFFSET);
    }

    public static void codecChoice(MemorySegment struct, int value) {
        struct.set(C_INT, codecChoice$OFFSET, value);
    }

    public static void ignoreExif(MemorySegment struct, int value) {
        struct.set(C_INT, ignoreExif$OFFSET, value);
    }

    public static void ignoreXMP(MemorySegment struct, int value) {
        struct.set(C_INT, ignoreXMP$OFFSET, value);
    }

    /**
     * The pointer comes back with C_POINTER's target layout, so avifImage's accessors can read it
     * directly.
     */
    public static MemorySegment image(MemorySegment struct) {
        return struct.get(C_POINTER, image$OFFSET);
    }
}
