/*
 * Loads, saves and describes image files for the rest of the program, and maps other file
 * extensions to display names and icons. On class load it records the image extensions it accepts
 * and changes the service registry's reader and writer order, so later ImageIO lookups return the
 * preferred plugins first. Loading asks for readers by file suffix, falls back to content
 * sniffing, and tries each reader in turn on one rewound stream. Saving tries each writer for the
 * format and edits the JPEG metadata tree before writing. The extension-to-FileType map is built
 * lazily from filetypes.xml files on first use and then shared by every later lookup.
 */
package se.dradedex.util;

import com.idrsolutions.image.JDeliImage;

import it.geosolutions.imageio.plugins.turbojpeg.TurboJpegImageReadParam;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingUtilities;

import marcoschmidt.ImageInfo;

import net.milenix.OutputFormat;
import net.milenix.avif.AVIFImageReadParam;
import net.milenix.avif.AVIFImageWriteParam;
import net.milenix.avif.Avif;
import net.milenix.avif.SafeAvif;
import net.milenix.util.Profiler;

import org.apache.commons.imaging.Imaging;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.GenericRotationSupport;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.VideoProcessor;
import se.dradedex.milenix.io.VirtualFile;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;

public class FileFilters {

    /**
     * Flags passed to loadImage; they take effect only when loadImage builds the read parameters
     * itself, that is when the caller passes no ImageReadParam.
     */
    public enum ReaderFlag {
        /**
         * Asks the TurboJpeg read parameters not to apply the embedded colour profile; other
         * readers ignore it.
         */
        DONT_APPLY_COLOR_PROFILE
    }

    /**
     * Display names for categories of non-image files, kept as public constants for callers to
     * compare against.
     */
    public static final String MEDIA_FILE = "Media file";
    public static final String FLASH_VIDEO = "Flash Video";
    public static final String AUDIO_FILE = "Audio file";
    public static final String WEB_PAGE_TEMPLATE = "Web page template";
    public static final String WEB_LOCATION = "Web Location";

    // Internal image types
    private static final Set<String> classicTypes = new HashSet<>();
    /**
     * Suffixes reported by ImageIO when the class loads, plus "mpo"; readers registered later are
     * not included.
     */
    private static final Set<String> imageIOTypes = new HashSet<>();
    /**
     * Netpbm suffixes, which getBasicImageInfo and doLoadImage hand to Commons Imaging.
     */
    private static final Set<String> sanselanTypes = new HashSet<>();
    /**
     * Lowercase extension (or FOLDER_KEY) to FileType, loaded by getOtherTypes on first use; it
     * stays null until then.
     */
    private static Map<String, FileType> otherTypes;
    /**
     * Key under which the folder icon entry is stored, so directories can be looked up in the same
     * map as extensions.
     */
    private static final String FOLDER_KEY = "folder";
    /**
     * Subtracted from the computed subsampling for images under the pixel threshold in
     * calculateSubsamplingByScale.
     */
    private static final int STANDARD_SCALE_MODIFIER = 1;
    /**
     * A subsampling of 1 reads every pixel, so the plain loadImage overloads return full
     * resolution.
     */
    private static final int STANDARD_SUBSAMPLING = 1;
    private static String FILETYPES_FILE_NAME = "filetypes.xml";

    /**
     * Reader classes that getMetaData passes over when choosing a reader for metadata.
     */
    private static final Set<String> problematicReaders = new HashSet<>();

    static {
        // Only getMetaData checks this set; getBasicImageInfo keeps its own list of readers to
        // skip.
        problematicReaders.add("com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReader");
        problematicReaders.add("it.geosolutions.imageio.plugins.turbojpeg.TurboJpegImageReader");

        try {
            JDeliImage.version = "MileNix-2022";
        }
        catch (Throwable e) {

        }

        // Adding classic extensions
        classicTypes.add("jpg");
        classicTypes.add("jpeg");
        classicTypes.add("jpe");
        classicTypes.add("gif");
        classicTypes.add("png");

        // Adding ImageIO extensions
        String[] types = ImageIO.getReaderFileSuffixes();
        // Suffixes are stored as ImageIO reports them, while isFileSupported looks up a lowercased
        // extension.
        imageIOTypes.addAll(Arrays.asList(types));
        imageIOTypes.add("mpo");

        // Netpbm formats are read using Commons Imaging
        sanselanTypes.add("pnm");
        sanselanTypes.add("pgm");
        sanselanTypes.add("pbm");
        sanselanTypes.add("ppm");

        // Runs after the sets are filled so the JPEG and WebP ordering is in place before any load
        // or save in this class.
        reorderImageReaders();
    }

    /**
     * Uses the engine's JPEG quality setting and copies no metadata.
     */
    public static void saveJPEG(BufferedImage img, File file, AlbumBean engine) throws IOException {
        saveJPEG(img, file, engine, null);
    }

    /**
     * The engine's quality percent becomes a 0 to 1 fraction, for example 85 becomes 0.85.
     */
    public static void saveJPEG(BufferedImage img, File file, AlbumBean engine, IIOMetadata metaData) throws IOException {
        saveJPEG(img, file, engine, metaData, engine.getQualityPercent() / 100F);
    }

    /**
     * Despite the name, the format comes from the file's extension, so a ".png" file is written as
     * PNG; only a null file, such as an in-memory save, defaults to "jpeg".
     */
    public static byte[] saveJPEG(BufferedImage img, File file, AlbumBean engine, IIOMetadata metaData, float compressionQuality) throws IOException {
        return saveImage(img, file, file != null ? IO.extensionOf(file).toLowerCase() : "jpeg", engine, metaData, compressionQuality);
    }

    /**
     * The format's own quality percent is read from the engine, so each output format can carry a
     * different quality.
     */
    public static byte[] saveImage(BufferedImage img, File file, String formatName, AlbumBean engine, IIOMetadata metaData) throws IOException {
        return saveImage(img, file, OutputFormat.ofExtension(formatName), engine, metaData);
    }

    /**
     * Quality percent is divided by 100 because ImageWriteParam expects a compression quality
     * between 0 and 1.
     */
    public static byte[] saveImage(BufferedImage img, File file, OutputFormat format, AlbumBean engine, IIOMetadata metaData) throws IOException {
        float qualityPercent = format.getQualityPercent(engine);
        return saveImage(img, file, format, engine, metaData, qualityPercent / 100F);
    }

    /**
     * Identifies the WebP writer that cannot take images whose raster is a child of a larger
     * raster, see saveImageWithWriter.
     */
    private static boolean isLyciadWebPWriter(ImageWriter iw) {
        return "com.luciad.imageio.webp.WebPWriter".equals(iw.getClass().getName());
    }

    /**
     * Returns the first writer for the format that is not the TurboJpeg writer, or null when that
     * writer is the only one or none exist.
     */
    public static ImageWriter getCapableWriter(String formatName) {
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(formatName);
        ImageWriter writer = null;
        while (it.hasNext()) {
            writer = it.next();
            if (!writer.getClass().getName().equals("it.geosolutions.imageio.plugins.turbojpeg.TurboJpegImageWriter")) {
                return writer;
            }
        }

        return null;
    }

    public static byte[] saveImage(BufferedImage img, File file, String formatName, AlbumBean engine, IIOMetadata metaData, float compressionQuality) throws IOException {
        return saveImage(img, file, OutputFormat.ofExtension(formatName), engine, metaData, compressionQuality);
    }

    /**
     * Tries every writer registered for the format name in registry order and returns the first
     * successful result. A failing writer is logged and the next one is tried, and only the last
     * writer's exception reaches the caller. Returns null both when no writer exists for the
     * format and when the target is an ordinary file, so callers cannot use null to tell success
     * from "no writer".
     */
    public static byte[] saveImage(BufferedImage img, File file, OutputFormat format, AlbumBean engine, IIOMetadata metaData, float compressionQuality) throws IOException {
        String formatName = format.getExtension();
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(formatName.toLowerCase());
        while (it.hasNext()) {
            ImageWriter iw = it.next();
            try {
                return saveImageWithWriter(img, file, format, engine, metaData, compressionQuality, iw);
            } catch (IOException | RuntimeException ex) {
                // Each writer is disposed after its attempt, so a fresh writer is needed for every
                // retry, which the iterator supplies.
                if (it.hasNext()) {
                    // Failure, but there are more writers
                    System.err.println("Caught " + ex + " writing " + file + " using " + iw);
                    if (MileNix.logger.isLoggable(Level.FINE)) {
                        ex.printStackTrace(System.err);
                    }
                    continue;
                } else {
                    throw ex;
                }
            }
        }
        return null;
    }

    /**
     * Saves the specified image using the specified writer. The name or extension of the file determines the format.
     *
     * @param img the image to save
     * @param file the file to save it into (or use VirtualFile), name or extension denotes image format
     * @param engine the configuration and context to use
     * @param metaData the metadata (exif et al) to copy to the saved image file
     * @param iw the writer to use
     * @throws IOException if an error occurs during writing
     */
    public static byte[] saveImageWithWriter(BufferedImage img, File file, AlbumBean engine, IIOMetadata metaData, ImageWriter iw) throws IOException {
        // A null file is written as JPEG; otherwise the extension chooses the format, with the
        // engine's JPEG quality used for any format.
        return saveImageWithWriter(img, file, file != null ? OutputFormat.ofExtension(IO.extensionOf(file)) : OutputFormat.JPEG, engine, metaData, engine.getQualityPercent() / 100F, iw);
    }

    /**
     * Prepares the image and write parameters for the chosen format, writes through an
     * ImageOutputStream, and returns the encoded bytes only when the target is a VirtualFile; for
     * a real file it returns null. The writer is disposed in every case, so it cannot be reused
     * afterwards.
     */
    private static byte[] saveImageWithWriter(BufferedImage img, File file, OutputFormat format, AlbumBean engine, IIOMetadata metaData, float compressionQuality, ImageWriter iw) throws IOException {
        try (Profiler.Sample _s = Profiler.profile()) {
            // An existing real file is removed first so the new output replaces it rather than
            // writing over old content.
            if (!(file instanceof VirtualFile) && (file != null) && file.exists()) {
                file.delete();
            }
            // BITMASK as well as TRANSLUCENT counts as alpha here, which matters for the JPEG
            // flattening and the WebP lossless choice below.
            boolean hasAlpha = img.getTransparency() != Transparency.OPAQUE;
            // Special case when saving transparent images as jpeg (going from .png to .jpg)
            if ((format == OutputFormat.JPEG) && hasAlpha) {
                // JPEG has no alpha channel, so the image is redrawn onto an opaque copy of the
                // same size.
                BufferedImage bi = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_BGR); // Remove alpha
                Graphics2D g = bi.createGraphics();
                // Transparent pixels are filled with the engine's background colour instead of
                // becoming black.
                g.drawImage(img, 0, 0, engine.getImageBackgroundColor(), null);
                g.dispose();
                img = bi;
            }
            // A non-null writable parent means the raster is a view into a larger raster, for
            // example a sub-image, so a standalone copy is passed to this writer.
            if (isLyciadWebPWriter(iw) && img.getRaster().getWritableParent() != null) {
                img = GraphicsUtilities.duplicate(img);
            }
            ImageWriteParam param = iw.getDefaultWriteParam();
            // PNG gets the writer's defaults untouched; every other format gets explicit
            // compression settings.
            if (format != OutputFormat.PNG) {
                // Some writers reject explicit compression mode; setting quality without it would
                // fail, so the flag records whether the mode was accepted.
                boolean explicitMode = false;
                try {
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    explicitMode = true;
                } catch (UnsupportedOperationException ex) {
                    System.err.println(ex.toString());
                }

                // WebP images with alpha are written lossless and opaque ones lossy.
                if (format == OutputFormat.WEBP) {
                    param.setCompressionType(hasAlpha ? "LOSSLESS" : "LOSSY");
                }
                // Example: a WebP with alpha gets no quality, an opaque WebP or any JPEG does,
                // provided explicit mode was accepted.
                if (explicitMode && (!hasAlpha || (format != OutputFormat.WEBP))) { // Lossless WebP gets no quality setting
                    param.setCompressionQuality(compressionQuality);
                }

                // The cast relies on AVIF writers supplying AVIFImageWriteParam as their default
                // parameter.
                if (format == OutputFormat.AVIF) {
                    ((AVIFImageWriteParam) param).setSpeed(engine.getSpeedAVIF());
                    ((AVIFImageWriteParam) param).setPreferredCodec(Config.getConfig().getEncoderAVIF());
                }
            }
            // bos stays null for real files, which is how the return value tells the two output
            // targets apart.
            ByteArrayOutputStream bos = null;
            ImageOutputStream ios = null;
            try {
                // VirtualFile output goes to memory instead of disk, and the bytes are returned to
                // the caller.
                if (!(file instanceof VirtualFile)) {
                    ios = ImageIO.createImageOutputStream(file);
                    if (ios == null) {
                        throw new IOException("Can't write to image file " + file.getAbsolutePath());
                    }
                } else {
                    bos = new ByteArrayOutputStream();
                    ios = ImageIO.createImageOutputStream(bos);
                    if (ios == null) {
                        throw new IOException("Can't write to image to RAM. Format: " + format);
                    }
                }
                // The stream must be set before getDefaultImageMetadata and write are called
                // below.
                iw.setOutput(ios);

                // AVIF output never receives copied or edited metadata.
                if (!(param instanceof AVIFImageWriteParam)) {
                    if (metaData != null) {
                        // Replace the SOF marker of the given metadata with the writer's default one
                        ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(img);
                        // The default metadata for this image type supplies a SOF marker matching
                        // the image actually being written, which may differ from the source image
                        // the metadata came from.
                        IIOMetadata metaDefault = iw.getDefaultImageMetadata(type, param);
                        Node sofDefault = lookupNode(metaDefault, "sof");
                        replaceSOFMarker(metaData, sofDefault);
                        // Huffman optimisation is switched on only on the path that keeps caller
                        // metadata.
                        if (param instanceof JPEGImageWriteParam) {
                            ((JPEGImageWriteParam) param).setOptimizeHuffmanTables(true);
                        }
                    } else if (compressionQuality >= 0.9f && engine.isDisableColorSubsampling()) {
                        MileNix.logger.finer("Subsampling disabled");
                        // Taken only at quality 0.9 or above with the engine option set, for
                        // example a quality of 92 percent gives 0.92 and qualifies.
                        ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(img);
                        metaData = iw.getDefaultImageMetadata(type, param);
                        Node sofDefault = lookupNode(metaData, "sof");
                        if (sofDefault != null) {
                            // A sampling factor of 1 in the first component of a three-component
                            // SOF stores colour at full resolution instead of the default
                            // subsampled chroma.
                            setChromaSubsampling(sofDefault, 1);
                            replaceSOFMarker(metaData, sofDefault);
                        }
                    }
                }
                if (MileNix.logger.isLoggable(Level.FINE)) {
                    System.out.println("Saving " + file + " using " + iw);
                }
                // metaData may still be null here, in which case the writer uses its own defaults.
                iw.write(null, new IIOImage(img, null, metaData), param);
                if (MileNix.logger.isLoggable(Level.FINE)) {
                }
            } finally {
                // The stream is closed even when writing fails, and the writer is disposed in the
                // same block.
                iw.dispose();
                IO.close(ios);
            }
            // The bytes are taken after the stream is closed so any buffered output has been
            // flushed into bos.
            return bos != null ? bos.toByteArray() : null;
        }
    }

    /**
     * Returns true if the given file denotes one of the types of JPEG, judged by its extension.
     *
     * @param f the file to test
     * @return true if the extension says it's a JPEG!
     */
    public static boolean isJPEGImage(File f) {
        // Unlike classicTypes, ".jpe" is not counted here.
        String name = f.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    /**
     * Judged by extension only, case-insensitively.
     */
    public static boolean isAVIFImage(File f) {
        String name = f.getName().toLowerCase();
        return name.endsWith(".avif");
    }

    /**
     * Returns the image metadata from the first reader for the file that is not in
     * problematicReaders, or null when no such reader exists or it fails with any IOException
     * other than the missing-JFIF one.
     */
    public static IIOMetadata getMetaData(File file) throws IOException {
        IIOMetadata meta = null;
        try (ImageInputStream iis = ImageIO.createImageInputStream(file); Profiler.Sample _s = Profiler.profile()) {
            // The suffix lookup is tried first; the stream is only sniffed when the suffix yields
            // no reader.
            Iterator it = getImageReaders(IO.extensionOf(file), iis);
            while (it.hasNext()) {
                ImageReader ir = (ImageReader) it.next();
                // These readers are passed over so the next registered reader for the suffix is
                // used instead.
                if (problematicReaders.contains(ir.getClass().getName())) {
                    continue;
                }
                ir.setInput(iis);
                try {
                    // Metadata of the first image in the file is read.
                    meta = ir.getImageMetadata(ir.getMinIndex());
                } catch (IOException ex) {
                    // Patch in a missing JFIF header and retry
                    if (ex.getMessage() != null && ex.getMessage().endsWith("without prior JFIF!")) {
                        // The file is reopened and read through PatchInputStream, which inserts a
                        // JFIF segment after the start marker; the same reader is then pointed at
                        // the new stream.
                        try (InputStream fis = new FileInputStream(file);
                                ImageInputStream iis2 = ImageIO.createImageInputStream(new PatchInputStream(new BufferedInputStream(fis)))) {
                            ir.setInput(iis2);
                            meta = ir.getImageMetadata(ir.getMinIndex());
                        }
                    }
                }
                // Only one usable reader is ever tried, whether or not it produced metadata.
                break;
            }
            return meta;
        }
    }

    /**
     * True for non-directories whose lowercased extension is in any of the three image extension
     * sets.
     */
    public static boolean isFileSupported(File file) {
        if (file.isDirectory()) {
            return false;
        }
        String extension = getExtensionOf(file);
        return classicTypes.contains(extension) || imageIOTypes.contains(extension) || sanselanTypes.contains(extension);
    }

    /**
     * This is too broad, we should move away from this impl
     *
     * @param file the file to test
     *
     * @return true if the file is not a directory and has an icon
     */
    @Deprecated
    public static boolean isMediaFile(File file) {
        // hasIcon already returns true for directories, so the check below is what turns them into
        // false.
        boolean mediaFile = hasIcon(file);
        if (file.isDirectory()) {
            return false;
        }
        return mediaFile;
    }

    /**
     * Returns the name attribute of the matching filetypes.xml entry, or null when the extension
     * has no entry.
     */
    public static String getFileCategory(File f) {
        FileType type = (FileType) getOtherTypes().get(getExtensionOf(f));
        if (type != null) {
            return type.name; // A descriptive text such as "Flash Video"
        }
        return null;
    }

    /**
     * Returns null when the extension has no entry; directories are not mapped to the folder entry
     * here, unlike getIconFor.
     */
    public static FileType getFileType(File f) {
        return (FileType) getOtherTypes().get(getExtensionOf(f));
    }

    /**
     * Directories always have an icon, supported images never do, and any other file has one when
     * filetypes.xml lists its extension or the video processor can handle it.
     */
    public static boolean hasIcon(File file) {
        if (file.isDirectory()) {
            return true;
        }
        if (isFileSupported(file)) {
            return false;
        }
        String ext = getExtensionOf(file);
        return getOtherTypes().containsKey(ext) || VideoProcessor.createInstance(null).isFormatSupported(ext);
    }

    @Deprecated
    public static File getIconFor(File f) {
        // Without an engine only the program's own res folder is searched.
        return getIconFor(f, null);
    }

    /**
     * Returns null when the file type is unknown or its entry has no icon. The file returned for
     * the last fallback is not checked for existence.
     */
    public static File getIconFor(File f, AlbumBean engine) {
        Config c = Config.getConfig();

        String ext;
        // Directories are looked up under the folder key, which readFileTypesInto fills from the
        // root element's foldericon attribute.
        if (f.isDirectory()) {
            ext = FOLDER_KEY;
        } else {
            ext = getExtensionOf(f);
        }
        FileType ft = (FileType) getOtherTypes().get(ext);
        if ((ft != null) && (ft.icon != null)) {
            if (engine != null) { // First look in the style dir, then in the skin's res dir, finally in the system
                File skinDir = engine.skinDir;
                File stylesDir = new File(skinDir, "styles");
                File styleDir = new File(stylesDir, IO.baseName(engine.getStyle()));
                File iconFile = new File(styleDir, ft.icon);
                if (iconFile.exists()) {
                    return iconFile;
                }
                // The second place searched is the engine's source resource folder.
                iconFile = new File(engine.srcResDir, ft.icon);
                if (iconFile.exists()) {
                    return iconFile;
                }
            }
            // Last fallback is the res folder inside the program directory.
            return new File(c.progDir, "res/" + ft.icon);
        }
        return null;
    }

    @Deprecated
    public static String getExtensionOf(File f) {
        // Null is rejected with an unchecked exception, not an IOException.
        if (f == null) {
            throw new RuntimeException("File can't be null!");
        }
        String name = f.getName();
        int dotIndex = name.lastIndexOf('.');
        // Without a dot the index is set so the substring starts past the end, giving an empty
        // extension; for example "README" yields an empty string and "photo.JPG" yields "jpg".
        if (dotIndex == -1) {
            dotIndex = name.length() - 1;
        }
        return name.substring(dotIndex + 1).toLowerCase();
    }

    /**
     * Removes empty DHT nodes and trims excess Huffman tables from the others.
     */
    private static void fixDHTNode(Node root) {
        // Only the last child of the root is searched; in the native JPEG tree that is the marker
        // sequence.
        Node lastChild = root.getLastChild();
        NodeList nl = lastChild.getChildNodes();
        // Walking backwards keeps the indexes of unvisited nodes valid while nodes are removed.
        for (int i = nl.getLength() - 1; i >= 0; i--) {
            Node n = nl.item(i);
            if (n.getNodeName().equals("dht")) {
                Node dht = n;
                NodeList dhtables = dht.getChildNodes();
                if (dhtables.getLength() < 1) {
                    dht.getParentNode().removeChild(dht);
                } else {
                    // Removing index 4 repeatedly keeps the first four tables; for example six
                    // tables become four after two removals.
                    while (dhtables.getLength() > 4) {
                        dht.removeChild(dhtables.item(4)); // Remove excess of DHTables
                    }
                }

            }
        }
    }

    /**
     * Width, height and format name of an image, read without decoding its pixels; fields are
     * filled by getBasicImageInfo.
     */
    public static class BasicImageInfo {

        public int width;
        public int height;
        public String formatName;
        /**
         * Set when the LibRaw reader is one of the readers tried.
         */
        private boolean raw;

        public Dimension getSize() {
            return new Dimension(width, height);
        }

        public boolean isRaw() {
            return raw;
        }

        public void setRaw(boolean raw) {
            this.raw = raw;
        }

        @Override
        public String toString() {
            return "BasicImageInfo{" + "width=" + width + ", height=" + height + ", formatName=" + formatName + ", raw=" + raw + '}';
        }
    }

    /**
     * Reads the file header only, for GIF sizing in getBasicImageInfo; an unrecognised header
     * becomes an IOException with the localised message.
     */
    private static ImageInfo getImageInfo(File file) throws IOException {
        ImageInfo ii = new ImageInfo();
        try (FileInputStream fis = new FileInputStream(file)) {
            // Comment collection is switched off because only size and format are needed.
            ii.setCollectComments(false);
            ii.setInput(fis);
            if (!ii.check()) {
                throw new IOException(Msg.get("engine.unsupportedFileFormatError") + file.getName());
            }
        }
        return ii;
    }

    /**
     * Reads image size and format without decoding pixels. AVIF, GIF and Netpbm use dedicated
     * parsers; everything else goes through ImageIO readers. Any unchecked exception is rethrown
     * wrapped with the file name, and an IOException is thrown when no reader handles the file.
     */
    public static BasicImageInfo getBasicImageInfo(File f) throws IOException {
        try {
            try (Profiler.Sample _s = Profiler.profile()) {
                BasicImageInfo info = new BasicImageInfo();
                String ext = IO.extensionOf(f).toLowerCase();
                // THM files are treated as JPEG.
                if ("thm".equals(ext)) {
                    ext = "jpg";
                }
                // AVIF goes through the native decoder only when it initialised; otherwise the
                // ImageIO path below is used.
                if (ext.equals("avif") && SafeAvif.isInitiatedOk()) {
                    net.milenix.avif.ImageInfo ii = new net.milenix.avif.ImageInfo();
                    Avif.read(f, ii, null);
                    // Example: a 4000x3000 frame with angle 1 reports width 3000 and height 4000.
                    boolean rotated = (ii.angle == 1) || (ii.angle == 3); // Quarter turns swap width and height
                    info.width = rotated ? ii.height : ii.width;
                    info.height = rotated ? ii.width : ii.height;
                    info.formatName = ext;
                    return info;
                } else if (ext.equals("gif")) {
                    ImageInfo ii = getImageInfo(f);
                    info.width = ii.getWidth();
                    info.height = ii.getHeight();
                    info.formatName = ii.getFormatName();
                    return info;
                } else if (sanselanTypes.contains(ext)) {
                    org.apache.commons.imaging.ImageInfo sImageInfo = Imaging.getImageInfo(f);
                    if (sImageInfo == null) {
                        throw new IOException("Unsupported file format for " + f);
                    }
                    info.width = sImageInfo.getWidth();
                    info.height = sImageInfo.getHeight();
                    info.formatName = sImageInfo.getFormatName();
                    return info;
                }
                // Unlike doLoadImage, the suffix lookup here uses the original extension, so a
                // ".thm" file relies on sniffing when no reader is registered for that suffix.
                try (ImageInputStream iis = new FileImageInputStream(f)) {
                    Iterator<ImageReader> it = getImageReaders(IO.extensionOf(f), iis);
                    ImageReader reader = null;
                    while (it.hasNext()) {
                        try {
                            reader = it.next();
                            // The raw flag is set before the skip check, recording that the file
                            // is handled by LibRaw.
                            if ("net.milenix.jlibraw.LibRawImageReader".equals(reader.getClass().getName())) {
                                info.setRaw(true);
                            }
                            // These readers are skipped when reading image info
                            if (!("org.monte.media.jpeg.CMYKJPEGImageReader".equals(reader.getClass().getName()))
                                    && !("it.geosolutions.imageio.plugins.turbojpeg.TurboJpegImageReader".equals(reader.getClass().getName())))
                            {
                                if (MileNix.logger.isLoggable(Level.FINER)) {
                                    System.out.println("Reading metadata using " + reader.getClass());
                                }
                                // Forward-only seeking with metadata ignored is enough to read the
                                // dimensions.
                                reader.setInput(iis, true, true);
                                // The first image's size is used for multi-image files.
                                int minIndex = reader.getMinIndex();
                                info.width = reader.getWidth(minIndex);
                                info.height = reader.getHeight(minIndex);
                                info.formatName = reader.getFormatName();
                                // The reader is disposed only on success; a skipped or failing
                                // reader is left as is.
                                reader.dispose();
                                return info;
                            }
                        } catch (RuntimeException ex) {
                            System.err.println(ex.getMessage());
                            // A runtime failure from the last reader becomes an IOException;
                            // IOExceptions from any reader are not caught here and end the loop at
                            // once.
                            if (!it.hasNext()) {
                                throw new IOException("Error reading file info for " + f + " using " + reader, ex);
                            }
                        }
                    }
                }
                throw new IOException("Unsupported file format for " + f);
            }
        } catch (RuntimeException ex) {
            // The file name is added so the cause can be traced to a specific file.
            throw new RuntimeException("Unexpected error processing " + f, ex);
        }
    }

    @Deprecated
    public static BufferedImage loadImage(File file, AlbumBean engine) throws IOException {
        // Unsupported files other than THM are replaced by their type icon, so the icon is loaded
        // instead; a file with no icon leaves file null.
        if (!getExtensionOf(file).equals("thm")) {
            if (!isFileSupported(file)) {
                file = getIconFor(file, engine);
            }
        }
        return loadImage(file, STANDARD_SUBSAMPLING);
    }

    public static BufferedImage loadImage(File file) throws IOException {
        return loadImage(file, STANDARD_SUBSAMPLING);
    }

    /**
     * Returns a list-backed snapshot of the readers. Suffix lookup is used when the suffix is
     * non-empty; content sniffing on the input is used only when that finds nothing and the input
     * is not null. With both failing, the iterator is empty.
     */
    public static Iterator<ImageReader> getImageReaders(String fileSuffix, Object input) {
        List<ImageReader> readers = new ArrayList<>();
        Iterator<ImageReader> it = null;
        if (fileSuffix.length() > 0) {
            it = ImageIO.getImageReadersBySuffix(fileSuffix);
        }
        if ((it == null || !it.hasNext()) && (input != null)) {
            // Backup support in case suffix lookup didn't work
            it = ImageIO.getImageReaders(input);
        }
        // it stays null only for an empty suffix with null input.
        if (it != null) {
            while (it.hasNext()) {
                ImageReader r = it.next();
                readers.add(r);
            }
        }
        return readers.iterator();
    }

    /**
     * No read parameters are passed, so doLoadImage takes them from the reader.
     */
    public static BufferedImage loadImage(File file, int subsampling) throws IOException {
        return loadImage(file, subsampling, null);
    }

    // Loads a subsampled image, rotated and scaled to fit within the given bounds
    public static BufferedImage fastLoadImage(File f, Dimension bounds) throws IOException {
        // Example: a 6000x4000 file fitted into 1500x1000 gets subsampling 3, decoding a 2000x1334
        // image before the final scale.
        int subsampling = calculateSubsamplingByScale(FileFilters.getBasicImageInfo(f), bounds);
        BufferedImage im = loadImage(f, subsampling);
        // Orientation is corrected before fitting, so a quarter turn swaps which side is bounded.
        im = GenericRotationSupport.adjustOrientation(im, f);
        java.awt.Dimension newSize = GraphicsUtilities.fitWithinBounds(im.getWidth(), im.getHeight(), bounds);
        // The final scale brings the subsampled image down to fit within the bounds.
        im = GraphicsUtilities.getFasterScaledInstance(im, newSize.width, newSize.height, RenderingHints.VALUE_INTERPOLATION_BICUBIC, true);
        return im;
    }

    /**
     * Returns the decoded image, converted to a screen-compatible type only when the reader
     * produced TYPE_CUSTOM; other types are returned as decoded.
     */
    public static BufferedImage loadImage(File file, int subsampling, ImageReadParam param, ReaderFlag... flags) throws IOException {
        BufferedImage im = doLoadImage(file, subsampling, param, flags);
        if (im.getType() == BufferedImage.TYPE_CUSTOM) {
            im = ensureHardwareManagedImage(im);
        }
        return im;
    }

    /* Covers the unusual case when an image has a COLOR model that does not allow GPU acceleration, making it unusable for DrawImage
     */
    static BufferedImage unifyColorModel(BufferedImage img) {
        // Redraws the image into a new TYPE_INT_RGB or TYPE_INT_ARGB image of the same size and
        // flushes the source, so the caller should use only the returned image.
        try (Profiler.Sample _s = Profiler.profile()) {
            int iw = img.getWidth();
            int ih = img.getHeight();

            // Any transparency other than OPAQUE, including BITMASK, gets an ARGB target.
            int newType = img.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
            BufferedImage bi = new BufferedImage(iw, ih, newType);
            Graphics2D g = bi.createGraphics();
            // On macOS the source is drawn stretched to one extra row, and the last row falls
            // outside the target.
            if (Platform.isMac()) {
                g.drawImage(img, 0, 0, iw, ih + 1, null);
            } else {
                g.drawImage(img, 0, 0, null);
            }
            img.flush();
            g.dispose();

            return bi;
        }
    }

    /**
     * Returns the same instance when its type already matches; otherwise a copy made for the
     * default screen's configuration. The default screen device is required, so in a headless
     * environment this step throws.
     */
    public static BufferedImage ensureHardwareManagedImage(BufferedImage sourceImage) {
        try (Profiler.Sample _s = Profiler.profile()) {
            // Only TRANSLUCENT maps to ARGB; OPAQUE and BITMASK both map to INT_RGB.
            int requiredType = Transparency.TRANSLUCENT == sourceImage.getTransparency() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
            if (sourceImage.getType() == requiredType) {
                return sourceImage; // The image already has a type that is compatible with Screen Memory
            }
            // this is expensive, create a compatible image using the incompatible source
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gd.getDefaultConfiguration();
            // The compatible image keeps the source's size and transparency.
            BufferedImage compatibleImage = gc.createCompatibleImage(sourceImage.getWidth(), sourceImage.getHeight(), sourceImage.getTransparency());

            // A ColorConvertOp without hints copies the pixels while converting between the two
            // colour models.
            ColorConvertOp colorConvertOp = new ColorConvertOp(null);
            colorConvertOp.filter(sourceImage, compatibleImage);
            return compatibleImage;
        }
    }

    /**
     * Loads the specified file at the specified subsampling with the specified parameters trying to find a suitable image reader.
     *
     * @return a sub sampled image, no guarantees about ColorModel or Hardware Acceleration what so ever, see unifyColorModel()
     */
    private static BufferedImage doLoadImage(File file, int subsampling, ImageReadParam param, ReaderFlag... moreFlags) throws IOException {
        // An empty or null flag array leaves the set empty; EnumSet.copyOf would reject an empty
        // list.
        EnumSet<ReaderFlag> flags = EnumSet.noneOf(ReaderFlag.class);
        if ((moreFlags != null) && (moreFlags.length > 0)) {
            flags = EnumSet.copyOf(Arrays.asList(moreFlags));
        }
        if (MileNix.logger.isLoggable(Level.FINE)) {
            System.out.println("Loading " + file + " using subsampling " + subsampling);
        }
        ImageReader reader = null;
        ImageInputStream iis = null;
        try (Profiler.Sample _s = Profiler.profile("FileFilters.loadImage")) {
            // THM files are read with JPEG readers.
            String ext = IO.extensionOf(file).toLowerCase();
            if ("thm".equals(ext)) {
                ext = "jpg";
            }
            // A null stream means no ImageInputStream could be made for the file, reported as
            // FileNotFoundException.
            iis = ImageIO.createImageInputStream(file);
            if (iis == null) {
                throw new FileNotFoundException(file.getAbsolutePath());
            }
            // Readers come in registry order, so the ordering set in reorderImageReaders decides
            // which JPEG reader is tried first.
            Iterator<ImageReader> it = getImageReaders(ext, iis);
            while (it.hasNext()) {
                try {
                    // Each reader is disposed before the next is taken; the last one is disposed
                    // in the finally block.
                    if (reader != null) { // Dispose the previously tried reader
                        reader.dispose();
                    }
                    reader = it.next();
                    MileNix.logger.finer("Trying " + reader + " for " + file);
                    // Forward-only seeking and ignoring metadata let the reader skip buffering
                    // metadata it does not need.
                    reader.setInput(iis, true, true);
                    // Parameters are built from a reader only when the caller passed none; a
                    // caller-supplied param is used for every reader.
                    if (param == null) {
                        param = reader.getDefaultReadParam();
                        try {
                            // The DONT_APPLY_COLOR_PROFILE flag has effect only for TurboJpeg
                            // parameters.
                            if ((param instanceof TurboJpegImageReadParam) && flags.contains(ReaderFlag.DONT_APPLY_COLOR_PROFILE)) {
                                ((TurboJpegImageReadParam) param).setApplyColorProfile(false);
                            }
                            if (param instanceof AVIFImageReadParam) {
                                ((AVIFImageReadParam) param).setPreferredCodec(Config.getConfig().getDecoderAVIF());
                            }
                        } catch (Throwable e) {

                        }
                    }
                    // Subsampling n reads every nth pixel in both directions starting at the
                    // top-left, so 2 gives about a quarter of the pixels.
                    param.setSourceSubsampling(subsampling, subsampling, 0, 0);
                    // Only the first image in the file is read.
                    BufferedImage bi = reader.read(0, param); 
                    return bi;
                }            
                catch (ClosedByInterruptException ex) {
                    // Interruption is rethrown instead of falling through to the next reader, so a
                    // cancelled load stops at once.
                    throw ex;
                }            
                catch (IOException | RuntimeException ex) {
                    // In debug mode the trace is printed on the Swing event thread, after this
                    // method has moved on.
                    if (Config.getConfig().isDebugMode()) {
                        SwingUtilities.invokeLater(() -> {
                           System.err.println("For image: "+file.getAbsolutePath());
                           ex.printStackTrace(System.err);                                     
                        });
                                               
                    }                    
                    // The stream is rewound so the next reader starts at the beginning of the
                    // file.
                    iis.seek(0);
                    continue;
                }
            }
            // Netpbm files that no ImageIO reader handled are decoded by Commons Imaging.
            if (sanselanTypes.contains(ext)) {
                return Imaging.getBufferedImage(file);
            }

            throw new IOException("No reader found for " + file);
        } finally {
            // Runs on success and failure alike, so the returned image is the only thing left
            // open.
            if (reader != null) {
                reader.dispose();
            }
            if (iis != null) {
                iis.close();
            }
        }
    }

    /**
     * Uses the standard modifier of 1.
     */
    public static int calculateSubsamplingByScale(BasicImageInfo info, Dimension imageDim) {
        return calculateSubsamplingByScale(info, imageDim, STANDARD_SCALE_MODIFIER);
    }

    /**
     * Returns the largest whole shrink factor that keeps both sides at least as large as the
     * target, reduced by scaleModifier for images under 50 Mi pixels and never below 1.
     */
    public static int calculateSubsamplingByScale(BasicImageInfo info, Dimension imageDim, int scaleModifier) {
        // A "subsampling" system property overrides the calculation completely.
        if (System.getProperty("subsampling") != null) {
            return Integer.parseInt(System.getProperty("subsampling"));
        }
        // Integer division on each side; the smaller ratio wins so neither side ends up smaller
        // than the target.
        int scale = Math.min(info.width / imageDim.width, info.height / imageDim.height);

        // Example: 6000x4000 is 24,000,000 pixels, below 52,428,800, so a scale of 4 becomes 3; a
        // 10000x8000 image keeps its scale.
        if (info.width * info.height < 50 * 1024 * 1024) {
            scale -= scaleModifier; // Scale one step better at small sizes
        }
        // Bounds larger than the image give 0 or a negative value, which is raised to 1, full
        // resolution.
        if (scale < 1) {
            scale = 1;
        }
        return scale;
    }

    /**
     * Utility class for storing filetypes.
     */
    public static class FileType {

        /**
         * The descriptive name returned by getFileCategory.
         */
        public String name;
        public String icon;
        public String mimeType;

        /**
         * Fields come from the name, icon and mimeType attributes of a type element.
         */
        public FileType(String name, String iconName, String mimeType) {
            this.name = name;
            this.icon = iconName;
            this.mimeType = mimeType;
        }

        @Override
        public String toString() {
            return "{Name=" + name + " icon=" + icon + " mimeType=" + mimeType + "}";
        }
    }

    /**
     * Returns the first two bytes of the wrapped stream, then the JFIF array, then the rest of the
     * wrapped stream; the array is not read from the file.
     */
    private static class PatchInputStream extends FilterInputStream {

        private static final int[] JFIF = new int[]{255, 224, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 2, 0, 0, 1, 0, 1, 0, 0};

        /**
         * Counts bytes handed out so far, including the inserted ones.
         */
        int position = 0;

        public PatchInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int result;
            // For the 18 array entries, positions 2 to 19 come from the array and do not advance
            // the wrapped stream.
            if (position < 2) { // Start-sequence in order
                result = in.read();
            } else if (position < 2 + JFIF.length) { // Patch with JFIF header
                result = JFIF[position - 2];
            } else { // Back to original stream
                result = in.read();
            }
            position++;
            return result;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Builds the block read from single-byte reads so the insertion stays correct whatever
            // offsets callers use.
            int max = off + len;
            int bytesread = 0;
            for (int i = off; i < max; i++) {
                int bi = read();
                if (bi != -1) {
                    b[i] = (byte) bi;
                    bytesread++;
                } else {
                    // Returns -1 only when the end comes before any byte is copied; a len of 0
                    // returns 0.
                    if (bytesread == 0) {
                        bytesread = -1;
                    }
                    break;
                }
            }
            return bytesread;
        }
    }

    /**
     * Builds the map on first call and returns the same instance afterwards.
     */
    static Map getOtherTypes() {
        if (otherTypes != null) {
            return otherTypes; // Initiate lazy
        }
        otherTypes = new HashMap<>();
        Config c = Config.getConfig();
        // Read the background config first so the system config overrides it
        readFileTypesInto(new File(c.chainedSystemDir.getBackgroundDirectory(), FILETYPES_FILE_NAME), otherTypes);
        // Entries from the second file replace earlier ones with the same extension.
        readFileTypesInto(new File(c.chainedSystemDir.getDirectory(), FILETYPES_FILE_NAME), otherTypes);
        return otherTypes;
    }

    /**
     * A missing file is ignored, and a read or parse error is printed and leaves what was already
     * added in place.
     */
    private static void readFileTypesInto(File fileTypesFile, Map<String, FileType> types) {
        try {
            if (!fileTypesFile.exists()) {
                return;
            }
            String content = IO.readTextFile(fileTypesFile);
            // Comments are stripped first so commented-out entries are not parsed.
            content = Elements.stripComments(content);
            String docrest = content;
            // The filetypes root element only supplies the folder icon.
            Element root = Elements.getElementByName("filetypes", docrest, false);
            if (root != null) {
                // Without a foldericon attribute "folder.png" is used.
                String iconName = root.getAttribute("foldericon", "folder.png");
                otherTypes.put(FOLDER_KEY, new FileType("Folder", iconName, null));
            }
            Element type;
            // Each pass searches the remaining text after the previous type element, so each type
            // element is parsed once in document order.
            while ((type = Elements.getElementByName("type", docrest, false)) != null) {
                // One FileType instance is shared by all extensions listed under this type.
                FileType ft = new FileType(type.getAttribute("name"), type.getAttribute("icon"), type.getAttribute("mimeType"));
                String extrest = type.getContent().toString();
                Element ext;
                // Same pattern for ext elements, searching only inside this type's content.
                while ((ext = Elements.getElementByName("ext", extrest, false)) != null) {
                    otherTypes.put(ext.getContent().toString(), ft);
                    extrest = ext.getPostElement().toString();
                }
                docrest = type.getPostElement().toString();
            }
        } catch (IOException | ElementException ex) {
            // The error is printed and any entries read before it stay in the map.
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Only a SOF with exactly three children is changed, and only the first child's sampling
     * factors are set.
     */
    private static void setChromaSubsampling(Node sofNode, int subsampling) {
        if (sofNode.getChildNodes().getLength() == 3) {
            Node n = sofNode.getFirstChild();
            NamedNodeMap attrs = n.getAttributes();
            // Missing factor attributes are left alone.
            Node hSamplingFactor = attrs.getNamedItem("HsamplingFactor");
            if (hSamplingFactor != null) {
                hSamplingFactor.setNodeValue("" + subsampling);
            }
            Node vSamplingFactor = attrs.getNamedItem("VsamplingFactor");
            if (vSamplingFactor != null) {
                vSamplingFactor.setNodeValue("" + subsampling);
            }
        }
    }

    /**
     * Puts the given sof node in the marker sequence in place of the old one and writes the tree
     * back. Returns false, with the metadata restored, when the tree is rejected, and false
     * without change when the metadata has no usable native tree or no marker sequence.
     */
    private static boolean replaceSOFMarker(IIOMetadata meta, Node sof) throws IIOInvalidTreeException {
        try {
            // JPEG metadata from the standard plugin uses its native format name for the tree.
            String format = meta.getNativeMetadataFormatName();
            Node root = meta.getAsTree(format);
            // A second copy is kept so the metadata can be restored if the edited tree is
            // rejected.
            Node backup = meta.getAsTree(format);
            try {
                Node markerSequence = lookupNode(root, "markerSequence");
                if (markerSequence == null) {
                    return false;
                }
                // The first sof found is removed so the result holds a single SOF.
                Node sofOld = lookupNode(markerSequence, "sof");
                if (sofOld != null) {
                    markerSequence.removeChild(sofOld);
                }
                // The new SOF is appended at the end of the marker sequence.
                markerSequence.appendChild(sof);
                // Empty or oversized DHT nodes are cleaned first because setFromTree can reject
                // them.
                fixDHTNode(root);
                meta.setFromTree(format, root);
                return true;
            } catch (IIOInvalidTreeException | RuntimeException e) {
                // The backup also gets the DHT cleanup, so even the restored tree can differ from
                // the original.
                fixDHTNode(backup);
                meta.setFromTree(format, backup); //Undo damage
                return false;
            }
        } catch (UnsupportedOperationException ex) {
            // Metadata that cannot be read or set as a native tree is left as it was.
            return false;
        }
    }

    /**
     * Searches a tree taken from the metadata; edits to the node found reach the metadata only
     * when written back with setFromTree, as replaceSOFMarker does.
     */
    private static Node lookupNode(IIOMetadata meta, String name) {
        if (meta == null) {
            return null;
        }
        String format = meta.getNativeMetadataFormatName();
        Node root = meta.getAsTree(format);
        return lookupNode(root, name);
    }

    /**
     * Depth-first search: the node itself, then its children, then its following siblings; the
     * first match by node name wins.
     */
    private static Node lookupNode(Node n, String name) {
        if (n == null) {
            return null;
        }
        if (name.equals(n.getNodeName())) {
            return n;
        }
        Node res = lookupNode(n.getFirstChild(), name);
        if (res != null) {
            return res;
        }
        // Recursing into siblings makes stack depth grow with the number of siblings.
        return lookupNode(n.getNextSibling(), name);
    }

    /**
     * Changes the default registry's order so the standard JPEG reader is tried before the CMYK
     * reader and one WebP reader and writer before another. It affects every later ImageIO lookup
     * in the process.
     */
    public static void reorderImageReaders() {
        // Prefer the standard JPEG reader over the CMYK reader
        IIORegistry registry = IIORegistry.getDefaultInstance();

        // Passing true returns the JPEG readers in the registry's current order.
        Iterator<ImageReaderSpi> providers = registry.getServiceProviders(ImageReaderSpi.class, new JPEGFilter(), true);
        ImageReaderSpi standardJPEGReaderSPI = null;
        ImageReaderSpi cmykJPEGReaderSPI = null;
        // Any JPEG reader other than the CMYK one is treated as the standard one; with several,
        // the last one seen is used.
        while (providers.hasNext()) {
            ImageReaderSpi readerSPI = providers.next();
            if (readerSPI.getPluginClassName().equals("org.monte.media.jpeg.CMYKJPEGImageReader")) {
                cmykJPEGReaderSPI = readerSPI;
            } else {
                standardJPEGReaderSPI = readerSPI;
            }
        }
        if ((standardJPEGReaderSPI != null) && (cmykJPEGReaderSPI != null)) {
            // The reverse pair is unset first so the two orderings cannot conflict.
            registry.unsetOrdering(ImageReaderSpi.class, cmykJPEGReaderSPI, standardJPEGReaderSPI);
            registry.setOrdering(ImageReaderSpi.class, standardJPEGReaderSPI, cmykJPEGReaderSPI);
        }
        // Prefer the Luciad WebP reader and writer over JDeli's
        try {
            // When either WebP plugin class is missing, the lookup or setOrdering throws and the
            // order is left unchanged; the writer order is set only after the reader order
            // succeeds.
            registry.setOrdering(ImageReaderSpi.class, (ImageReaderSpi) registry.getServiceProviderByClass(Class.forName("com.luciad.imageio.webp.WebPImageReaderSpi")), (ImageReaderSpi) registry.getServiceProviderByClass(Class.forName("com.idrsolutions.imageio.plugin.jdeli.WEBPImageReaderSpi")));
            registry.setOrdering(ImageWriterSpi.class, (ImageWriterSpi) registry.getServiceProviderByClass(Class.forName("com.luciad.imageio.webp.WebPImageWriterSpi")), (ImageWriterSpi) registry.getServiceProviderByClass(Class.forName("com.idrsolutions.imageio.plugin.jdeli.WEBPImageWriterSpi")));
        } catch (Exception e) {
        }
    }

    /**
     * Accepts reader providers whose format names include "JPEG" in any case.
     */
    private static class JPEGFilter implements ServiceRegistry.Filter {

        @Override
        public boolean filter(Object provider) {
            if (!(provider instanceof ImageReaderSpi)) {
                return false;
            }

            ImageReaderSpi readerSPI = (ImageReaderSpi) provider;

            // Other provider types were rejected above, so only reader format names are checked.
            String[] formatNames = readerSPI.getFormatNames();
            for (String formatName : formatNames) {
                if (formatName.equalsIgnoreCase("JPEG")) {
                    return true;
                }
            }

            return false;
        }
    }
}
