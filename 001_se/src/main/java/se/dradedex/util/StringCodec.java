package se.dradedex.util;

import java.nio.charset.Charset;

/**
 * Character encoding helpers.
 */
public class StringCodec {

    private StringCodec() {
    }

    /**
     * True if every character of s can be written in the named encoding. An unknown or unsupported
     * encoding gives false.
     */
    public static boolean isEncodable(String s, String charsetName) {
        try {
            return Charset.forName(charsetName).newEncoder().canEncode(s);
        } catch (IllegalArgumentException | UnsupportedOperationException ex) {
            return false;
        }
    }
}
