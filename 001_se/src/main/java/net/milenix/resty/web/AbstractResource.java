package net.milenix.resty.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The answer of a request. The whole body is read at once and the connection closed, so no stream
 * is left open; an answer with an error status fails as an IOException.
 */
public abstract class AbstractResource {

    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE);

    /** The body as received */
    protected byte[] content = new byte[0];
    /** The charset named by the answer's content type, else UTF-8 */
    protected Charset charset = StandardCharsets.UTF_8;

    /** The media types to ask for, the request's Accept header */
    protected abstract String getAcceptedTypes();

    /**
     * Reads the answer of the connection.
     */
    protected void fill(URLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            content = in.readAllBytes();
        }
        String type = connection.getContentType();
        Matcher m = CHARSET.matcher(type != null ? type : "");
        if (m.find() && Charset.isSupported(m.group(1))) {
            charset = Charset.forName(m.group(1));
        }
    }
}
