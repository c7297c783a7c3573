package net.milenix.avif.nativeapi;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Accessor of libavif 0.11.1's avifImageMirror { uint8_t mode; } (the 'imir' box). Later libavif
 * headers and this plug-in call the same byte 'axis'; the value is the one stored in the file
 * (0: top and bottom exchanged, 1: left and right exchanged).
 */
public class avifImageMirror {

    static final long axis$OFFSET = 0;

    public static byte axis(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_BYTE, axis$OFFSET);
    }
}
