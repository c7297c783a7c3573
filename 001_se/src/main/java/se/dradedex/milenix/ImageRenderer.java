package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import net.milenix.OutputFormat;
import net.milenix.Variant;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.filters.ColorProfileFilter;

import se.dradedex.io.CachedFile;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;

/**
 * Renders the closeup image and the thumbnail of an album object in all their renditions: the
 * main one, which the engine saves, and the variants set for the album (other scales and
 * formats), which are saved here beside it as "name@2x.avif" and the like.
 *
 * The processing stages of the engine's filters: 1 and 2 for all images (before and after
 * scaling), 3 for closeups, 4 and 5 for thumbnails, 6 and 7 for folder thumbnails.
 */
public class ImageRenderer {

    private static final Pattern VARIANT_SUFFIX = Pattern.compile("@[0-9.]+x\\.[a-zA-Z0-9]+$");

    private final AlbumObject ao;
    /** The closeup-sized image after the stages for all images, kept for the thumbnails */
    private BufferedImage intermediate;
    /** The intermediate image last handed out, recognised when it comes back for thumbnails */
    private BufferedImage handedOut;

    /**
     * One rendition of an image.
     */
    public static class Rendition {
        private final String name;
        private final int width, height;
        private final float scale, density;
        private final OutputFormat format;

        Rendition(String name, Dimension size, float scale, float density, OutputFormat format) {
            this.name = name;
            this.width = size.width;
            this.height = size.height;
            this.scale = scale;
            this.density = density;
            this.format = format;
        }

        /** The file name */
        public String getName() {
            return name;
        }

        public Dimension getSize() {
            return new Dimension(width, height);
        }

        /** The scale relative to the main rendition */
        public float getScale() {
            return scale;
        }

        /** Pixels per displayed pixel */
        public float getDensity() {
            return density;
        }

        public OutputFormat getFormat() {
            return format;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public ImageRenderer(AlbumObject ao) {
        this.ao = ao;
    }

    private AlbumBean engine() {
        return ao.getEngine();
    }

    private boolean isFolderThumb() {
        return ao.isFolder() && engine().getSizeForStage(6) != null;
    }

    /**
     * The variants in use; a variant like the main rendition (scale 1 in its format) is left out.
     */
    private List<Variant> variants(boolean thumbs, OutputFormat mainFormat) {
        List<Variant> list = new ArrayList<>();
        AlbumBean engine = engine();
        if (engine.getSkinProperties().isSupportsVariants()) {
            for (Variant v : thumbs ? engine.getThumbVariantList() : engine.getImageVariantList()) {
                if (v.getScale() != 1 || v.getFormat() != mainFormat) {
                    list.add(v);
                }
            }
        }
        return list;
    }

    private String mainName(boolean thumbs) {
        Targets targets = Targets.of(ao);
        return thumbs ? targets.thumb : targets.closeup;
    }

    private static String scaleText(float scale) {
        return scale == Math.rint(scale) ? String.valueOf((int) scale) : String.valueOf(scale);
    }

    /**
     * The file name of a variant of a main file name, e.g. "photo@2x.avif" of "photo.jpg".
     */
    private static String variantName(String mainName, Variant v) {
        return IO.baseName(new File(mainName)) + "@" + scaleText(v.getScale()) + "x." + v.getFormat().getExtension();
    }

    private Set<String> variantNames(boolean thumbs) {
        String main = mainName(thumbs);
        Set<String> names = new HashSet<>();
        for (Variant v : variants(thumbs, OutputFormat.ofExtension(IO.extensionOf(new File(main))))) {
            names.add(variantName(main, v));
        }
        return names;
    }

    private static float maxScale(List<Variant> variants) {
        float max = 1;
        for (Variant v : variants) {
            max = Math.max(max, v.getScale());
        }
        return max;
    }

    /**
     * The bounds closeups must be made within so that the largest variant can be made from them.
     */
    public Dimension getMaxCloseupDimension(Dimension dim) {
        return AlbumBean.getScaledDim(dim, maxScale(variants(false, null)));
    }

    /**
     * The bounds thumbnails must be made within so that the largest variant can be made from them.
     */
    public Dimension getMaxThumbDimension(Dimension dim) {
        return AlbumBean.getScaledDim(dim, maxScale(variants(true, null)));
    }

    /**
     * Deletes the variant files of this object that the current settings no longer make.
     */
    public void deleteUnusedVariants(Map<String, CachedFile> thumbsContents, Map<String, CachedFile> slidesContents) {
        deleteUnused(thumbsContents, mainName(true), variantNames(true));
        deleteUnused(slidesContents, mainName(false), variantNames(false));
    }

    private static void deleteUnused(Map<String, CachedFile> contents, String mainName, Set<String> used) {
        String prefix = IO.baseName(new File(mainName)) + "@";
        synchronized (contents) {
            for (Iterator<Map.Entry<String, CachedFile>> it = contents.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, CachedFile> e = it.next();
                String name = e.getKey();
                if (name.startsWith(prefix) && name.lastIndexOf('@') == prefix.length() - 1
                        && VARIANT_SUFFIX.matcher(name).find() && !used.contains(name)) {
                    e.getValue().delete();
                    it.remove();
                }
            }
        }
    }

    /**
     * True if the thumbnail or one of its variants is missing or older than the source.
     */
    public boolean isThumbsDirty(File thumbFile, Map<String, CachedFile> thumbsContents) {
        return isDirty(thumbFile, variantNames(true), thumbsContents);
    }

    /**
     * True if the closeup or one of its variants is missing or older than the source.
     */
    public boolean isCloseupsDirty(File closeupFile, Map<String, CachedFile> slidesContents) {
        return isDirty(closeupFile, variantNames(false), slidesContents);
    }

    private boolean isDirty(File mainFile, Set<String> variantNames, Map<String, CachedFile> contents) {
        long source = ao.getLastModified();
        File rep = ao.getRepresentingImageFile();
        if (rep != null) {
            source = Math.max(source, rep.lastModified());
        }
        Set<String> names = new HashSet<>(variantNames);
        names.add(mainFile.getName());
        synchronized (contents) {
            for (String name : names) {
                CachedFile f = contents.get(name);
                if (f == null || f.lastModified() < source) {
                    return true;
                }
            }
        }
        return false;
    }

    private static BufferedImage scale(AlbumBean engine, BufferedImage im, Dimension bounds, String method) {
        BufferedImage out = engine.scaleToFit(im, bounds, method);
        // Later stages may work in place, so renditions never share the source
        return out == im ? GraphicsUtilities.duplicate(im) : out;
    }

    private static void save(AlbumBean engine, BufferedImage im, File dir, String name, OutputFormat format) throws IOException {
        FileFilters.saveImage(im, new File(dir, name), format, engine, null);
    }

    /**
     * Makes the closeup renditions from an image that has been through stage 1: scales it, turns
     * it into sRGB when a colour model of the source is given, runs stage 2 (kept as the
     * intermediate image) and then stage 3 for each rendition. The variants are saved in the
     * slides directory.
     *
     * @return the main closeup, for the engine to save
     */
    public BufferedImage processCloseups(BufferedImage bi, ColorModel colorModel, FilterPipeline filterPipeline, File slidesDir) throws IOException {
        AlbumBean engine = engine();
        Scope vars = ao.getVars();
        String main = mainName(false);
        List<Variant> variants = variants(false, OutputFormat.ofExtension(IO.extensionOf(new File(main))));
        float maxScale = maxScale(variants);
        Dimension base = AlbumBean.getScaledDim(AlbumBean.getImageDim(vars), engine.getImageScale());
        BufferedImage big = engine.scaleToFit(bi, AlbumBean.getScaledDim(base, maxScale), engine.getScalingMethod());
        if (colorModel != null) {
            big = new ColorProfileFilter().filter(colorModel, big, null);
        }
        big = engine.processFilters(filterPipeline, big, ao, vars, 2, maxScale);
        intermediate = big;
        for (Variant v : variants) {
            BufferedImage r = scale(engine, big, AlbumBean.getScaledDim(base, v.getScale()), engine.getScalingMethod());
            r = engine.processFilters(filterPipeline, r, ao, vars, 3, v.getScale());
            save(engine, r, slidesDir, variantName(main, v), v.getFormat());
            r.flush();
        }
        BufferedImage closeup = scale(engine, big, base, engine.getScalingMethod());
        return engine.processFilters(filterPipeline, closeup, ao, vars, 3);
    }

    /**
     * The intermediate image of the last processCloseups, which thumbnails may be made from; it
     * is then no longer kept here.
     */
    public BufferedImage getAndResetIntermediateImage() {
        handedOut = intermediate;
        intermediate = null;
        return handedOut;
    }

    /**
     * Makes the thumbnail renditions. An image that is not the intermediate image is taken through
     * stage 1, scaling, colour conversion and stage 2 first. Then the thumbnail stages run (4 and
     * 5, or 6 and 7 for folder thumbnails), and video thumbnails get a film icon when the album
     * asks for one. The variants are saved in the thumbnail directory.
     *
     * @param original the source image
     * @param colorModel the colour model of a source read without its profile, or null
     * @param repFile the image representing the object (such as a video frame), or null
     * @return the main thumbnail, for the engine to save
     */
    public BufferedImage processThumbs(BufferedImage original, ColorModel colorModel, File repFile, FilterPipeline filterPipeline, File thumbsDir) throws IOException {
        AlbumBean engine = engine();
        Scope vars = ao.getVars();
        boolean folder = isFolderThumb();
        int preStage = folder ? 6 : 4, postStage = folder ? 7 : 5;
        String method = engine.isHighQualityThumbs() ? engine.getScalingMethod() : AlbumBean.SCALE_FAST;
        String main = mainName(true);
        List<Variant> variants = variants(true, OutputFormat.ofExtension(IO.extensionOf(new File(main))));
        float maxScale = maxScale(variants);
        Dimension base = AlbumBean.getScaledDim(folder ? AlbumBean.getFolderThumbDim(vars) : AlbumBean.getThumbDim(vars), engine.getThumbScale());
        boolean prepared = original == handedOut;
        handedOut = null;
        BufferedImage im = original;
        if (!prepared) {
            im = engine.processFilters(filterPipeline, im, ao, vars, 1);
        }
        im = engine.processFilters(null, im, ao, vars, preStage, maxScale);
        im = engine.scaleToFit(im, AlbumBean.getScaledDim(base, maxScale), method);
        if (!prepared) {
            if (colorModel != null) {
                im = new ColorProfileFilter().filter(colorModel, im, null);
            }
            im = engine.processFilters(filterPipeline, im, ao, vars, 2, maxScale);
        }
        boolean filmIcon = repFile != null && ao.getCategory() == Category.video && engine.isSuperimposeFilmIcon();
        for (Variant v : variants) {
            BufferedImage r = scale(engine, im, AlbumBean.getScaledDim(base, v.getScale()), method);
            r = engine.processFilters(null, r, ao, vars, postStage, v.getScale());
            if (filmIcon) {
                superimposeFilmIcon(r);
            }
            save(engine, r, thumbsDir, variantName(main, v), v.getFormat());
            r.flush();
        }
        BufferedImage thumb = engine.processFilters(null, scale(engine, im, base, method), ao, vars, postStage);
        if (filmIcon) {
            superimposeFilmIcon(thumb);
        }
        return thumb;
    }

    /**
     * Paints the film icon in the lower left corner, sized after the thumbnail.
     */
    private static void superimposeFilmIcon(BufferedImage thumb) {
        int size = Math.max(12, Math.min(thumb.getWidth(), thumb.getHeight()) / 5);
        Icon icon = Icons.get("film", size);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int margin = size / 4;
        icon.paintIcon(null, g, margin, thumb.getHeight() - icon.getIconHeight() - margin);
        g.dispose();
    }

    public List<Rendition> getCloseupRenditions() throws IOException {
        return renditions(false);
    }

    public List<Rendition> getThumbRenditions() throws IOException {
        return renditions(true);
    }

    /**
     * The renditions, main first, with the sizes that the filters and scaling give them.
     */
    private List<Rendition> renditions(boolean thumbs) throws IOException {
        AlbumBean engine = engine();
        Scope vars = ao.getVars();
        String main = mainName(thumbs);
        OutputFormat mainFormat = OutputFormat.ofExtension(IO.extensionOf(new File(main)));
        boolean folder = thumbs && isFolderThumb();
        int engineScale = thumbs ? engine.getThumbScale() : engine.getImageScale();
        Dimension bounds = thumbs ? (folder ? AlbumBean.getFolderThumbDim(vars) : AlbumBean.getThumbDim(vars)) : AlbumBean.getImageDim(vars);
        Dimension base = AlbumBean.getScaledDim(bounds, engineScale);
        int pre = folder ? 6 : 4, post = folder ? 7 : 5;
        // The stages before scaling, and those after it
        int[] before = thumbs ? new int[] {1, pre} : new int[] {1};
        int[] after = thumbs ? new int[] {2, post} : new int[] {2, 3};
        FilterPipeline fp = new FilterPipeline(ao);
        List<Variant> all = new ArrayList<>();
        all.add(new Variant(1, mainFormat));
        all.addAll(variants(thumbs, mainFormat));
        List<Rendition> list = new ArrayList<>();
        for (Variant v : all) {
            Dimension size = ao.getSize();
            for (int stage : before) {
                size = engine.getFilteredSize(fp, v, size, vars, stage);
            }
            Dimension target = AlbumBean.getScaledDim(base, v.getScale());
            if (size.width > target.width || size.height > target.height) {
                size = GraphicsUtilities.fitWithinBounds(size.width, size.height, target);
            }
            for (int stage : after) {
                size = engine.getFilteredSize(fp, v, size, vars, stage);
            }
            String name = v == all.get(0) ? main : variantName(main, v);
            list.add(new Rendition(name, size, v.getScale(), v.getScale() * engineScale, v.getFormat()));
        }
        return list;
    }

    /**
     * The rendition pages are laid out after: the main one.
     */
    public static Rendition getTypical(List<Rendition> renditions) {
        for (Rendition r : renditions) {
            if (r.getScale() == 1) {
                return r;
            }
        }
        return renditions.get(0);
    }

    /**
     * An HTML srcset of the renditions in the format of the image at the given path, e.g.
     * "slides/a.jpg 1x, slides/a@2x.jpg 2x". Null when there are no renditions.
     */
    public static String buildSrcset(List<Rendition> renditions, String imagePath) {
        if (renditions == null || imagePath == null) {
            return null;
        }
        String dir = imagePath.substring(0, imagePath.lastIndexOf('/') + 1);
        OutputFormat format = OutputFormat.ofExtension(IO.extensionOf(new File(imagePath)));
        StringBuilder sb = new StringBuilder();
        for (Rendition r : renditions) {
            if (r.getFormat() == format) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(dir).append(IO.urlEncode(r.getName())).append(' ').append(scaleText(r.getDensity())).append('x');
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * The variant files beside a thumbnail or closeup file.
     */
    public static List<File> listVariantsFor(File file) {
        List<File> list = new ArrayList<>();
        String prefix = IO.baseName(file) + "@";
        File[] files = file.getParentFile() != null ? file.getParentFile().listFiles() : null;
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.startsWith(prefix) && name.lastIndexOf('@') == prefix.length() - 1 && VARIANT_SUFFIX.matcher(name).find()) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * The variant part of a variant file name, e.g. "@2x.avif" of "photo@2x.avif"; empty for
     * other names.
     */
    public static String nameSuffix(String fileName) {
        Matcher m = VARIANT_SUFFIX.matcher(fileName);
        return m.find() ? fileName.substring(m.start()) : "";
    }
}
