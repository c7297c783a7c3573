package se.dradedex.milenix;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import se.dradedex.util.IO;
import se.dradedex.util.VersionNumber;

/**
 * A skin of the skin chooser: its folder and whether it ships with the program.
 */
public class SkinInfo {

    private final File dir;
    private final boolean bundled;
    private final Map<String, ImageIcon> previews = new HashMap<>();

    public SkinInfo(File dir, boolean bundled) {
        this.dir = dir;
        this.bundled = bundled;
    }

    public boolean isBundled() {
        return bundled;
    }

    /** The version in the skin's skin.properties, as it is now. */
    public VersionNumber getVersion() {
        return new SkinProperties(dir).getVersion();
    }

    /**
     * The defaultStyle of skin.properties, else the first style; null without styles.
     */
    public String getDefaultStyle() {
        String style = new SkinProperties(dir).getProperty("defaultStyle");
        if (style == null) {
            File[] styles = new File(dir, "styles").listFiles(new StyleFileFilter());
            if (styles != null && styles.length > 0) {
                java.util.Arrays.sort(styles);
                style = styles[0].getName();
            }
        }
        return style;
    }

    /**
     * The preview image of the skin with that style: styles/&lt;style name&gt;.jpg or .png, else
     * the skin's preview.jpg or .png; null if there is none.
     */
    public synchronized ImageIcon getPreview(String style) {
        String name = style != null ? IO.baseName(style) : "";
        if (!previews.containsKey(name)) {
            ImageIcon preview = null;
            for (String path : new String[] {"styles/" + name + ".jpg", "styles/" + name + ".png", "preview.jpg", "preview.png"}) {
                File f = new File(dir, path);
                if (f.isFile()) {
                    preview = new ImageIcon(f.getPath());
                    break;
                }
            }
            previews.put(name, preview);
        }
        return previews.get(name);
    }

    @Override
    public String toString() {
        return dir.getName();
    }
}
