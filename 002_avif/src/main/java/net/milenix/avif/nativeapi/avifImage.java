package net.milenix.avif.nativeapi;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

import static net.milenix.avif.nativeapi.LibAvif.C_INT;
import static net.milenix.avif.nativeapi.LibAvif.C_POINTER;

/**
 * Accessors of the avifImage fields the plug-in uses, at the offsets of libavif 0.11.1's struct
 * (192 bytes on LP64), in jextract's shape. Nested structs (irot, imir, exif, xmp) come back as
 * slices of the image, so their own accessor classes read them in place.
 */
public class avifImage {

    static final long width$OFFSET = 0, height$OFFSET = 4, depth$OFFSET = 8, yuvRange$OFFSET = 16,
            alphaPlane$OFFSET = 64, matrixCoefficients$OFFSET = 108, irot$OFFSET = 156, imir$OFFSET = 157,
            exif$OFFSET = 160, xmp$OFFSET = 176;

    public static int width(MemorySegment struct) {
        return struct.get(C_INT, width$OFFSET);
    }

    public static int height(MemorySegment struct) {
        return struct.get(C_INT, height$OFFSET);
    }

    public static int depth(MemorySegment struct) {
        return struct.get(C_INT, depth$OFFSET);
    }

    public static void yuvRange(MemorySegment struct, int value) {
        struct.set(C_INT, yuvRange$OFFSET, value);
    }

    public static MemorySegment alphaPlane(MemorySegment struct) {
        return struct.get(C_POINTER, alphaPlane$OFFSET);
    }

    public static void matrixCoefficients(MemorySegment struct, short value) {
        struct.set(ValueLayout.JAVA_SHORT, matrixCoefficients$OFFSET, value);
    }

    public static MemorySegment irot(MemorySegment struct) {
        return struct.asSlice(irot$OFFSET, 1);
    }

    public static MemorySegment imir(MemorySegment struct) {
        return struct.asSlice(imir$OFFSET, 1);
    }

    public static MemorySegment exif(MemorySegment struct) {
        return struct.asSlice(exif$OFFSET, avifRWData.SIZE);
    }

    public static MemorySegment xmp(MemorySegment struct) {
        return struct.asSlice(xmp$OFFSET, avifRWData.SIZE);
    }
}
