package net.milenix.avif.nativeapi;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Accessor of libavif 0.11.1's avifImageRotation { uint8_t angle; } (the 'irot' box: angle * 90
 * degrees anti-clockwise), in jextract's shape.
 */
public class avifImageRotation {

    static final long angle$OFFSET = 0;

    public static byte angle(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_BYTE, angle$OFFSET);
    }
}
