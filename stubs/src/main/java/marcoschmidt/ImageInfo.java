/*
 * Stand-in for marcoschmidt.ImageInfo, which no package registry serves under this name.
 * It hands the header reading on to the served org.devlib.schmidt.imageinfo.ImageInfo and adds
 * setEncoding, the text encoding of the comments it collects (the served class reads them as ISO-8859-1).
 */
package marcoschmidt;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class ImageInfo extends org.devlib.schmidt.imageinfo.ImageInfo {

    private String encoding;

    /** Sets the encoding of the comments, or null for ISO-8859-1. */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String getComment(int index) {
        String comment = super.getComment(index);
        if (comment == null || encoding == null) {
            return comment;
        }
        try {
            return new String(comment.getBytes(StandardCharsets.ISO_8859_1), encoding);
        } catch (UnsupportedEncodingException e) {
            return comment;
        }
    }
}
