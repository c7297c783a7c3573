package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A link to a web page, kept in the album as an internet shortcut file: a Windows ".url" file or
 * a macOS ".webloc" file.
 */
public class WebLocation {

    private static final Pattern URL_LINE = Pattern.compile("(?m)^URL=(.*?)\\s*$");
    private static final Pattern WEBLOC_URL = Pattern.compile("<key>URL</key>\\s*<string>(.*?)</string>", Pattern.DOTALL);

    private final URI uri;

    public WebLocation(URI uri) {
        this.uri = uri;
    }

    public WebLocation(URL url) throws URISyntaxException {
        this(url.toURI());
    }

    public WebLocation(String uri) throws URISyntaxException {
        this(new URI(uri.trim()));
    }

    /**
     * Reads the location of a shortcut file.
     */
    public WebLocation(File file) throws IOException {
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Matcher m = URL_LINE.matcher(content);
        if (!m.find()) {
            m = WEBLOC_URL.matcher(content);
            if (!m.find()) {
                throw new IOException("No web location in " + file);
            }
        }
        try {
            uri = new URI(m.group(1).replace("&amp;", "&").trim());
        } catch (URISyntaxException ex) {
            throw new IOException("Bad web location in " + file, ex);
        }
    }

    public URI getURI() {
        return uri;
    }

    /**
     * A file name for a shortcut to this location, made from its host, e.g. "example.com.url".
     */
    public String getFileName() {
        String host = uri.getHost() != null ? uri.getHost() : uri.getSchemeSpecificPart();
        return host.replaceFirst("^www\\.", "").replaceAll("[^A-Za-z0-9._-]", "_") + ".url";
    }

    /**
     * Writes this location to a shortcut file, in the macOS format if its name ends with
     * ".webloc" and in the Windows format otherwise.
     */
    public void writeToFile(File file) throws IOException {
        String s = uri.toASCIIString();
        String content = file.getName().endsWith(".webloc")
                ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n<dict>\n\t<key>URL</key>\n\t<string>" + s.replace("&", "&amp;")
                + "</string>\n</dict>\n</plist>\n"
                : "[InternetShortcut]\r\nURL=" + s + "\r\n";
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
