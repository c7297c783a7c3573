/*
 * Decodes AVIF files or byte arrays into BufferedImages with their EXIF and XMP, and encodes
 * BufferedImages back to AVIF bytes, by driving libavif through Foreign Function & Memory
 * bindings. Every native entry point first calls ensureInitiated, which loads the native library
 * once and remembers either success or the load error. Both read overloads build a native avifIO
 * inside a confined Arena and hand it to readFromDecoderIO. That method parses the header and
 * either fills an ImageInfo and stops, or converts YUV into an 8-bit BGR/ABGR buffer that is
 * copied straight into the BufferedImage's byte array. write converts the image to a matching
 * BGR/ABGR type, copies it row by row into a native RGB buffer, converts it to YUV420 and encodes
 * it, with native image and encoder creation and destruction held under the class lock.
 */
package net.milenix.avif;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.metadata.IIOMetadata;

import net.milenix.avif.nativeapi.LibAvif;
import net.milenix.avif.nativeapi.avifDecoder;
import net.milenix.avif.nativeapi.avifEncoder;
import net.milenix.avif.nativeapi.avifImage;
import net.milenix.avif.nativeapi.avifImageMirror;
import net.milenix.avif.nativeapi.avifImageRotation;
import net.milenix.avif.nativeapi.avifRGBImage;
import net.milenix.avif.nativeapi.avifRWData;
import net.milenix.util.Profiler;

/**
 * High-level public API for AVIF image operations.
 *
 * <p>
 * This class provides the main entry points for reading and writing AVIF
 * images through the native libavif library, accessed with the Foreign
 * Function &amp; Memory API. The native library is loaded lazily when first
 * needed.
 * </p>
 *
 * <p>
 * Reading and writing are wrapped in {@link Profiler.Sample} blocks for simple
 * performance profiling. A single shared {@link java.util.logging.Logger} with
 * a {@link StdoutHandler} is used for logging.
 * </p>
 */
public class Avif {

    /**
     * Shared logger for the entire Avif library (decoder, encoder and low-level support classes).
     * Output goes to stdout.
     */
    public static final Logger LOGGER = Logger.getLogger("imageio-avif");

    /**
     * Double-checked flags for ensureInitiated, volatile so that a thread skipping the lock still
     * sees what another thread stored; once initError is set, loading is never retried and every
     * later call throws.
     */
    private static volatile boolean initiated = false;
    private static volatile Throwable initError = null;

    static {
        // Attached once when the class loads, so every class logging through LOGGER shares this
        // one handler.
        LOGGER.addHandler(new StdoutHandler());
    }

    /**
     * Picks the metadata to embed: an AVIFMetadata passes through unchanged, null means nothing is
     * written, and any other metadata object is reduced to the EXIF bytes that
     * AVIFMetadata.getEXIFBytes extracts, so its XMP is not carried over.
     */
    private static AVIFMetadata getMetadata(IIOImage iioImage) {
        var meta = iioImage.getMetadata();
        if (meta instanceof AVIFMetadata) {
            return (AVIFMetadata) meta;
        }
        if (meta == null) {
            return null; // Write none.
        }
        // Another standard one, read whatever EXIF and write it to the AVIF
        var avifMeta = new AVIFMetadata();
        avifMeta.setEXIF(AVIFMetadata.getEXIFBytes(meta));
        return avifMeta;
    }

    /**
     * Only static methods are offered, so no instances are made.
     */
    private Avif() {}

    /**
     * Ensures the native library has been loaded and validated. Safe to call from
     * multiple threads (idempotent).
     *
     * @throws RuntimeException if the native library cannot be loaded
     */
    static void ensureInitiated() {
        // The first check, made without the lock, avoids synchronizing on every call once loading
        // has finished; the second check inside the lock stops two threads from both attempting
        // the load.
        if (!initiated && initError == null) {
            synchronized (Avif.class) {
                if (!initiated && initError == null) {
                    try {
                        // Force loading of the native library
                        LibAvif.avifVersion();
                        initiated = true;
                    } catch (Throwable ex) {
                        // Any Throwable, including linkage errors from a missing library, is
                        // stored rather than rethrown, so the failure is printed once on stderr
                        // and later calls fail fast.
                        initError = ex;
                        System.err.println("Error loading native AVIF library: " + ex.toString());
                    }
                }
            }
        }
        // Reached both after a fresh failure and on every call after an earlier one; the caller
        // gets a generic RuntimeException while the real cause stays available from getInitError.
        if (!initiated) {
            throw new RuntimeException("AVIF library not initiated");
        }
    }

    /**
     * Returns the Throwable from loading the native library, or null if
     * loading succeeded
     */
    public static Throwable getInitError() {
        return initError;
    }

    /**
     * Turns the load outcome into a boolean instead of an exception, and triggers the one-time
     * load if it has not been tried yet.
     */
    static boolean isInitiatedOk() {
        try {
            ensureInitiated();
            return initiated;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns the version string of the underlying libavif library
     *
     * @return libavif version
     */
    public static String getVersion() {
        ensureInitiated();
        // The returned pointer is read as a NUL-terminated UTF-8 C string.
        return Support.getStringFromNative(LibAvif.avifVersion());
    }

    /**
     * Reads an AVIF image from a file.
     *
     * If ii is not null, read/return important information in it. No image will be returned in this mode.
     *
     * @throws IOException If the file does not exist or decoding fails.
     *
     */
    public static IIOImage read(File file, ImageInfo ii, AVIFImageReadParam param) throws IOException {

        try (Profiler.Sample ps = Profiler.profile()) {
            ensureInitiated();
            // Existence is checked in Java first, so a missing file gives an IOException naming
            // the absolute path instead of a native reader failure.
            if (!file.exists())
                throw new IOException("File not found: " + file.getAbsolutePath());

            // The confined arena owns the native path string and the RGB struct used while
            // decoding and is closed once readFromDecoderIO returns; the returned image holds only
            // Java arrays, because the pixels and metadata are copied out beforehand.
            try (Arena arena = Arena.ofConfined()) {
                MemorySegment io = LibAvif.avifIOCreateFileReader(Support.stringToNative(file.getAbsolutePath(),arena));
                if (io.equals(MemorySegment.NULL))
                    throw new DecodeException("Failed to create file reader");
                return readFromDecoderIO(io, arena, ii, param);
               
            }
        }            
    }

    /**
     * Reads an AVIF image from a byte array.
     *
     * If ii is not null, read/return important information in it. No image will be returned in this mode.
     *
     * @throws IOException If an error occurs during reading.
     */
    public static IIOImage read(byte[] bytes, ImageInfo ii, AVIFImageReadParam param) throws IOException {
        try (Profiler.Sample ps = Profiler.profile()) {
            ensureInitiated();
            try (Arena arena = Arena.ofConfined()) {
                // The bytes are copied into arena memory, which stays in place until the arena
                // closes after decoding, and the native reader reads from there.
                MemorySegment mem = arena.allocate(bytes.length);
                mem.copyFrom(MemorySegment.ofArray(bytes));
                MemorySegment io = LibAvif.avifIOCreateMemoryReader(mem, bytes.length);
                if (io.equals(MemorySegment.NULL))
                    throw new DecodeException("Failed to create memory reader");
                return readFromDecoderIO(io, arena, ii, param);
            }
        }
    }

    /**
     * Workhorse that creates a decoder and decodes from an already
     * configured avifIO.
     *
     * @throws IOException On any error.
     */
    private static IIOImage readFromDecoderIO(MemorySegment io, Arena arena, ImageInfo ii, AVIFImageReadParam param)
            throws IOException {
        int res;
        // A null param falls back to the default settings, so callers may pass null.
        if (param == null)
            param = new AVIFImageReadParam();

        MemorySegment decoder = null;
        try {
            decoder = LibAvif.avifDecoderCreate();
            if (decoder.equals(MemorySegment.NULL))
                throw new DecodeException("avifDecoderCreate failed");
            // The preferred codec's ordinal is written as the native codec choice, which depends
            // on CodecChoice keeping native value order; the value read back is recorded in param
            // as the codec actually set.
            avifDecoder.codecChoice(decoder, param.getPreferredCodec().ordinal());
            int codecChoice = avifDecoder.codecChoice(decoder);
            param.setChosenCodec(CodecChoice.values()[codecChoice]);
            LibAvif.avifDecoderSetIO(decoder, io);

            // Zero tells the decoder to keep EXIF and XMP, so they can be copied into AVIFMetadata
            // below.
            avifDecoder.ignoreExif(decoder, 0);
            avifDecoder.ignoreXMP(decoder, 0);

            // Parsing fills the header fields (size, depth, irot/imir, metadata)
            // without decoding pixels, which is all the ImageInfo mode needs.
            res = LibAvif.avifDecoderParse(decoder);
            if (res != LibAvif.AVIF_RESULT_OK())
                throw new DecodeException("Failed to parse AVIF image: result=" + Support.getResultString(res));
            // Get image info
            MemorySegment image = avifDecoder.image(decoder);

            int width = avifImage.width(image);
            int height = avifImage.height(image);

            MemorySegment imageRotation = avifImage.irot(image);
            byte angle = avifImageRotation.angle(imageRotation);
            MemorySegment imageMirror = avifImage.imir(image);
            byte mirrorAxis = avifImageMirror.axis(imageMirror);

            AVIFMetadata meta = new AVIFMetadata();
            MemorySegment exifSeg = avifImage.exif(image);

            // The data pointer comes back as a zero-length segment, so it is reinterpreted to the
            // stored size before copying; EXIF is kept only when that size is above zero.
            var realEXIF = avifRWData.data(exifSeg).reinterpret(avifRWData.size(exifSeg));
            if (realEXIF != MemorySegment.NULL && realEXIF.byteSize() > 0)
                meta.setEXIF(realEXIF.toArray(ValueLayout.JAVA_BYTE));
            MemorySegment xmpSeg = avifImage.xmp(image);
            var realXmp = avifRWData.data(xmpSeg).reinterpret(avifRWData.size(xmpSeg));
            if (realXmp != MemorySegment.NULL && realXmp.byteSize() > 0)
                meta.setXmp(realXmp.toArray(ValueLayout.JAVA_BYTE));
            // Info mode: the header facts go back through ii, no pixels are decoded and null is
            // returned, while the finally block still destroys the decoder.
            if (ii != null) {
                ii.width = width;
                ii.height = height;
                ii.depth = avifImage.depth(image);
                ii.angle = angle;
                ii.mirrorAxis = mirrorAxis;
                ii.meta = meta;
                return null;
            }

            // This is just for logging.
            MemorySegment codecName = LibAvif.avifCodecName(codecChoice, LibAvif.AVIF_CODEC_FLAG_CAN_DECODE());
            LOGGER.log(Level.CONFIG, () -> "AVIF decoder used: " + Support.getStringFromNative(codecName));

            // Move to first frame (single still image)
            res = LibAvif.avifDecoderNextImage(decoder);
            if (res != LibAvif.AVIF_RESULT_OK())
                throw new DecodeException("No image found in AVIF stream");
            // Alpha is detected by a non-NULL alpha plane pointer, filled by decoding the image, and
            // that choice decides between the 4-byte ABGR and 3-byte BGR layouts used below.
            boolean hasAlpha = !avifImage.alphaPlane(image).equals(MemorySegment.NULL);

            // Allocate an 8-bit RGB buffer laid out like the target BufferedImage
            MemorySegment rgb = avifRGBImage.allocate(arena);
            // Defaults come from the decoded image, then depth is forced to 8 and float output is
            // turned off, so each channel takes exactly one byte to match the byte-backed
            // BufferedImage types.
            LibAvif.avifRGBImageSetDefaults(rgb, image);
            avifRGBImage.depth(rgb, 8);
            avifRGBImage.isFloat(rgb, 0);
            // The ABGR and BGR byte orders match TYPE_4BYTE_ABGR and TYPE_3BYTE_BGR, so the buffer
            // can be copied with no per-pixel rearranging.
            avifRGBImage.format(rgb,
                    hasAlpha ? LibAvif.AVIF_RGB_FORMAT_ABGR() : LibAvif.AVIF_RGB_FORMAT_BGR());

            // This pixel memory lies outside the arena, so it is freed explicitly on both the
            // conversion-failure path and the success path.
            LibAvif.avifRGBImageAllocatePixels(rgb);

            res = LibAvif.avifImageYUVToRGB(image, rgb);
            if (res != LibAvif.AVIF_RESULT_OK()) {
                LibAvif.avifRGBImageFreePixels(rgb);
                throw new DecodeException("YUV -> RGB conversion failed: " + Support.getResultString(res));
            }

            // Create BufferedImage with the same byte order as the RGB buffer (ABGR or BGR)
            BufferedImage bufferedImage = new BufferedImage(width, height,
                    hasAlpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);

            // The raster's backing array is written directly, which avoids per-pixel setRGB calls.
            byte[] destPixels = ((DataBufferByte) bufferedImage.getRaster().getDataBuffer()).getData();
            // Copy pixel data from RGB MemorySegment directly into BufferedImage byte array
            MemorySegment srcPixels = avifRGBImage.pixels(rgb);
            // Copying the smaller of the native size and the Java array length keeps the write
            // inside the Java array; for a 100x50 image without alpha that array holds 100*50*3 =
            // 15000 bytes.
            MemorySegment.copy(srcPixels, 0, MemorySegment.ofArray(destPixels), 0,
                    Math.min(srcPixels.byteSize(), destPixels.length));

            LibAvif.avifRGBImageFreePixels(rgb);

            // The source region is applied after the full decode as a subimage, so the cropped
            // image shares the decoded pixel array.
            var finalImg = (param.getSourceRegion() != null) ? cropImage(bufferedImage, param.getSourceRegion())
                    : bufferedImage;
            return new IIOImage(finalImg, null, meta);
        } // try

        finally {
            // Runs on every exit path, including the info-mode return and thrown DecodeExceptions.
            if (decoder != null && !decoder.equals(MemorySegment.NULL))
                LibAvif.avifDecoderDestroy(decoder);
        }
    }

    /**
     * Creates a simple 640x480 avifImage (8-bit RGB converted to YUV420) for quick
     * verification.
     */
    public static MemorySegment createTestImage(Arena arena) throws IOException {

        // The returned native image is not destroyed here, so the caller owns it.
        int width = 640;
        int height = 480;

        MemorySegment avifImg = LibAvif.avifImageCreate(width, height, 8,
                LibAvif.AVIF_PIXEL_FORMAT_YUV420());
        if (avifImg.equals(MemorySegment.NULL))
            throw new IOException("avifImageCreate failed");

        int res = LibAvif.avifImageAllocatePlanes(avifImg, LibAvif.AVIF_PLANES_YUV());

        if (res != LibAvif.AVIF_RESULT_OK()) {
            LibAvif.avifImageDestroy(avifImg);
            throw new IOException("Plane allocation failed");
        }

        // Create simple RGB image in Java (gray with a red diagonal)
        MemorySegment rgb = avifRGBImage.allocate(arena);

        LibAvif.avifRGBImageSetDefaults(rgb, avifImg);
        avifRGBImage.format(rgb, LibAvif.AVIF_RGB_FORMAT_RGB());
        avifRGBImage.depth(rgb, 8);

        LibAvif.avifRGBImageAllocatePixels(rgb);

        byte gray = (byte) 128;
        MemorySegment pixels = avifRGBImage.pixels(rgb);

        // Fills all 640*480*3 = 921600 bytes with mid gray, treating the buffer as packed RGB
        // rows.
        for (int i = 0; i < width * height * 3; i++)
            pixels.setAtIndex(ValueLayout.JAVA_BYTE, i, gray);
        for (int x = 0; x < width; x++) {
            // Maps column x to a row on the diagonal; for x = 320 that is y = 320*480/640 = 240,
            // and only the first (red) byte of that pixel is set to 255.
            int y = x * height / width;
            pixels.setAtIndex(ValueLayout.JAVA_BYTE, (y * width + x) * 3, (byte) 255);
        }

        // Converts the RGB data into the YUV planes allocated above.
        res = LibAvif.avifImageRGBToYUV(avifImg, rgb);
        LibAvif.avifRGBImageFreePixels(rgb);
        if (res != LibAvif.AVIF_RESULT_OK()) {
            LibAvif.avifImageDestroy(avifImg);
            throw new IOException("RGB->YUV conversion failed");
        }

        return avifImg;
    }

    /**
     * Writes an IIOImage to an in-memory AVIF byte array.
     *
     * The RGB to YUV conversion ({@code avifImageRGBToYUV}) and the single-image
     * encoding ({@code avifEncoderAddImage}) are done by libavif. The Java side
     * only copies the BufferedImage pixels into the native RGB buffer.
     *
     * Images already in 8-bit interleaved BGR (TYPE_3BYTE_BGR) or ABGR
     * (TYPE_4BYTE_ABGR) format are used as they are; others are converted first.
     */
    public static byte[] write(IIOImage iioImage, AVIFImageWriteParam param) throws IOException {
        ensureInitiated();
        try (Profiler.Sample ps = Profiler.profile();
             Arena arena = Arena.ofConfined()) {
            // The rendered image is cast to BufferedImage, so any other RenderedImage fails here
            // with a ClassCastException.
            BufferedImage bi = (BufferedImage) iioImage.getRenderedImage();
            AVIFMetadata meta = getMetadata(iioImage);

            int width = bi.getWidth();
            int height = bi.getHeight();

            // After this the raster is backed by bytes in BGR or ABGR order, which the row copy
            // below depends on.
            bi = ensureCompatibleType(bi);

            boolean hasAlpha = bi.getColorModel().hasAlpha();

            // All three handles start as NULL, so the cleanup code can tell which ones were
            // created.
            MemorySegment image = MemorySegment.NULL, encoder = MemorySegment.NULL, rgb = MemorySegment.NULL;
            try {
                // Native image and encoder creation run under the class lock, and so does their
                // destruction in the outer finally block; RGB-to-YUV conversion and encoding run
                // outside the lock.
                synchronized (Avif.class) {
                    // Create AVIF image in YUV420
                    image = LibAvif.avifImageCreate(width, height, 8, LibAvif.AVIF_PIXEL_FORMAT_YUV420());
                    if (image.equals(MemorySegment.NULL))
                        throw new EncodeException("avifImageCreate failed");

                    // With alpha, the A plane is allocated along with the YUV planes, so the alpha
                    // channel survives conversion and can be encoded with qualityAlpha.
                    int planes = LibAvif.AVIF_PLANES_YUV();
                    if (hasAlpha) {
                        planes |= LibAvif.AVIF_PLANES_A();
                    }
                    int res = LibAvif.avifImageAllocatePlanes(image, planes);
                    if (res != LibAvif.AVIF_RESULT_OK())
                        throw new EncodeException("Plane allocation failed: " + Support.getResultString(res));
                    // Range and matrix coefficients are set before avifImageRGBToYUV runs, because
                    // that conversion reads them from the image.
                    avifImage.yuvRange(image, LibAvif.AVIF_RANGE_FULL());
                    avifImage.matrixCoefficients(image, (short) 1);
                    if (meta != null && meta.getEXIF() != null) {
                        // The EXIF bytes are placed in arena memory and handed to libavif together
                        // with their length.
                        var exifSeg = arena.allocateFrom(ValueLayout.JAVA_BYTE, meta.getEXIF());
                        LibAvif.avifImageSetMetadataExif(image, exifSeg, exifSeg.byteSize());
                        var exifSeg2 = avifImage.exif(image);
                        var s = avifRWData.size(exifSeg2);
                    }

                    if (meta != null && meta.getXmp() != null) {
                        var xmpSeg = arena.allocateFrom(ValueLayout.JAVA_BYTE, meta.getXmp());
                        LibAvif.avifImageSetMetadataXMP(image, xmpSeg, xmpSeg.byteSize());
                    }
                    int rgbFormat = hasAlpha ? LibAvif.AVIF_RGB_FORMAT_ABGR() : LibAvif.AVIF_RGB_FORMAT_BGR();

                    rgb = avifRGBImage.allocate(arena);
                    LibAvif.avifRGBImageSetDefaults(rgb, image);
                    avifRGBImage.format(rgb, rgbFormat);
                    avifRGBImage.depth(rgb, 8);
                    LibAvif.avifRGBImageAllocatePixels(rgb);

                    DataBufferByte db = (DataBufferByte) bi.getRaster().getDataBuffer();
                    byte[] src = db.getData();
                    // Java rows use the sample model's scanline stride and may start inside a
                    // larger parent array, while the native stride comes from rowBytes and may
                    // differ; that is why rows are copied one at a time. For width 100 with
                    // alpha, each copy moves 400 bytes.
                    int bytesPerPixel = hasAlpha ? 4 : 3;
                    ComponentSampleModel sm = (ComponentSampleModel) bi.getSampleModel();
                    int javaStride = sm.getScanlineStride();
                    long javaBase = db.getOffset() - (long) bi.getRaster().getSampleModelTranslateY() * javaStride
                            - (long) bi.getRaster().getSampleModelTranslateX() * sm.getPixelStride();
                    int nativeStride = avifRGBImage.rowBytes(rgb);

                    MemorySegment nativePixels = avifRGBImage.pixels(rgb);
                    MemorySegment javaPixels = MemorySegment.ofArray(src);

                    for (int y = 0; y < height; y++) {
                        long srcOffset = javaBase + (long) y * javaStride;
                        long dstOffset = (long) y * nativeStride;
                        MemorySegment.copy(javaPixels, srcOffset, nativePixels, dstOffset, (long) width * bytesPerPixel);
                    }
                    encoder = LibAvif.avifEncoderCreate();
                } // synchronized
                int res;
                try {
                    // The native RGB pixels are freed straight after conversion, whether it
                    // succeeds or not, because only the YUV planes are needed for encoding.
                    res = LibAvif.avifImageRGBToYUV(image, rgb);
                    if (res != LibAvif.AVIF_RESULT_OK()) {
                        throw new EncodeException("avifImageRGBToYUV failed: " + Support.getResultString(res));
                    }
                } finally {
                    if (!rgb.equals(MemorySegment.NULL)) {
                        LibAvif.avifRGBImageFreePixels(rgb);
                    }
                }

                // The encoder is created inside the lock, but its handle is checked only here,
                // after the RGB buffer has been freed.
                if (encoder.equals(MemorySegment.NULL))
                    throw new EncodeException("avifEncoderCreate failed");

                avifEncoder.codecChoice(encoder, param.getPreferredCodec().ordinal());
                param.setChosenCodec(CodecChoice.values()[avifEncoder.codecChoice(encoder)]);
                // Compression quality is scaled to an integer: 0.75 becomes 75, and the cast
                // truncates, so 0.999 becomes 99.
                int quality = (int) (param.getCompressionQuality() * 100f);
                avifEncoder.quality(encoder, quality);
                if (hasAlpha) {
                    avifEncoder.qualityAlpha(encoder, quality);
                }
                avifEncoder.speed(encoder, param.getSpeed());
                avifEncoder.maxThreads(encoder, param.getMaxThreads());

                // Finish and get output bytes
                MemorySegment output = MemorySegment.NULL;
                try {
                    // The output struct starts with size 0 and a NULL data pointer, so freeing it
                    // in the finally block has a defined state even if encoding fails before
                    // writing anything.
                    output = avifRWData.allocate(arena);
                    avifRWData.size(output, 0L);
                    avifRWData.data(output, MemorySegment.NULL);

                    res = LibAvif.avifEncoderAddImage(encoder, image, 1, LibAvif.AVIF_ADD_IMAGE_FLAG_SINGLE());
                    if (res != LibAvif.AVIF_RESULT_OK())
                        throw new EncodeException("AddImage failed: " + Support.getResultString(res));
                    res = LibAvif.avifEncoderFinish(encoder, output);
                    if (res != LibAvif.AVIF_RESULT_OK())
                        throw new EncodeException("Finish failed: " + Support.getResultString(res));

                    long size = avifRWData.size(output);
                    MemorySegment data = avifRWData.data(output);
                    // The encoded bytes are copied into a Java array before the native buffer is
                    // freed in the finally block.
                    byte[] result = new byte[(int) size];
                    MemorySegment.copy(data, 0, MemorySegment.ofArray(result), 0, size);

                    return result;
                } finally {
                    if (!output.equals(MemorySegment.NULL)) {
                        LibAvif.avifRWDataFree(output);
                    }
                }
            } finally {
                // The encoder and image are destroyed under the same lock that guarded their
                // creation, after the output buffer has already been freed.
                synchronized (Avif.class) {
                    if (!encoder.equals(MemorySegment.NULL))
                        LibAvif.avifEncoderDestroy(encoder);
                    if (!image.equals(MemorySegment.NULL))
                        LibAvif.avifImageDestroy(image);
                }
            }
        }
    }

    /**
     * Encodes an <code>{@link IIOImage}</code> and saves the image into an AVIF
     * file, using the provided param.
     *
     * @param image   The <code>{@link IIOImage}</code> to encode.
     * @param param   A <code>{@link AVIFImageWriteParam}</code> that contains
     *                parameters for the encoding.
     * @param outFile The file to encode into.
     */
    public static void write(IIOImage image, AVIFImageWriteParam param, File outFile) throws IOException {
        // The whole image is encoded in memory first, so outFile is not opened at all if encoding
        // throws.
        var outData = Avif.write(image, param);
        try (var os = new FileOutputStream(outFile)) {
            os.write(outData);
        }
    }

    /** Crops an image */
    private static BufferedImage cropImage(BufferedImage src, Rectangle rect) {
        // A negative origin is clamped to 0 and the size is cut to what remains; for a 100x80
        // image and region (90, 70, 20, 20) the result is the 10x10 bottom-right corner.
        int x = Math.max(0, rect.x);
        int y = Math.max(0, rect.y);
        int width = Math.min(rect.width, src.getWidth() - x);
        int height = Math.min(rect.height, src.getHeight() - y);
        return src.getSubimage(x, y, width, height);
    }

    /**
     * Ensures the BufferedImage uses a standard BGR/ABGR format for the encoder.
     * Only converts when needed.
     */
    private static BufferedImage ensureCompatibleType(BufferedImage img) {
        // An image that is already in its target type (TYPE_4BYTE_ABGR with alpha, TYPE_3BYTE_BGR
        // without) is returned unchanged; any other is drawn onto a new image of the target type.
        int type = img.getType();
        boolean hasAlpha = img.getColorModel().hasAlpha();
        int targetType = hasAlpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR;

        if (type == targetType) {
            return img;
        }
        BufferedImage fast = new BufferedImage(img.getWidth(), img.getHeight(), targetType);
        Graphics2D g = fast.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return fast;
    }

    /**
     * Sets logging level for all classes in the library.
     *
     * @param l A log level, like <code>Level.INFO</code>
     */
    public static void setLoggingLevel(Level l) {
        // The level applies to every class that logs through the shared LOGGER.
        LOGGER.setLevel(l);
    }

    /**
     * Returns the applicable log level for all classes in the library.
     */
    public static Level getLoggingLevel() {
        return LOGGER.getLevel();
    }    
}
