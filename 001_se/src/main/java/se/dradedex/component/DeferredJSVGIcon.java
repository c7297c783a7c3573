/*
 * Lazily loads an SVG resource, optionally recolors it for dark themes or inversion, parses it,
 * and renders it either straight onto a Graphics or into a cached two-resolution image. Parsed
 * documents live in a static cache shared by all instances, keyed by resource name plus a light or
 * dark variant. ensureLoaded fills that cache, and the size, paint and image methods read from it.
 * The requested icon size falls back to the document's natural size.
 */
package se.dradedex.component;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.FloatSize;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

import net.milenix.util.Profiler;

import se.dradedex.util.LaF;
import se.dradedex.util.Replacer;

/**
 * An icon that lazily loads an SVG resource and renders it on demand.
 */
public class DeferredJSVGIcon extends ImageIcon implements SVGIcon {

    private final Class<?> resourceLoader;
    private final String name;
    private boolean adaptColors = true;
    private boolean invertColors = false;
    /**
     * Natural sizes come from the parsed document; icon sizes of zero or below mean the natural
     * size and are replaced by it on load.
     */
    private int naturalWidth = 0;
    private int naturalHeight = 0;
    private int iconWidth = -1;
    private int iconHeight = -1;
    /**
     * Rendered image for getImage, held softly so memory pressure can discard it and force a
     * re-render.
     */
    private SoftReference<Image> image = new SoftReference<>(null);

    /**
     * Keyed by resource name and variant only, not by resourceLoader, and entries are never
     * removed.
     */
    private static final Map<String, SVGDocument> CACHE = new ConcurrentHashMap<>();
    private static final SVGLoader SHARED_LOADER = new SVGLoader();
    private static final LoaderContext CONTEXT = LoaderContext.builder().build();
    private static final Replacer COLOR_REPLACER;

    static {
        // The gray and black/white mappings are listed in both directions, and each six-digit form
        // is added before its three-digit shorthand.
        COLOR_REPLACER = new Replacer();
        COLOR_REPLACER.add("#333333", "#DDDDDD");
        COLOR_REPLACER.add("#333", "#DDD");
        COLOR_REPLACER.add("#DDDDDD", "#333333");
        COLOR_REPLACER.add("#DDD", "#333");
        COLOR_REPLACER.add("#000000", "#FFFFFF");
        COLOR_REPLACER.add("#000", "#FFF");
        COLOR_REPLACER.add("#FFFFFF", "#000000");
        COLOR_REPLACER.add("#FFF", "#000");
        COLOR_REPLACER.add("#165FB1", "#589df6");
    }

    public DeferredJSVGIcon(Class<?> resourceLoader, String name) {
        this.resourceLoader = resourceLoader;
        this.name = name;
    }

    @Override
    public boolean isAdaptColors() {
        return adaptColors;
    }

    @Override
    public void setAdaptColors(boolean adaptColors) {
        this.adaptColors = adaptColors;
    }

    @Override
    public boolean isInvertColors() {
        return invertColors;
    }

    @Override
    public void setInvertColors(boolean invertColors) {
        this.invertColors = invertColors;
    }

    /**
     * Clears the rendered image so the next getImage renders at the new size; setIconSize(0, 0),
     * for example, makes the next load reset both sizes to the natural size.
     */
    public void setIconSize(int width, int height) {
        this.iconWidth = width;
        this.iconHeight = height;
        this.image = new SoftReference<>(null);
    }

    @Override
    public int getIconWidth() {
        ensureLoaded();
        return iconWidth > 0 ? iconWidth : naturalWidth;
    }

    @Override
    public int getIconHeight() {
        ensureLoaded();
        return iconHeight > 0 ? iconHeight : naturalHeight;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        ensureLoaded();
        var svgDoc = getSvgDoc();
        if (svgDoc != null) {
            // Draws on a copy so the antialias hint and translation do not leak into the caller's
            // Graphics; the view box scales the document to the icon size.
            var g2d = (Graphics2D) g.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.translate(x, y);
            svgDoc.render(c, g2d,
                    new ViewBox(0, 0, getIconWidth(), getIconHeight()));
            g2d.dispose();
        }
    }

    /**
     * && binds tighter than ||, so the dark variant is chosen when inverting, or when the look and
     * feel is dark and adapting is on; a dark theme with adaptColors false, for example, gives
     * name_normal.
     */
    private String cacheKey() {
        return (invertColors || LaF.isDark() && adaptColors ? name + "_dark" : name + "_normal");
    }

    /**
     * Subclasses may override this to supply bytes from elsewhere; a missing resource becomes a
     * MissingResourceException.
     */
    protected byte[] loadIconBytes() throws java.io.IOException {
        try (var is = resourceLoader.getResourceAsStream(name)) {
            if (is == null) {
                throw new MissingResourceException("Can't locate icon \"" + name + "\"",
                        resourceLoader.getName(), name);
            }
            return is.readAllBytes();
        }
    }

    private void ensureLoaded() {
        var svgDoc = getSvgDoc();
        if (svgDoc != null) {
            // Already loaded
            var size = svgDoc.size();
            // Sizes are refreshed on this path too, because another instance may have filled the
            // cache for the same key.
            naturalWidth = (int) size.getWidth();
            naturalHeight = (int) size.getHeight();
            if (iconWidth <= 0) iconWidth = naturalWidth;
            if (iconHeight <= 0) iconHeight = naturalHeight;
            return;
        }

        try (var _ = Profiler.profile("Icon loading")) {
            var cached = CACHE.get(cacheKey());
            if (cached != null) return;  // Already cached

            // Load from classpath
            byte[] bytes = loadIconBytes();

            // Remove BOM if present
            if (bytes.length >= 3 &&
                   (bytes[0] & 0xFF) == 0xEF &&
                   (bytes[1] & 0xFF) == 0xBB &&
                   (bytes[2] & 0xFF) == 0xBF) {
                // Strips a UTF-8 byte order mark (EF BB BF) so the decoded text starts at the XML
                // content.
                bytes = java.util.Arrays.copyOfRange(bytes, 3, bytes.length);
            }

            // Convert to String and adapt colors
            var svgText = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
            // Must match the cacheKey condition, so the recolored document is stored under the
            // dark key.
            if (invertColors || LaF.isDark() && adaptColors) {
                svgText = COLOR_REPLACER.replace(svgText);
            }

            // Parse
            var bais = new java.io.ByteArrayInputStream(svgText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // A null parse result and any IOException both become a MissingResourceException
            // naming the icon.
            svgDoc = SHARED_LOADER.load(bais, null, CONTEXT);
            if (svgDoc == null) {
                throw new MissingResourceException("Failed to parse SVG icon (document is null): " + name,
                        resourceLoader.getName(), name);
            }

            var size = svgDoc.size();
            naturalWidth = (int) size.getWidth();
            naturalHeight = (int) size.getHeight();
            if (iconWidth <= 0) iconWidth = naturalWidth;
            if (iconHeight <= 0) iconHeight = naturalHeight;

            CACHE.put(cacheKey(), svgDoc);
        } catch (java.io.IOException e) {
            throw new MissingResourceException("Error reading SVG icon: " + name + " (" + e.getMessage() + ")",
                    resourceLoader.getName(), name);
        }
    }

    private SVGDocument getSvgDoc() {
        return CACHE.get(cacheKey());
    }

    private BufferedImage renderSvg(int width, int height) {
        ensureLoaded();
        var svgDoc = getSvgDoc();
        if (svgDoc != null) {
            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = bi.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            svgDoc.render(null, g2d,
                    new ViewBox(0, 0, width, height));
            g2d.dispose();
            return bi;
        }
        return null;
    }

    @Override
    public Image getImage() {
        // Double-checked on the soft reference; builds a multi-resolution image from 1x and 2x
        // renders, so a 16x16 icon yields 16x16 and 32x32 bitmaps.
        Image im = image.get();
        if (im == null) {
            synchronized (this) {
                im = image.get();
                if (im == null) {
                    int w = getIconWidth();
                    int h = getIconHeight();
                    var small = renderSvg(w, h);
                    var large = renderSvg(w * 2, h * 2);
                    im = new BaseMultiResolutionImage(small, large);
                    image = new SoftReference<>(im);
                }
            }
        }
        return im;
    }

    @Override
    public String toString() {
        return "DeferredJSVGIcon: " + name;
    }

    @Override
    public DeferredJSVGIcon cloneMe() {
        // Copies settings and sizes and shares the same soft reference, so the clone reuses an
        // already rendered image until setIconSize replaces it.
        DeferredJSVGIcon clone = new DeferredJSVGIcon(resourceLoader, name);
        clone.adaptColors = adaptColors;
        clone.invertColors = invertColors;
        clone.iconWidth = iconWidth;
        clone.iconHeight = iconHeight;
        clone.naturalWidth = naturalWidth;
        clone.naturalHeight = naturalHeight;
        clone.image = image;
        return clone;
    }
}
