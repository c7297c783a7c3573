/*
 * Extends Resty so each connection it opens gets a connect and read timeout in milliseconds,
 * defaulting to 5 and 10 seconds. The text and xml calls return the Robust resource types, and
 * form builds URL-encoded bodies from a map.
 */
package net.milenix.resty.web;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class RobustResty extends Resty {
    private final int connectTimeout;
    private final int readTimeout;

    public RobustResty() {
        this(5000, 10000);
    }

    public RobustResty(int connectTimeout, int readTimeout) {
        super();
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    @Override
    protected <T extends AbstractResource> URLConnection openConnection(URI anUri, T resource) throws IOException, MalformedURLException {
        // Timeouts are set on the connection before it is returned for use; URLConnection's
        // default of zero means waiting indefinitely.
        URLConnection conn = super.openConnection(anUri, resource);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    @Override
    public RobustTextResource text(URI anUri) throws IOException {
        return (RobustTextResource) doGET(anUri, new RobustTextResource());
    }

    @Override
    public RobustTextResource text(URI anUri, AbstractContent content) throws IOException {
        return (RobustTextResource) doPOSTOrPUT(anUri, content, new RobustTextResource());
    }

    @Override
    public RobustXMLResource xml(URI anUri) throws IOException {
        return (RobustXMLResource) doGET(anUri, new RobustXMLResource());
    }

    @Override
    public RobustXMLResource xml(URI anUri, AbstractContent requestContent) throws IOException {
        return (RobustXMLResource) doPOSTOrPUT(anUri, requestContent, new RobustXMLResource());
    }

    public static FormContent form(Map data) {
        FormContent fc = new FormContent(encodeFormData(data));
        return fc;
    }

    /**
     * Joins key=value pairs with & in the map's iteration order, URL-encoding both sides in UTF-8:
     * {a: "x y", b: "1&2"} gives a=x+y&b=1%262. An empty map gives an empty string.
     */
    private static String encodeFormData(Map data) {
        try {
            String result = "";
            Iterator it = data.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                if (!result.isEmpty())
                    result += "&";
                result += URLEncoder.encode(e.getKey().toString(), "UTF-8") + "=" + URLEncoder.encode(e.getValue().toString(), "UTF-8");
            }
            return result;
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

}
