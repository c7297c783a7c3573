/*
 * Supplies UI icons from two sources. SVG icons are loaded from icons/ relative to the class and
 * wrapped in deferred SVG icons of fixed point sizes. Raster icons are found by key through the
 * icons.properties file of the current icon pack. That file is loaded lazily and cached.
 * setIconPack changes the pack, drops the cache and reloads at once, so a bad pack fails on that
 * call.
 */
package se.dradedex.milenix;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.dradedex.component.DeferredJSVGIcon;
import se.dradedex.component.DeferredRemoteSVGIcon;

/**
 * Access to icons in the user interface.
 */
public class Icons {
    
    private static final String  ICON_PROPERTIES_FILE = "icons.properties";
    private static String        iconPackName = "standard";
    private static Properties    properties;
    /**
     * A single shared instance built during class initialization and returned by empty().
     */
    private static Icon          emptyIcon = small("empty");
    
    public static ImageIcon getIcon(String key) {
        return new ImageIcon(getIconResource(key));
    }
    
    /**
     * The size helpers each pass a fixed square point size: small 16, smaller 14, tiny 8, toolbar
     * 20, big 24.
     */
    public static Icon small(String baseName) {
        return get(baseName, 16);
    }

    public static Icon smaller(String baseName) {
        return get(baseName, 14);
    }

    public static Icon tiny(String baseName) {
        return get(baseName, 8);
    }

    public static Icon toolbar(String baseName) {
        return get(baseName, 20);
    }

    public static Icon big(String baseName) {
        return get(baseName, 24);
    }

    public static Icon empty() {
        return emptyIcon;
    }

    public static Icon get(String baseName) {
        // Passing -1 skips setIconSize, so the icon keeps the default size of DeferredJSVGIcon.
        return get(Icons.class, "icons/" + baseName + ".svg", -1);
    }

    public static Icon get(URL svgIconURL) {
        return new DeferredRemoteSVGIcon(svgIconURL);
    }

    public static Icon get(String baseName, int pointSize) {
        return get(Icons.class, "icons/" + baseName + ".svg", pointSize);
    }

    public static Icon get(Class resourceLoader, String path, int pointSize) {
        DeferredJSVGIcon icon = new DeferredJSVGIcon(resourceLoader, path);
        // A point size of zero or less leaves the icon's size unset.
        if (pointSize > 0) {
            icon.setIconSize(pointSize, pointSize);
        }
        return icon;
    }

    public static boolean exists(String baseName) {
        // Class.getResource resolves the relative path against the Icons package, the same path
        // string that get(baseName) passes.
        return Icons.class.getResource("icons/" + baseName + ".svg") != null;
    }
    
    public static URL getIconResource(String key) {
        String path = getProperties().getProperty(key);
        if (path == null) throw new RuntimeException("No icon set in properties file for key=" + key);
        // The properties value is relative to the pack directory. For example, a value "open.png"
        // in pack standard resolves to the absolute classpath path /icons/standard/open.png.
        path = "/icons/" + iconPackName + "/" + path;
        try {
            URL url = Icons.class.getResource(path);
            if (url == null) throw new RuntimeException("Icon not found for path=" + path);
            return url;
        }
        catch (NullPointerException e) {
            throw new RuntimeException("Icon not found for path=" + path, e);
        }
    }

    public static Image getImage(String key) {
        return getIcon(key).getImage();
    }

        
    public static void setIconPack(String name) {
        try {
            iconPackName = name;
            // If loading fails, iconPackName already holds the new name and properties stays null,
            // so later lookups retry that same pack.
            Icons.properties = null;
            getProperties();
        }
        catch (Exception e) {
                throw new RuntimeException("Failed to set iconpack=" + name, e);
        }
    }
        
    private static Properties getProperties() {
        if (properties == null) {
            try {
                Properties loaded = new Properties();
                String fileName = "/icons/" + iconPackName + "/" + ICON_PROPERTIES_FILE;
                // A missing file gives a null stream, and Properties.load then throws
                // NullPointerException. This catch does not wrap it; setIconPack wraps it when the
                // load runs from there.
                try (InputStream in = Icons.class.getResourceAsStream(fileName)) {
                    loaded.load(in);
                }
                // The cache is assigned only after a complete load, so a failed load never leaves
                // a partial table behind.
                properties = loaded;
            }
            catch (IOException e) {
                throw new RuntimeException("Property file for icons not found", e);
            }
        }
        return properties;
    }
        
}
