package net.milenix.avif.nativeapi;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import static net.milenix.avif.nativeapi.LibAvif.C_INT;
import static net.milenix.avif.nativeapi.LibAvif.C_POINTER;

/**
 * Accessors of the avifRGBImage fields the plug-in uses, at the offsets of libavif 0.11.1's struct
 * (56 bytes on LP64), in jextract's shape.
 */
public class avifRGBImage {

    static final long SIZE = 56, depth$OFFSET = 8, format$OFFSET = 12, isFloat$OFFSET = 36,
            pixels$OFFSET = 40, rowBytes$OFFSET = 48;

    /** Allocates a zeroed struct for avifRGBImageSetDefaults to fill. */
    public static MemorySegment allocate(Arena arena) {
        return arena.allocate(SIZE, 8);
    }

    public static void depth(MemorySegment struct, int value) {
        struct.set(C_INT, depth$OFFSET, value);
    }

    public static void format(MemorySegment struct, int value) {
        struct.set(C_INT, format$OFFSET, value);
    }

    public static void isFloat(MemorySegment struct, int value) {
        struct.set(C_INT, isFloat$OFFSET, value);
    }

    public static MemorySegment pixels(MemorySegment struct) {
        return struct.get(C_POINTER, pixels$OFFSET);
    }

    public static int rowBytes(MemorySegment struct) {
        return struct.get(C_INT, rowBytes$OFFSET);
    }
}
