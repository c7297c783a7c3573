package se.dradedex.milenix;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.StringValue;
import com.drew.metadata.exif.ExifIFD0Descriptor;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.text.DateFormat;
import java.time.Year;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import javax.script.ScriptException;

import marcoschmidt.ImageInfo;
import net.milenix.metadata.exif.ExtendedExifDescriptor;
import se.dradedex.io.LinkFile;
import se.dradedex.tags.Template;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.VersionNumber;

/**
 * Holds the album settings and fills the variable maps that page templates read, both album-wide
 * globals and per-object paths.
 */
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
    protected static final Map application = new PrintSafeHashMap();
    private final Config cfg = Config.getConfig();

    private Map album;
    Template slideTemplate;
    private boolean excludeBacklinks = false;
    private int totalFiles;
    private String directory = "";
    private String folderThumbSize = "";
    private boolean processFolderThumbs = false;
    Dimension thumbDim = new Dimension(124, 124);
    /**
     * Null means folders reuse the thumbnail of their representing image instead of getting a
     * thumbnail of their own.
     */
    Dimension folderThumbDim = null;
    Dimension imageDim = new Dimension(640, 480);
    private int cols = 6;
    private int rows = 4;
    private MileNixContext context;
    private boolean updatedDirsOnly = false;
    private String homepageAddress = "";
    private String homepageLinkText = "";
    private String skin = "Plain";
    private String style = "Dark.css";
    private String thumbDirectory = "thumbs";
    private String closeupDirectory = "slides";
    private String slideDirectory = "slides";
    private String pageExtension = ".html";
    private Map userVariables = new PrintSafeHashMap();
    private Map skinVariables = new PrintSafeHashMap();
    private String textEncoding; // Java charset name
    private boolean writeUTF8 = true;
    boolean jpegComment = false;
    boolean iptcCaption = true;
    boolean exifUserComment = false;
    boolean exifImageDescription = false;
    private DateFormat df = new SafeSimpleDateFormat();
    /**
     * Source directory of the skin.
     */
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private File resDir; // The output resource directory
    public File srcResDir; // The source resource directory of the skin
    private File rootImageDir; // The root image directory
    transient AlbumObject root;
    File rootOutputDir; // This is the current root output directory

    File addImageLinks(AlbumObject ao, File outputDir, File fromDir, Scope vars) throws IOException {
        File file = ao.getFile();
        Includes includes = getIncludes(ao);
        Path rel = fromDir.toPath();
        Path base = outputDir.toPath();
        // Slide pages are resolved before a link switches base, so an internal link's slide page
        // stays in this folder's output.
        Path slides = base.resolve(slideDirectory);
        if (isLinkInternally(ao)) {
            // the actual files are in the target's output dir, not this one
            Path translatedTarget = translate(((LinkAlbumObject) ao).getTarget().getPath());
            vars.put("targetPath", IO.webPath(translatedTarget, rel));
            // From here on, thumbs and closeups resolve against the link target's folder, so they
            // must be computed after this switch.
            base = translatedTarget.getParent();
            file = ((LinkFile) file).getTarget();
        }
        Path thumbs = base.resolve(thumbDirectory);
        Path closeups = base.resolve(closeupDirectory);

        String closeupPath = null;
        String originalPath = null;
        String videoPath = null;
        String iconPath = null;
        // Without an output resource directory, icons are looked for in "gifs" under the current
        // base.
        String resPath = resDir != null ? IO.relativePath(resDir, fromDir) : IO.webPath(base.resolve("gifs"), rel);
        String targetURL = null;
        File repFile = ao.getRepresentingImageFile();
        Targets targets = Targets.of(ao);
        File representingFile;
        String thumbPath, imagePath;

// Build the paths of image resources
        if (ao.isFolder()) {
            if (isLinkInternally(ao)) {
                closeupPath = IO.webPath(translate(((LinkAlbumObject) ao).getTarget().getPath()).resolve(getMileNixWeb()), rel);
            } else {
                closeupPath = IO.webPath(base.resolve(ao.getName()).resolve(getMileNixWeb()), rel);
            }
            representingFile = ao.getRepresentingImageFile();
            if (representingFile != null) {
                // A dedicated folder thumbnail lives in this folder's own thumbs directory under
                // the folder's name.
                if (folderThumbDim != null) {
                    thumbPath = imagePath = IO.webPath(thumbs.resolve(getTargetThumbName(file)), rel);
                } else {
                    AlbumObject rep = ao.getRepresentingAlbumObject();
                    if (rep == null) {
                        rep = ao;
                    }
                    targets = Targets.of(rep);
                    // The representing object may live in another folder, so its thumb and closeup
                    // paths are built from that folder's output.
                    base = translate(rep.getPath().getParent());
                    // Resolve links to their target file
                    representingFile = LinkFile.targetOf(representingFile);
                    thumbPath = IO.webPath(base.resolve(thumbDirectory).resolve(targets.thumb), rel);
                    imagePath = IO.webPath(base.resolve(slideDirectory).resolve(targets.closeup), rel);
                }
            } else {
                representingFile = FileFilters.getIconFor(file, this);
                if (representingFile == null) {
                    // A folder with neither a representing image nor an icon cannot be shown.
                    throw new RuntimeException("null representing file for " + file);
                }
                IO.copyFile(representingFile, resDir, false);
                String s = resPath + "/" + representingFile.getName();
                imagePath = s;
                iconPath = s;
                thumbPath = s;
            }
        } else {
            if (!isSupportedImage(file)) {
                String s = IO.webPath(getOriginalPath(ao), rel);
                videoPath = s;
                originalPath = s;
                // Non-image files link straight to the original unless a slide template exists, in
                // which case they get a slide page.
                closeupPath = s;
                if (slideTemplate != null) {
                    closeupPath = IO.webPath(slides.resolve(IO.baseName(file) + pageExtension), rel);
                }
                if (repFile != null && repFile.exists()) {
                    thumbPath = IO.webPath(thumbs.resolve(targets.thumb), rel);
                    imagePath = IO.webPath(closeups.resolve(targets.closeup), rel);
                    representingFile = repFile;
                } else {
                    representingFile = FileFilters.getIconFor(file, this);
                    // Icons are copied only when the factory is producing an album. Otherwise only
                    // the path is built.
                    if (ao.getFactory().isForAlbumMaking()) {
                        resDir.mkdirs();
                        IO.copyFile(representingFile, resDir, false);
                    }
                    String s1 = resPath + "/" + representingFile.getName();
                    imagePath = s1;
                    iconPath = s1;
                    thumbPath = s1;
                }
            } else {
                thumbPath = IO.webPath(thumbs.resolve(getTargetThumbName(file)), rel);
                if (repFile != null && repFile.exists()) {
                    representingFile = repFile;
                } else {
                    representingFile = file;
                }
                // The file is a supported image
                boolean hasSlide = slideTemplate != null;
                String scaled = IO.webPath(closeups.resolve(getTargetName(file)), rel);
                String original = IO.webPath(getOriginalPath(ao), rel);
                // When originals are included but scaled closeups are not, the original becomes
                // the displayed image.
                if (includes.original && !includes.closeup) {
                    imagePath = original;
                } else {
                    imagePath = scaled;
                    if (includes.original) {
                        originalPath = original;
                    }
                }
                if (hasSlide) {
                    closeupPath = IO.webPath(slides.resolve(targets.base + pageExtension), rel);
                } else {
                    closeupPath = imagePath;
                }
            }
        }
        if (ao.getCategory() == Category.webLocation) {
            WebLocation wl = new WebLocation(ao.getFile());
            originalPath = null;
            // A web location's URL replaces any closeup or original path.
            closeupPath = targetURL = wl.getURI().toASCIIString();
            vars.put("targetURL", targetURL);
        }
        vars.put("thumbPath", thumbPath);
        if (iconPath != null) {
            vars.put("iconPath", iconPath);
        }
        vars.put("closeupPath", closeupPath);
        vars.put("imagePath", imagePath);
        vars.putNotNull("imageSrcset", ImageRenderer.buildSrcset((List) vars.get("imageRenditions"), imagePath));
        vars.putNotNull("thumbSrcset", ImageRenderer.buildSrcset((List) vars.get("thumbRenditions"), thumbPath));
        {
            File audioClip = ao.getAttachments().get(Attachments.Type.AUDIO);
            if (audioClip != null) {
                vars.put("audioClipPath", IO.webPath(closeups.resolve(audioClip.getName()), rel));
            }
        }
        if (isSupportedImage(file)) {
            // Images show their displayed rendition. Other files show the original, which is null
            // when originals are not included.
            vars.put("contentPath", imagePath);
        } else {
            vars.put("contentPath", originalPath);
        }

        if (ao.getCategory() == Category.webLocation) {
            // This must come after the contentPath set above so the URL wins for web locations.
            vars.put("contentPath", targetURL);
        }

        if (originalPath != null) {
            vars.put("originalPath", originalPath);
        }
        if (videoPath != null & ao.getCategory() == Category.video) {
            vars.put("videoPath", videoPath);
        }

        vars.put("representingFile", representingFile);
        return representingFile;
    }

    /**
     * Returns the mileNix version string.
     * @return the mileNix version
     */
    public String getMileNixVersion() {
        return "39";
    }

    /**
     * Adds the built-in global variables to the given map.
     * @param vars is the map on which the builtin globals are added.
     * @param fullPreparation when set, the total file count may be recounted for updated folders
     */
    @Override
    public void addGlobals(Map vars, boolean fullPreparation) {
        // Kept in step with the value returned by getMileNixVersion.
        vars.put("generator", "mileNix 39");
        vars.put("internalVersion", getInternalVersion());
        vars.put("softwareVersion", new VersionNumber(getInternalVersion()));
        vars.put("skinName", getSkin()); // The skin name
        vars.put("skinVersion", getSkinProperties().getVersion());
        vars.put("styleFile", "styles.css");
        vars.put("skin", skin);
        vars.put("currentYear", Year.now().getValue());
        if (style != null) {
            vars.put("style", style);
        }
        vars.put("maxImageWidth", imageDim.width);
        vars.put("maxImageHeight", imageDim.height);
        vars.put("maxThumbWidth", thumbDim.width);
        vars.put("maxThumbHeight", thumbDim.height);
        Dimension ftd;
        try {
            // An unparsable folder thumbnail size falls back to the regular thumbnail size.
            ftd = parseSize(folderThumbSize);
        } catch (IllegalArgumentException ex) {
            ftd = thumbDim;
        }
        vars.put("maxFolderThumbWidth", ftd.width);
        vars.put("maxFolderThumbHeight", ftd.height);
        vars.put("processFolderThumbs", processFolderThumbs);
        setProcessFolderThumbs(isProcessFolderThumbs());
        vars.put("rows", rows);
        vars.put("cols", cols);

        vars.put("engine", this);
        vars.put("albumEngine", this);
        vars.put("ctx", context);
        // Context must be set before this call. Only the frame may be null.
        vars.put("window", context.getFrame());
        vars.put("context", context);
        vars.put("licenseManager", getLicenseManager());
        vars.put("excludeBacklinks", excludeBacklinks);
        vars.put("homepageAddress", homepageAddress);
        vars.put("homepageLinkText", homepageLinkText);
        if (context.getFrame() != null) {
            vars.put("explorer", context.getFrame().albumExplorer.explorer);
            vars.put("selectedObjects", context.getFrame().albumExplorer.explorer.listSelectedAlbumObjects());
        }
        vars.put("rootFolder", root);
        vars.put("album", album);
        vars.put("application", application);
        vars.put("programDirectory", cfg.progDir.getAbsoluteFile()); // The mileNix deployment folder
        vars.put("skinDirectory", skinDir); // The skin source folder
        vars.put("rootImageDirectory", rootImageDir); // a file
        vars.put("rootOutputDirectory", rootOutputDir); // a file
        vars.put("widgetJavaScript", getWidgetInjectionCode("index", ".", false));
        if (resDir != null) {
            vars.put("resDirectory", resDir);
        }
        if (srcResDir != null) {
            vars.put("skinResDirectory", srcResDir); // Original skin resources folder
        }
        vars.put("currentDate", df.format(new Date()));
        int tf = totalFiles;
        // Recounting is needed only when just updated folders are processed, since totalFiles then
        // covers only part of the album. On an IO error the stored count is kept.
        if (updatedDirsOnly && root != null && fullPreparation) {
            try {
                tf = MileNixUtilities.countCategories(root).getFileCount();
            } catch (IOException e) {
            }
        }
        vars.put("executedNormally", false);
        vars.put("totalAlbumImages", tf);
        // When writeUTF8 is set, textEncoding is ignored in the output.
        vars.put("textEncoding", writeUTF8 ? "UTF-8" : textEncoding);
        // Must run before generatorUrl is built, because it stores the localeObject read there.
        addInternationalTexts(vars);
        vars.put("generatorUrl", MileNixSite.getInstance().getGeneratorUrl((Locale) vars.get("localeObject")));
        if (root != null) {
            AlbumObjectProperties props = root.getProperties();
            String title = (String) props.get("title");
            if (title == null || title.length() == 0) {
                title = root.getName();
            }
            vars.put("albumTitle", title);
            vars.put("albumDescription", root.getComment());
            if (props.containsKey("tags")) {
                vars.put("albumTags", props.get("tags"));
            }
            if (!getLicenseManager().isLicenseValid()) {
                String promotion = (String) props.get("promotion");
                if (promotion != null) {
                    // A promotion the user cancelled is dropped from the saved folder properties,
                    // so a new one can be picked below.
                    Set<String> cancelledPromotions = (Set<String>) MileNix.getGlobal("cancelledPromotions");
                    if (cancelledPromotions != null && cancelledPromotions.contains(promotion)) {
                        props.remove("promotion");
                        props.save(true);
                        promotion = null;
                    }
                }
                if (promotion == null) {
                    // Only change promotions for free albums
                    promotion = MileNixSite.getPromotion();
                    // An empty promotion is not stored.
                    if (promotion.length() > 0) {
                        props.put("promotion", promotion);
                    }
                }
            } else {
                // Licensed albums lose any promotion, though this change is not saved here.
                props.remove("promotion");
            }
        }
        // Order matters: skin variables override built-ins, and user variables override both.
        vars.putAll(skinVariables); // overrides texts, etc
        vars.putAll(userVariables); // overrides everything
        if (!excludeBacklinks) {
            // Put after the overrides, so a user variable cannot suppress the credit text. Only
            // excludeBacklinks does.
            vars.put("creditText", getCreditText().toString());
        }

        // Runs last so a promotion always wins, even over a user-set excludeBacklinks.
        if (root != null && root.getProperties().containsKey("promotion")) { // Promoted albums carry no credit text
            vars.put("excludeBacklinks", true);
            vars.remove("creditText");
        }
    }

    /**
     * Sources are tried in a fixed order: JPEG comment, IPTC caption, EXIF user comment, then EXIF
     * Windows comment or image description. The first non-empty one wins. Returns "" rather than
     * null when nothing is found.
     */
    String readEmbeddedComment(AlbumObject ao) {
        String comment = null;
        if (jpegComment) {
            try {
                ImageInfo ii = getImageInfo(ao.getFile());
                String jpegComment = "";
                int ncomm = ii.getNumberOfComments();
                // Several JPEG comments are joined, e.g. "a" and "b" give "a, b".
                for (int i = 0; i < ncomm; i++) {
                    if (i > 0) {
                        jpegComment += ", ";
                    }
                    jpegComment += ii.getComment(i);
                }
                if (exists(jpegComment) && !isCopyright(jpegComment)) {
                    return jpegComment;
                }
            } catch (IOException e) {
            }
        }
        if (iptcCaption || exifImageDescription || exifUserComment) {
            Metadata metadata = ao.getMetadata().metadata;
            if (metadata != null) {
                if (iptcCaption && metadata.containsDirectoryOfType(IptcDirectory.class)) {
                    Directory directory = metadata.getFirstDirectoryOfType(IptcDirectory.class);
                    StringValue sv = directory.getStringValue(
                            IptcDirectory.TAG_CAPTION);
                    String iptcComment = null;
                    if (sv != null) {
                        // A caption without a declared charset is decoded with the album's text
                        // encoding.
                        iptcComment = sv.getCharset() != null ? sv.toString() : sv.toString(Charset.forName(getTextEncoding()));
                    }
                    if (exists(iptcComment) && !isCopyright(iptcComment)) {
                        return iptcComment;
                    }
                }

                // Extract EXIF meta data:
                if (exifUserComment && metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
                    ExifSubIFDDirectory exifDir = (ExifSubIFDDirectory) metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                    ExtendedExifDescriptor desc = new ExtendedExifDescriptor(exifDir);
                    comment = desc.getUserCommentDescription();
                    // Unlike the other sources, the user comment is not filtered for camera
                    // default texts.
                    if (exists(comment)) {
                        return comment;
                    }
                }
                if (exifImageDescription && metadata.containsDirectoryOfType(ExifIFD0Directory.class)) {
                    ExifIFD0Directory exifIDF0Dir = (ExifIFD0Directory) metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                    ExifIFD0Descriptor desc = new ExifIFD0Descriptor(exifIDF0Dir);
                    comment = desc.getWindowsCommentDescription();

                    if (!exists(comment)) {
                        // The image description is used only when the Windows comment is empty,
                        // and it is skipped if it is a camera default text.
                        String c = exifIDF0Dir.getString(ExifIFD0Directory.TAG_IMAGE_DESCRIPTION, textEncoding);
                        if (!isCopyright(c)) {
                            comment = c;
                        }
                    }
                    if (exists(comment)) {
                        return comment;
                    }
                }
            }
        }
        return ""; // no comment found
    }

    /**
     * The "language" skin variable picks the locale, except the value "milenix" or no value, which
     * means the default locale.
     */
    private void addInternationalTexts(Map vars) {
        try {
            Locale locale;
            if (skinVariables.containsKey("language") && !"milenix".equalsIgnoreCase((String) skinVariables.get("language"))) {
                locale = new Locale((String) skinVariables.get("language"), "");
            } else {
                locale = Locale.getDefault();
            }
            // Stored before the bundle lookup, so it is set even when no texts are found.
            vars.put("localeObject", locale);
            SmartResourceBundle texts = null;
            try {
                // Texts are looked up in a "texts" subfolder first, then in the skin folder
                // itself.
                texts = SmartResourceBundle.getBundle(new File(skinDir, "texts"), "texts", locale);
            } catch (MissingResourceException ex) {
                texts = SmartResourceBundle.getBundle(skinDir, "texts", locale);
            }
            for (Iterator it = texts.getKeys().iterator(); it.hasNext();) {
                String k = (String) it.next();
                // Each key is exposed as "text.<key>", e.g. key "next" becomes "text.next".
                vars.put("text." + k, texts.getString(k));
            }
            vars.put("texts", texts);
            vars.put("text", texts);
        } catch (MissingResourceException ex) {
            MileNix.logger.fine(ex.toString());
        }
    }

    /**
     * Only prefixes are compared, so a real comment that merely starts like a camera default is
     * also rejected. Null gives false.
     */
    private static boolean isCopyright(String s) {
        // Default texts written by cameras and imaging software, not real comments
        if (s != null && (s.startsWith("ACD Systems Digital Imaging")
                || s.startsWith("LEAD Technologies")
                || s.startsWith("AppleMark")
                || s.startsWith("Intel(R) JPEG Library")
                || s.startsWith("Created with The GIMP")
                || s.startsWith("ASCII")
                || s.startsWith("OLYMPUS DIGITAL CAMERA")
                || s.startsWith("KONICA MINOLTA")
                || s.startsWith("File written by Adobe Photoshop"))) {
            return true;
        }
        return false;
    }

    @Override
    public void registerVariables(File file, File outputDir) throws IOException, ScriptException {
        // Wraps the file in an album object so the object-based overload can do the work.
        AlbumObject ao = getFactory().createInstance(file);
        registerVariables(ao, outputDir, true);
    }

}
