/*
 * Wraps Avif.isInitiatedOk in a catch-all, so callers outside the package always get a plain
 * boolean and never an exception or error.
 */
package net.milenix.avif;

/**
 * Checks whether the native library can be used, without letting any error escape.
 */
public class SafeAvif {
    
    /**
     * True if we can currently use the library.
     */
    public static boolean isInitiatedOk() {

        try {
            // Calling this may trigger the one-time native library load.
            return Avif.isInitiatedOk();
        }
        catch (Throwable t) {
            return false;
        }
    }    
}
