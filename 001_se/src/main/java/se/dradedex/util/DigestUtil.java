package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Message digests as lower case hex strings.
 */
public class DigestUtil {

    private DigestUtil() {
    }

    /**
     * MD5 of the UTF-8 bytes of the text.
     */
    public static String md5(String s) {
        return HexFormat.of().formatHex(md5().digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * MD5 of the content of the file.
     */
    public static String md5(File f) throws IOException {
        MessageDigest md = md5();
        try (InputStream in = new DigestInputStream(Files.newInputStream(f.toPath()), md)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(md.digest());
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex); // Every Java platform has MD5
        }
    }
}
