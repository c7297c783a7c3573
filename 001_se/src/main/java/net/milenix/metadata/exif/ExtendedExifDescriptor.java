package net.milenix.metadata.exif;

import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * EXIF descriptions with a user comment decoder that copes with what cameras and programs really
 * write: UNICODE comments in either byte order, ASCII comments holding UTF-8 or Latin-1 text, and
 * comments without a character code or padded with zero bytes.
 */
public class ExtendedExifDescriptor extends ExifSubIFDDescriptor {

    public ExtendedExifDescriptor(ExifSubIFDDirectory directory) {
        super(directory);
    }

    /**
     * The user comment as text, or null if there is none or it is blank.
     */
    @Override
    public String getUserCommentDescription() {
        byte[] b = _directory.getByteArray(ExifDirectoryBase.TAG_USER_COMMENT);
        if (b == null) {
            return null;
        }
        String text;
        String code = b.length >= 8 ? new String(b, 0, 8, StandardCharsets.ISO_8859_1) : "";
        byte[] body = b.length >= 8 ? Arrays.copyOfRange(b, 8, b.length) : b;
        if (code.startsWith("UNICODE")) {
            text = new String(body, unicodeCharset(body));
        } else if (code.startsWith("JIS")) {
            text = new String(body, Charset.forName("Shift_JIS"));
        } else if (code.startsWith("ASCII") || code.equals("\0\0\0\0\0\0\0\0")) {
            text = decode8Bit(body);
        } else {
            // No character code: the whole field is the text
            text = decode8Bit(b);
        }
        text = text.replace("\0", "").trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * UTF-16 in the byte order that a byte order mark or the position of the zero bytes tells.
     */
    private static Charset unicodeCharset(byte[] body) {
        if (body.length >= 2 && (body[0] & 0xff) == 0xfe && (body[1] & 0xff) == 0xff) {
            return StandardCharsets.UTF_16BE;
        }
        if (body.length >= 2 && (body[0] & 0xff) == 0xff && (body[1] & 0xff) == 0xfe) {
            return StandardCharsets.UTF_16LE;
        }
        int evenZeros = 0, oddZeros = 0;
        for (int i = 0; i + 1 < body.length; i += 2) {
            if (body[i] == 0) evenZeros++;
            if (body[i + 1] == 0) oddZeros++;
        }
        // Latin text has its zero high bytes first in big endian order
        return evenZeros > oddZeros ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_16LE;
    }

    /**
     * UTF-8 when the bytes are valid UTF-8, else Latin-1.
     */
    private static String decode8Bit(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException ex) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }
}
