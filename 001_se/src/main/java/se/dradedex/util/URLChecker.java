package se.dradedex.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Checks what a server answers for an address before it is shown.
 */
public class URLChecker {

    private static final int TIMEOUT = 15000;

    private URLChecker() {
    }

    /**
     * The HTTP status code of a GET of the address, such as 200, 404 or 401. A non-HTTP address
     * that can be opened gives 200.
     *
     * @throws IOException if the address cannot be reached
     */
    public static int getResponseCode(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        if (!(connection instanceof HttpURLConnection)) {
            connection.getInputStream().close();
            return HttpURLConnection.HTTP_OK;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        try {
            return http.getResponseCode();
        } finally {
            http.disconnect();
        }
    }
}
