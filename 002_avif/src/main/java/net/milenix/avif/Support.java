/*
 * Helpers for the native boundary: turning libavif result codes and C strings into Java strings,
 * building NUL-terminated UTF-8 strings in an arena, testing pointers for NULL, and checking the
 * running Java version.
 */
package net.milenix.avif;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;

import net.milenix.avif.nativeapi.LibAvif;

import se.dradedex.util.VersionNumber;

class Support {
    
     public static String getResultString(int result) {
        
        try {
            // Any failure, including a native call error, is rethrown unchecked with the original
            // as its cause.
            MemorySegment resultStr = LibAvif.avifResultToString(result);
            return getStringFromNative(resultStr);
        } catch (Throwable t) {
            throw new RuntimeException("Failed to get result string", t);
        }
    }
     
     
    /**
     * Converts char* into a UTF-8 Java string, or null if pointer is NULL
     */
    public static String getStringFromNative(MemorySegment str) {
        if (str == null || str.equals(MemorySegment.NULL))
            return null;

        // Widen the zero-length pointer segment so it can be read;
        // getString(0) reads until the terminator
        return str
                .reinterpret(Long.MAX_VALUE)
                .getString(0, StandardCharsets.UTF_8);
    } 
    
    public static MemorySegment stringToNative(String s, Arena arena) {
        // Non-ASCII characters take several bytes, so sizes come from the UTF-8 array, not from
        // the String; "abc" yields a 4-byte segment whose byte 3 is the terminator.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        var seg = arena.allocate(bytes.length + 1 /* account for the nul-terminating 0 */, 1);
        for (int i = 0; i < bytes.length; i++) {
            seg.set(ValueLayout.JAVA_BYTE, i, bytes[i]);
        }
        seg.set(ValueLayout.JAVA_BYTE, bytes.length, (byte) 0); // add the zero terminator
        return seg;
    }
    
    public static boolean isValid(MemorySegment seg) {
        return seg != null && !seg.equals(MemorySegment.NULL);
    }    
    
    public static boolean isOkJavaVersion() {
        // Compares the java.version property with 26 through VersionNumber, so this is true only
        // for version 26 or later.
        return new VersionNumber(System.getProperty("java.version")).compareTo(new VersionNumber("26")) >= 0;
    }
}
