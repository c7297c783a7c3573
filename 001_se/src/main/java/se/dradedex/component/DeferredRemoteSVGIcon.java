package se.dradedex.component;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * An SVG icon read from a URL, e.g. one served by a web site, the first time it is needed. Like
 * {@link DeferredJSVGIcon} it is recoloured for dark themes and its document is shared.
 */
public class DeferredRemoteSVGIcon extends DeferredJSVGIcon {

    private static final int TIMEOUT_MILLIS = 10000;
    private final URL url;

    public DeferredRemoteSVGIcon(URL url) {
        super(DeferredRemoteSVGIcon.class, url.toString());
        this.url = url;
    }

    @Override
    protected byte[] loadIconBytes() throws IOException {
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream is = conn.getInputStream()) {
            return is.readAllBytes();
        }
    }

    @Override
    public DeferredRemoteSVGIcon cloneMe() {
        DeferredRemoteSVGIcon clone = new DeferredRemoteSVGIcon(url);
        clone.setAdaptColors(isAdaptColors());
        clone.setInvertColors(isInvertColors());
        clone.setIconSize(getIconWidth(), getIconHeight());
        return clone;
    }

    @Override
    public String toString() {
        return "DeferredRemoteSVGIcon: " + url;
    }
}
