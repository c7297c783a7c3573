package net.milenix.resty.web;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * A form posted as application/x-www-form-urlencoded, from an already encoded query such as
 * "a=1&amp;b=x+y".
 */
public class FormContent extends AbstractContent {

    private final byte[] body;

    public FormContent(String encodedQuery) {
        body = encodedQuery.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected void addContent(URLConnection connection) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setRequestProperty("Content-Length", Integer.toString(body.length));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
    }
}
