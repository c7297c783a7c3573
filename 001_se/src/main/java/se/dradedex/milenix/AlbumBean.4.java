package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import javax.imageio.ImageReadParam;
import javax.imageio.metadata.IIOMetadata;

import marcoschmidt.ImageInfo;
import net.milenix.OutputFormat;
import net.milenix.Variant;
import net.milenix.avif.AVIFMetadata;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.filters.ColorProfileFilter;
import net.milenix.imaging.Imaging2;
import net.milenix.util.Profiler;
import net.milenix.views.ViewSupport;
import se.dradedex.io.CachedFile;
import se.dradedex.milenix.io.VirtualFile;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;
import se.dradedex.util.annotations.Unbound;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

    /**
     * Controls how thoroughly images are regenerated.
     *        <p><b>{@link #smart}</b>: regenerates files that have been externally modified or
     *        whose generation related settings have changed
     *        (compares file timestamps and the {@code imageSettingsHash} in the XMP-property).</p>
     *        <p><b>{@link #all}</b>: forcibly regenerates all images.</p>
     *        <p><b>{@link #changes}</b>: only regenerates files that have been externally modified,
     *        keeps existing thumbs and scaled images even if settings have changed.</p>
     */
    private enum MakeMode {
        /** The smart mode. Recreates the files only when needed. */
        smart,
        /** The force mode. Forces the recreation of all files. */
        all,
        /** The changes only mode. Never recreates files unless the item has been directly modified. */
        changes
    }
    private List<Variant> imageVariants = new ArrayList<>();
    /** The size of the thumbnails. */
    Dimension thumbDim = new Dimension(124, 124);
    /** The size of the folder thumbnails. */
    Dimension folderThumbDim = null;
    /** The maximum size of the scaled images. */
    Dimension imageDim = new Dimension(640, 480);
    /** The quality of the JPEG compression. */
    private int qualityPercent = 85;
    /** The scale of the scaled images. */
    private int imageScale = 1;
    /** The scale of the thumbnails. */
    private int thumbScale = 1;
    /** Generate thumbnails at 0.95 quality. */
    private boolean highThumbnailCompressionQuality = false;
    /** True if thumbnails should be generated. */
    private boolean makeThumbs = true;
    /** Use internal linking. */
    private boolean useInternalLinking = true;
    /** True if images were processed in last run. */
    private boolean imagesProcessed = false;
    /** The scaling algorithm to use. */
    private String scalingMethod = "ScaleSmooth";
    /** True if existing outputDir should be appended. */
    private boolean appendImages = false;

    /** Whether to keep metadata. */
    private boolean keepMetaData = false;
    private boolean keepXmpData = true;
    /** Flag indicating if we are copying the original images. */
    private boolean copyOriginals = true;
    /** Subdirectory for thumbnails. */
    private String thumbDirectory = "thumbs";
    /** Subdirectory for scaled images. */
    private String slideDirectory = "slides";

    /** Whether custom video settings are used. */
    private boolean useCustomVideoSettings = false;
    private LinkedList<JAFilterNode> filters = new LinkedList<>();
    private String textEncoding;
    boolean _useScaledImagesAsOriginals = false;

    boolean forceProcessing = false;
    /** Directory that holds the slides. */
    private File slidesDir;
    /** Directory that holds the thumbs. */
    private File thumbsDir;
    /** Root directory for images. */
    private File rootImageDir;
    /** The album root. */
    transient AlbumObject root;
    /** Root output directory. */
    File rootOutputDir;
    /** The skin properties for this album. */
    private SkinProperties skinProperties = new SkinProperties(skinDir);
    private String creator = "";
    private String rights = "";
    private String rightsURL = "";
    private boolean overrideExistingCopyright = false;
    private boolean forceVideoProcessing = false;

    ExecutorService threadPool = null;
    private boolean createHardLinks;
    private long lastMadeDate;
    private String imageSettingsHash;
    private String lastImageSettingsHash;
    private String videoSettingsHash;
    private String lastVideoSettingsHash;
    private String folderThumbSettingsHash;

    /**
     * Processes one album object: videos, copied originals, scaled images and thumbnails.
     *
     * @param ao the <tt>AlbumObject</tt> we want to process
     * @param outputDir the output directory
     * @param thumbsContents A <tt>Map</tt> with the contents of the 'thumbs' dir.
     * @param slidesContents A <tt>Map</tt> with the contents of the 'slides' dir.
     * @param eventObject The event object that is passed to the listeners.
     */
    public void processImage(AlbumObject ao, File outputDir, Set<String> outputNames, Map<String, CachedFile> thumbsContents, Map<String, CachedFile> slidesContents, AlbumBeanEvent eventObject) {
        try {
            final File thumbsDir = new File(outputDir, this.thumbDirectory);
            final Scope locals = ao.getVars();
            AlbumObject rep = ao.getRepresentingAlbumObject();
            if (rep == null) rep = ao;
            Dimension imageDim = getImageDim(locals);
            // Folders use their own thumb size only when folderThumbDim is set.
            final boolean isFolderThumb = ao.isFolder() && this.folderThumbDim != null;
            final Dimension thumbDim = isFolderThumb ? getFolderThumbDim(locals) : getThumbDim(locals);

            final ImageRenderer renderer = ao.getRenderer();
            renderer.deleteUnusedVariants(thumbsContents, slidesContents);

            Orientation orientation = ao.getOrientation();

            Includes includes = getIncludes(ao);
            VideoProcessor vp = getVideoProcessor();
            // Without custom settings the parameters are reset to null on every call.
            if (!this.useCustomVideoSettings) vp.setVideoParameters(null);
            boolean supportedVideo = vp.isFormatSupported(ao.getFile());
            // begin important file processing
            synchronized (this) {
                fireImageProcessingStarted(eventObject);
                // The event is fired before this return, so internally linked objects still report
                // a start.
                if (isLinkInternally(ao)) return; // the link target takes care of thumb and original file
                if (supportedVideo && !ao.isIncludeOriginal()) {
                    AlbumObjectProperties props = ao.getProperties();
                    this.root.getProperties().put("ffmpegVideo", true);
                    // Objects without a stored hash fall back to the last album-wide video hash.
                    String lastHash = props.get("videoSettingsHash", this.lastVideoSettingsHash);
                    boolean changed = !this.videoSettingsHash.equals(lastHash);
                    final CachedFile oldOutputVideoFile = new CachedFile(vp.getOldOutputVideoFile(ao.getFile(), outputDir));
                    CachedFile outputVideoFile = new CachedFile(vp.getOutputVideoFile(ao.getFile(), outputDir));
                    // An output left under the old video name is renamed to the current name so
                    // the earlier encode can be reused.
                    if (outputVideoFile.lastModified() == 0 && oldOutputVideoFile.lastModified() != 0) {
                        oldOutputVideoFile.renameTo(outputVideoFile);
                        outputVideoFile = oldOutputVideoFile;
                    }
                    // && binds tighter than ||, so make mode "all" re-encodes a video only
                    // together with forceVideoProcessing, while a changed settings hash or a dirty
                    // output re-encodes in any mode.
                    if (getMakeMode() == MakeMode.all && forceVideoProcessing || changed || MileNixUtilities.isDirty(outputVideoFile, ao.getFile())) {
                        vp.setProgressMonitor(new VideoProcessor.ProgressMonitor() {
                            private DecimalFormat twoDec = new DecimalFormat("0.##");

                            public void progress(VideoProcessor.ProgressInfo info) {
                                // Percentage from the clip position, e.g. 1500 of 6000 ms shows
                                // "25%". A zero duration makes the double division yield NaN or
                                // Infinity rather than throw.
                                eventObject.msg = ao.getName() + " (" + twoDec.format(((double) info.currentMillis / info.durationMillis) * 100.0) + "%" + (info.speed != null ? "  " + info.speed : "") + ')';
                                AlbumBean.this.fireVideoProcessingProgress(eventObject, ((float) info.currentMillis) / info.durationMillis);
                                if (eventObject.isAborted()) {
                                    vp.abortProcessing();
                                    // Aborting stops the encoder and unwinds through processImage,
                                    // where OperationAbortedException is rethrown rather than
                                    // reported as an error.
                                    throw new OperationAbortedException();
                                }
                            }
                        });
                        TimeCode tcStart = (TimeCode) props.get("videoClipStart");
                        TimeCode tcLength = (TimeCode) props.get("videoClipLength");
                        vp.processVideo(ao.getFile(), orientation, tcStart, tcLength, outputDir);
                        props.put("videoSettingsHash", vp.getVideoSettingsHash());
                        props.save(true);
                    }
                } else if (!(!ao.isFolder() && !outputDir.equals(ao.getFile().getParentFile())) || ao.getCategory() == Category.webPage) {
                    // Folders, files already in the output dir and web pages need no copying
                } else if (this.copyOriginals && includes.original || includes.closeup && !ao.isDisplayableImage() && !supportedVideo) {
                    // We may copy original due to original inclusion or unusable album object inclusion
                    if (!appendImages || ao.getFile().lastModified() > new File(ao.getCategory() == Category.video ? this.slidesDir : outputDir, ao.getFile().getName()).lastModified()) {
                        if (ao.getCategory() == Category.video)
                            this.createHardLinks = IO.copyFile(ao.getFile(), this.slidesDir, false, this.createHardLinks);
                        else this.createHardLinks = IO.copyFile(ao.getFile(), outputDir, false, this.createHardLinks);
                    }
                } else if (outputNames.contains(ao.getFile().getName())) {
                    File f = new File(outputDir, ao.getFile().getName());
                    // Deletion is done only when this directory check passes.
                    if (IO.isSubdirectoryOf(outputDir, root.getFile())) f.delete();
                }
            }

            File file = ao.getFile();
            File repFile = ao.getRepresentingImageFile();
            if (repFile != null) file = repFile;
            // Objects with neither a representing file nor a displayable image get no scaled image
            // or thumb.
            if (repFile == null && !rep.hasDisplayableImage()) return; // nothing to process here

            Targets targets = Targets.of(ao);
            File thumbFile = new CachedFile(thumbsDir, targets.thumb);
            File scaledFile = new CachedFile(this.slidesDir, targets.closeup);

            // Set up the intermediate image.
            BufferedImage original = null;
            ColorModel colorModel = null;
            Object metaData = null;
            // Tri-state cache for isImageSettingsChanged: null means not yet computed. It is
            // filled inside the scaled-image condition and reused by the thumbs condition, so the
            // XMP of the scaled file is read at most once.
            Boolean changed = null;

            FilterList stack = (FilterList) ao.getProperties().get("filterList");
            FilterPipeline filterPipeline = new FilterPipeline(stack);

            // Scaled image processing
            if (getMakeMode() == MakeMode.all || this.makeThumbs && renderer.isThumbsDirty(thumbFile, thumbsContents) || (includes.closeup || repFile != null) && (!isFolderThumb && renderer.isCloseupsDirty(scaledFile, slidesContents) || (changed = isImageSettingsChanged(scaledFile, changed)))) {
                this.imagesProcessed = true;
                int subsampling = 1;
                boolean isPhotoSphere = PhotoSphere.isPhotoSphere(ao);
                if (!isPhotoSphere) {
                    Dimension maxImageDim = getScaledDim(renderer.getMaxCloseupDimension(imageDim), imageScale);
                    Dimension maxThumbDim = getScaledDim(renderer.getMaxThumbDimension(thumbDim), this.thumbScale);
                    // Each axis is maxed separately: a 640x480 closeup with a 124x800 thumb gives
                    // 640x800 bounds, so subsampling never drops below either target.
                    Dimension maxBounds = new Dimension(java.lang.Integer.max(maxImageDim.width, maxThumbDim.width), java.lang.Integer.max(maxImageDim.height, maxThumbDim.height));
                    if (!this.scalingMethod.equals("ScaleSmooth")) {
                        subsampling = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), maxBounds);
                    } else if (System.getProperty("maxSubsampling") != null) {
                        int maxSubsampling = java.lang.Integer.parseInt(System.getProperty("maxSubsampling"));
                        int ss = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), maxBounds, 0);
                        // With ScaleSmooth, subsampling happens only when the maxSubsampling
                        // system property is set and is capped by it, e.g. a computed 4 with a cap
                        // of 2 gives 2. A non-numeric value throws and is reported as an error for
                        // this object.
                        subsampling = Math.min(maxSubsampling, ss);
                    }
                }
                // A reused scaled file keeps colorModel null, so no profile conversion is applied
                // to it.
                if (_useScaledImagesAsOriginals && scaledFile.exists()) {
                    original = FileFilters.loadImage(scaledFile);
                } else {
                    original = FileFilters.loadImage(file, subsampling, ao.getImageInfo().isRaw() ? (ImageReadParam) ao.getProperties().get("imageReadParam", getRawParam()) : null,
                            FileFilters.ReaderFlag.DONT_APPLY_COLOR_PROFILE);

                    // The image is read without applying its profile; a model is kept only for
                    // non-sRGB sources so ColorProfileFilter converts it later.
                    colorModel = original.getColorModel();
                    // skip the whole ColorProfileFilter thing if it is sRGB anyway:
                    if (colorModel.getColorSpace().isCS_sRGB())
                        colorModel = null;
                }
                // A shut-down thread pool signals an aborted run; this needs threadPool to be
                // non-null.
                if (this.threadPool.isShutdown()) return; // processing aborted

                original = RotationSupport.adjustOrientation(original, orientation);

                boolean writeXmpToFile = this.keepXmpData && ao.getXmpManager() != null;
                if (writeXmpToFile) {
                    XmpManager mgr = ao.getXmpManager();
                    // The hash stored in the scaled file's XMP is what isImageSettingsChanged
                    // reads on the next smart run.
                    mgr.setMileNixProperty("imageSettingsHash", this.imageSettingsHash);
                    mgr.deleteMileNixProperty("from");
                    injectCopyrightProperty(mgr.getCreator(), this.creator, mgr::setCreator);
                    injectCopyrightProperty(mgr.getRights(), this.rights, mgr::setRights);
                    injectCopyrightProperty(mgr.getRightsURL(), this.rightsURL, mgr::setRightsURL);
                }
                if (includes.closeup || ao.getCategory() == Category.video && repFile != null) { // repFile means it's linked to a 'linkImage':
                    String ext = IO.extensionOf(file).toLowerCase();
                    boolean isJPEG = "jpeg".equals(ext) || "jpg".equals(ext);
                    // A JPEG that needs no scaling, filtering, variants or rotation is copied byte
                    // for byte instead of re-encoded.
                    if (!isJPEG || this.forceProcessing || original.getWidth() > imageDim.width || original.getHeight() > imageDim.height || stack != null && stack.getPosition() != 0 || !this.filters.isEmpty() || !imageVariants.isEmpty() && skinProperties.isSupportsVariants() || orientation != Orientation.normal) { // It's a non-JPEG or a milenix modified image
                        BufferedImage bi = processFilters(filterPipeline, original, ao, locals, 1);
                        if (isPhotoSphere) {
                            bi = PhotoSphere.scaleToPowerOfTwo(bi, this);
                            PhotoSphere.addAutoCalculatedFields(ao, bi);
                            // Photospheres bypass processCloseups, so their colour conversion
                            // happens here.
                            if (colorModel != null) bi = new ColorProfileFilter().filter(colorModel, bi, null);
                            bi = processFilters(filterPipeline, bi, ao, locals, 2);
                        } else {
                            if (!ao.isFolder())
                                bi = renderer.processCloseups(bi, colorModel, filterPipeline, this.slidesDir);
                        }
                        if (this.threadPool.isShutdown()) return;
                        Dimension realImageDim = getScaledDim(imageDim, this.imageScale);
                        realImageDim = renderer.getMaxCloseupDimension(realImageDim);
                        Dimension realThumbDim = getScaledDim(thumbDim, this.thumbScale);
                        realThumbDim = renderer.getMaxThumbDimension(realThumbDim);
                        // Use the intermediate image for thumbs if the closeup is at least as large as the thumb:
                        if (realImageDim.width >= realThumbDim.width && realImageDim.height >= realThumbDim.height) {
                            // No need to keep original:
                            original.flush();
                            // If the closeup is at least as large as the thumb in both dimensions,
                            // e.g. a 1280x960 closeup and a 248x248 thumb, the already processed
                            // intermediate feeds the thumb instead of the full original.
                            original = renderer.getAndResetIntermediateImage();
                            // The kept intermediate must not be colour-converted again, so the
                            // model is dropped.
                            colorModel = null; // colorModel is null whenever intermediate is kept
                        }
                        if (this.keepMetaData) {
                            try {
                                // metaData stays null for formats that cannot supply metadata.
                                metaData = FileFilters.getMetaData(file);
                            } catch (UnsupportedOperationException e) {
                                // getting metadata not supported for this file
                            }
                        }

                        // Nothing is written when the scaled target is the source file itself or
                        // the object is a folder.
                        if (!scaledFile.equals(file) && !ao.isFolder()) {
                            if (!scaledFile.getParentFile().exists()) Files.createDirectory(scaledFile.getParentFile().toPath());
                            if (writeXmpToFile && FileFilters.isJPEGImage(scaledFile)) {
                                // The image is encoded to bytes first so the XMP manager can write
                                // them together with the XMP packet.
                                byte[] bytes = FileFilters.saveImage(bi, new VirtualFile(scaledFile), IO.extensionOf(scaledFile), this, (IIOMetadata) metaData);
                                ao.getXmpManager().save(bytes, scaledFile);
                            } else {
                                // AVIF carries XMP and EXIF inside AVIFMetadata, which replaces
                                // metaData for this save and later ones.
                                if (FileFilters.isAVIFImage(scaledFile)) {
                                    AVIFMetadata avifMeta = new AVIFMetadata();
                                    if (writeXmpToFile) avifMeta.setXmp(ao.getXmpManager().serialize());
                                    if (metaData != null) {
                                        avifMeta.setEXIF(AVIFMetadata.getEXIFBytes((IIOMetadata) metaData));
                                    }
                                    metaData = avifMeta;
                                }
                                FileFilters.saveImage(bi, scaledFile, IO.extensionOf(scaledFile), this, (IIOMetadata) metaData);
                            }
                            bi.flush();
                            // The pixels were already rotated by adjustOrientation, so any copied
                            // EXIF orientation tag is reset to 1 to stop viewers from rotating the
                            // image a second time. This only matters when metadata was copied.
                            if (metaData != null && orientation != Orientation.normal) try {
                                RotationSupport.setOrientation(1, scaledFile);
                            } catch (IOException ioe) {
                                // resetting the orientation tag is best effort
                            }
                        }
                    } else {
                        // Unmodified JPEGs are copied unchanged.
                        IO.copyFile(file, scaledFile);
                    }
                }
            }

            boolean folderThumbChanged = false;
            if (isFolderThumb) {
                AlbumObjectProperties props = propertiesOf(ao);
                // A folder without a stored hash compares unequal and so is rebuilt.
                folderThumbChanged = !this.folderThumbSettingsHash.equals(props.get("folderThumbSettingsHash"));
            }

            // Thumbs processing
            if (this.makeThumbs && !thumbFile.equals(file) && (getMakeMode() == MakeMode.all || renderer.isThumbsDirty(thumbFile, thumbsContents) || isImageSettingsChanged(scaledFile, changed) || folderThumbChanged)) {
                // The closeup step was skipped, so the source is loaded again. Orientation is
                // applied here only for the source file, not for a reused scaled file.
                if (original == null) {
                    int subsampling = 1;
                    if (!this.scalingMethod.equals("ScaleSmooth")) {
                        Dimension maxThumbDim = getScaledDim(renderer.getMaxThumbDimension(thumbDim), this.thumbScale);
                        subsampling = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), maxThumbDim);
                    }
                    if (this._useScaledImagesAsOriginals && scaledFile.exists()) {
                        original = FileFilters.loadImage(scaledFile);
                    } else {
                        original = FileFilters.loadImage(file, subsampling, (ImageReadParam) ao.getProperties().get("imageReadParam"));
                        original = RotationSupport.adjustOrientation(original, orientation);
                    }
                }
                File attachedImage = ao.getAttachments().get(Attachments.Type.IMAGE);
                // An attached image, when present, replaces the source for image thumbs.
                if (ao.getCategory() == Category.image && attachedImage != null && attachedImage.exists()) original = FileFilters.fastLoadImage(attachedImage, imageDim);
                BufferedImage bi = renderer.processThumbs(original, colorModel, repFile, filterPipeline, thumbsDir);
                OutputFormat format = OutputFormat.ofExtension(IO.extensionOf(thumbFile));
                int qualityPercent = format.getQualityPercent(this);
                // Quality is 0.95 or the format percentage over 100, e.g. 85 gives 0.85.
                FileFilters.saveImage(bi, thumbFile, format, this, (IIOMetadata) metaData, this.highThumbnailCompressionQuality ? 0.95f : (float) qualityPercent / 100f);

                if (metaData != null && orientation != Orientation.normal) try {
                    RotationSupport.setOrientation(1, thumbFile);
                } catch (IOException ioe) {
                    // resetting the orientation tag is best effort
                }
                if (isFolderThumb) {
                    AlbumObjectProperties props = propertiesOf(ao);
                    // The stored hash and representing path let the next run detect a changed
                    // folder thumb.
                    props.put("folderThumbSettingsHash", this.folderThumbSettingsHash);
                    props.put("lastRepresentingObject", rep.getPathFromRoot());
                    try {
                        ViewSupport vs = new ViewSupport(ao);
                        Map<String, Object> vprops = vs.getProperties();
                        vprops.put("lastRepresentingObject", rep.getPathFromRoot());
                        vs.saveProperties();
                    } catch (IllegalArgumentException ex) {
                        // no view properties for this folder
                    }
                    props.save(true);
                }
            }
        } catch (OperationAbortedException ex) {
            throw ex;
        } catch (IOException | XMPException | RuntimeException ex) {
            // Runtime errors are always printed; checked ones only at FINE level. All are reported
            // and the next object is still processed.
            if (ex instanceof RuntimeException) {
                System.out.println("Error processing " + ao + ":");
                ex.printStackTrace(System.err);
            }
            if (MileNix.logger.isLoggable(Level.FINE)) ex.printStackTrace(System.err);
            fireErrorOccured(ex, ao);
        }
    }

    /**
     * Writes the default only when it is non-empty and either overriding is on or no value exists,
     * e.g. existing "A", default "B" and no override keeps "A".
     */
    private void injectCopyrightProperty(String existing, String def, XMPConsumer<String> consumer) throws XMPException {
        if (def.length() > 0 && (this.overrideExistingCopyright || existing == null || existing.length() == 0)) {
            consumer.accept(def);
        }
    }

    /**
     * Decides whether the scaled file was made with other settings. "changes" never reports a
     * change and "all" always does. In smart mode a cached result wins. A scaled file older than
     * the last make compares the album-wide hashes. Otherwise the hash stored in the file's XMP is
     * used, falling back to lastImageSettingsHash when it is absent or unreadable.
     */
    private boolean isImageSettingsChanged(File scaledFile, Boolean lastResult) {
        switch (getMakeMode()) {
            case changes:
                return false;
            case all:
                return true;
        }

        if (lastResult != null) return lastResult;
        // A file older than the last make cannot carry a newer hash, so the album-wide hashes
        // decide.
        if (scaledFile.lastModified() < this.lastMadeDate) return !this.imageSettingsHash.equals(this.lastImageSettingsHash);
        String currentSettingsHash = this.lastImageSettingsHash;
        try {
            String xml = Imaging2.getXmpXml(scaledFile);
            XMPMeta meta = XMPMetaFactory.parseFromString(xml);
            String ns = "http://ns.milenix.net/1.0/";
            String current = meta.getPropertyString(ns, "milenix:imageSettingsHash");
            if (current != null) currentSettingsHash = current;
        } catch (RuntimeException | XMPException | IOException ex) {
            MileNix.logger.log(Level.FINE, "For file: {0}: {1}", new Object[] { scaledFile, ex.toString() }); // log an eventual corrupt image error, but don't do anything about it
        }
        return !this.imageSettingsHash.equals(currentSettingsHash);
    }

    /**
     * Throws IOException when the format is not recognized; the stream is closed in every case.
     */
    ImageInfo getImageInfo(File file) throws IOException {
        ImageInfo ii = new ImageInfo();
        try (FileInputStream fis = new FileInputStream(file)) {
            ii.setCollectComments(true);
            ii.setInput(fis);
            ii.setEncoding(this.textEncoding);
            if (!ii.check()) throw new IOException(Msg.get("engine.unsupportedFileFormatError") + file.getName());
            return ii;
        }
    }

    /**
     * Videos point into the slides directory below the translated parent, or below the link
     * target's parent for internal links, unless originals are included but not copied.
     */
    private Path getOriginalPath(AlbumObject ao) throws IOException {
        VideoProcessor vp = getVideoProcessor();
        // Prompting is re-enabled on every call.
        vp.setAllowPrompting(true); // make sure it is set
        if (vp.isFormatSupported(IO.extensionOf(ao.getFile()))) {
            if (this.copyOriginals || !includeOriginal(ao)) {
                Path base = isLinkInternally(ao) ? ((LinkAlbumObject) ao).getTarget().getPath().getParent() : ao.getParent().getPath();
                return translate(base).resolve(this.slideDirectory).resolve(ao.getWebName());
            }
            // Originals aren't copied, so link directly to the video in the input dir
            return ao.getFile().toPath();
        }

        if (ao.getCategory() == Category.webPage) return translate(ao.getPath()).resolveSibling(IO.baseName(ao.getFile()) + getPageExtension());

        if (this.copyOriginals) return isLinkInternally(ao) ? translate(((LinkAlbumObject) ao).getTarget().getPath()) : translate(ao.getPath());

        return ao.getFile().toPath();
    }

    /**
     * Falls back to meta.properties, drops entries with empty values and returns an empty map when
     * no file exists.
     */
    static Map getFolderProperties(File dir) throws IOException {
        try (Profiler.Sample p = Profiler.profile()) {
            File mapFile = ControlFiles.meta(dir);
            if (!mapFile.exists()) {
                mapFile = new File(dir, "meta.properties");
            }

            if (mapFile.exists()) {
                Map props = IO.readMapFile(mapFile);
                for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    if (((String) e.getValue()).isEmpty()) it.remove();
                }
                return props;
            }
            return new HashMap<>();
        }
    }

    /**
     * Maps an input path to the output tree, e.g. /in/a/b.jpg with /in as image root and /out as
     * output root gives /out/a/b.jpg.
     */
    Path translate(Path path) {
        return this.rootOutputDir.toPath().resolve(rootImageDir.toPath().relativize(path));
    }

    @Unbound
    Includes getIncludes(AlbumObject ao) {
        return new Includes(ao, this);
    }

    boolean isLinkInternally(AlbumObject ao) {
        // The casts are reached only after isInternalLink is true; a missing or excluded target
        // disables internal linking.
        return this.useInternalLinking && ao.isInternalLink() && getSkinProperties().isSupportsInternalLinking()
               && ((LinkAlbumObject) ao).getTarget() != null && !((AlbumObjectImpl) ((LinkAlbumObject) ao).getTarget()).isEffectivelyExcluded();
    }

    File addImageLinks(AlbumObject ao, File outputDir, File fromDir) throws IOException {
        return addImageLinks(ao, outputDir, fromDir, ao.getVars());
    }

}
