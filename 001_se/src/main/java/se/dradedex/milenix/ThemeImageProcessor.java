package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;

/**
 * Makes the theme image of album folders: a banner cut from the folder's theme image to the
 * theme image size of the skin. The theme image of a folder is the image named by its
 * "themeImagePath" property (a path from the folder), else its representing image; a folder whose
 * "hasThemeImage" property is false gets none. Skins set a processor on the engine to get theme
 * images; the file is saved as "theme.jpg" in the folder's output folder.
 */
public class ThemeImageProcessor {

    private static final String THEME_FILE = "theme.jpg";

    private AlbumBean engine;

    public void setEngine(AlbumBean engine) {
        this.engine = engine;
    }

    /**
     * The source image of the folder's theme image, or null if it has none.
     */
    private File getThemeSource(AlbumObject folder) {
        AlbumObjectProperties props = folder.getProperties();
        if (engine.getThemeImageDim() == null || !props.get(AlbumObjectProperties.HAS_THEME_IMAGE, true)) {
            return null;
        }
        String path = props.get(AlbumObjectProperties.THEME_IMAGE_PATH, null);
        if (path != null) {
            File f = new File(folder.getFile(), path);
            if (f.exists()) {
                return f;
            }
        }
        return folder.getRepresentingImageFile();
    }

    /**
     * The size the folder's theme image gets: the theme image size, or that shape made smaller
     * for a source too small for it. Null if the folder has no theme image.
     */
    public Dimension getFinalThemeImageDim(AlbumObject folder) {
        File source = getThemeSource(folder);
        if (source == null) {
            return null;
        }
        try {
            FileFilters.BasicImageInfo info = FileFilters.getBasicImageInfo(source);
            return finalDim(info.width, info.height);
        } catch (IOException ex) {
            return null;
        }
    }

    private Dimension finalDim(int width, int height) {
        Dimension dim = engine.getThemeImageDim();
        double f = Math.min(1, Math.min((double) width / dim.width, (double) height / dim.height));
        return new Dimension((int) (dim.width * f), (int) (dim.height * f));
    }

    /**
     * The path of the folder's theme image from its output folder.
     */
    public String getThemePath(AlbumObject folder) {
        return THEME_FILE;
    }

    /**
     * Makes the folder's theme image in its output folder: the source is scaled to cover the
     * theme size and its middle cut out.
     */
    public void processThemeImage(AlbumObject folder, File outputDir) throws IOException {
        File source = getThemeSource(folder);
        File target = new File(outputDir, getThemePath(folder));
        if (source == null) {
            target.delete();
            return;
        }
        Dimension dim = getFinalThemeImageDim(folder);
        if (dim != null && target.exists() && target.lastModified() == source.lastModified()) {
            FileFilters.BasicImageInfo made = FileFilters.getBasicImageInfo(target);
            if (made.width == dim.width && made.height == dim.height) {
                return;
            }
        }
        BufferedImage im = FileFilters.loadImage(source);
        dim = finalDim(im.getWidth(), im.getHeight());
        // Scale so that the image covers the theme size, then cut the middle out
        double f = Math.max((double) dim.width / im.getWidth(), (double) dim.height / im.getHeight());
        Dimension cover = new Dimension((int) Math.ceil(im.getWidth() * f), (int) Math.ceil(im.getHeight() * f));
        BufferedImage scaled = engine.scaleToFit(im, cover, engine.getScalingMethod());
        int x = Math.max(0, (scaled.getWidth() - dim.width) / 2), y = Math.max(0, (scaled.getHeight() - dim.height) / 2);
        BufferedImage theme = GraphicsUtilities.duplicate(scaled.getSubimage(x, y,
                Math.min(dim.width, scaled.getWidth() - x), Math.min(dim.height, scaled.getHeight() - y)));
        FileFilters.saveJPEG(theme, target, engine);
        target.setLastModified(source.lastModified());
    }
}
