package net.milenix.avif.nativeapi;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import static net.milenix.avif.nativeapi.LibAvif.C_LONG;
import static net.milenix.avif.nativeapi.LibAvif.C_POINTER;

/**
 * Accessors of libavif 0.11.1's avifRWData { uint8_t * data; size_t size; } (16 bytes on LP64),
 * in jextract's shape.
 */
public class avifRWData {

    static final long SIZE = 16, data$OFFSET = 0, size$OFFSET = 8;

    /** Allocates a zeroed struct, so data is NULL and size 0. */
    public static MemorySegment allocate(Arena arena) {
        return arena.allocate(SIZE, 8);
    }

    public static MemorySegment data(MemorySegment struct) {
        return struct.get(C_POINTER, data$OFFSET);
    }

    public static void data(MemorySegment struct, MemorySegment value) {
        struct.set(C_POINTER, data$OFFSET, value);
    }

    public static long size(MemorySegment struct) {
        return struct.get(C_LONG, size$OFFSET);
    }

    public static void size(MemorySegment struct, long value) {
        struct.set(C_LONG, size$OFFSET, value);
    }
}
