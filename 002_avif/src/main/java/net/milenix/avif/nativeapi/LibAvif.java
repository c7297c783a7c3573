package net.milenix.avif.nativeapi;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * Foreign Function & Memory bindings of the libavif functions and constants that the AVIF plug-in
 * calls, in the shape jextract gives them: one static method per C function and per enum constant.
 * They are written for libavif 0.11.1 (Debian's libavif15), whose shared library is looked up by
 * its versioned name when this class loads; a missing library or symbol makes the class fail to
 * initialise, which Avif.ensureInitiated records as the load error.
 */
public class LibAvif {

    /**
     * C types of the x86_64/aarch64 Linux ABI. A pointer carries a byte sequence of the largest
     * size as its target, as jextract's C_POINTER does, so returned pointers can be read directly.
     */
    public static final ValueLayout.OfInt C_INT = ValueLayout.JAVA_INT;
    public static final ValueLayout.OfLong C_LONG = ValueLayout.JAVA_LONG;
    public static final AddressLayout C_POINTER = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));

    /** Name of the shared library; the plain libavif.so link only comes with the -dev package. */
    public static final String LIBRARY = "libavif.so.15";

    private static final Linker LINKER = Linker.nativeLinker();
    private static final SymbolLookup LOOKUP = SymbolLookup.libraryLookup(LIBRARY, Arena.global());

    /**
     * Binds a C function; a null result layout means void.
     */
    private static MethodHandle fn(String name, MemoryLayout res, MemoryLayout... args) {
        MemorySegment addr = LOOKUP.find(name).orElseThrow(() -> new UnsatisfiedLinkError("unresolved symbol: " + name));
        return LINKER.downcallHandle(addr, res == null ? FunctionDescriptor.ofVoid(args) : FunctionDescriptor.of(res, args));
    }

    private static AssertionError fail(Throwable t) {
        return new AssertionError("should not reach here", t);
    }

    // Enum constants (avifResult, avifPixelFormat, avifPlanesFlag, avifRange, avifRGBFormat,
    // avifCodecFlag, avifAddImageFlag)
    public static int AVIF_RESULT_OK() {
        return 0;
    }

    public static int AVIF_PIXEL_FORMAT_YUV420() {
        return 3;
    }

    public static int AVIF_PLANES_YUV() {
        return 1;
    }

    public static int AVIF_PLANES_A() {
        return 2;
    }

    public static int AVIF_RANGE_FULL() {
        return 1;
    }

    public static int AVIF_RGB_FORMAT_RGB() {
        return 0;
    }

    public static int AVIF_RGB_FORMAT_BGR() {
        return 3;
    }

    public static int AVIF_RGB_FORMAT_ABGR() {
        return 5;
    }

    public static int AVIF_CODEC_FLAG_CAN_DECODE() {
        return 1;
    }

    public static int AVIF_ADD_IMAGE_FLAG_SINGLE() {
        return 2;
    }

    private static final MethodHandle avifVersion$MH = fn("avifVersion", C_POINTER);
    private static final MethodHandle avifResultToString$MH = fn("avifResultToString", C_POINTER, C_INT);
    private static final MethodHandle avifCodecName$MH = fn("avifCodecName", C_POINTER, C_INT, C_INT);
    private static final MethodHandle avifRWDataFree$MH = fn("avifRWDataFree", null, C_POINTER);
    private static final MethodHandle avifIOCreateMemoryReader$MH = fn("avifIOCreateMemoryReader", C_POINTER, C_POINTER, C_LONG);
    private static final MethodHandle avifIOCreateFileReader$MH = fn("avifIOCreateFileReader", C_POINTER, C_POINTER);
    private static final MethodHandle avifImageCreate$MH = fn("avifImageCreate", C_POINTER, C_INT, C_INT, C_INT, C_INT);
    private static final MethodHandle avifImageDestroy$MH = fn("avifImageDestroy", null, C_POINTER);
    private static final MethodHandle avifImageAllocatePlanes$MH = fn("avifImageAllocatePlanes", C_INT, C_POINTER, C_INT);
    private static final MethodHandle avifImageSetMetadataExif$MH = fn("avifImageSetMetadataExif", null, C_POINTER, C_POINTER, C_LONG);
    private static final MethodHandle avifImageSetMetadataXMP$MH = fn("avifImageSetMetadataXMP", null, C_POINTER, C_POINTER, C_LONG);
    private static final MethodHandle avifRGBImageSetDefaults$MH = fn("avifRGBImageSetDefaults", null, C_POINTER, C_POINTER);
    private static final MethodHandle avifRGBImageAllocatePixels$MH = fn("avifRGBImageAllocatePixels", null, C_POINTER);
    private static final MethodHandle avifRGBImageFreePixels$MH = fn("avifRGBImageFreePixels", null, C_POINTER);
    private static final MethodHandle avifImageRGBToYUV$MH = fn("avifImageRGBToYUV", C_INT, C_POINTER, C_POINTER);
    private static final MethodHandle avifImageYUVToRGB$MH = fn("avifImageYUVToRGB", C_INT, C_POINTER, C_POINTER);
    private static final MethodHandle avifDecoderCreate$MH = fn("avifDecoderCreate", C_POINTER);
    private static final MethodHandle avifDecoderDestroy$MH = fn("avifDecoderDestroy", null, C_POINTER);
    private static final MethodHandle avifDecoderSetIO$MH = fn("avifDecoderSetIO", null, C_POINTER, C_POINTER);
    private static final MethodHandle avifDecoderParse$MH = fn("avifDecoderParse", C_INT, C_POINTER);
    private static final MethodHandle avifDecoderNextImage$MH = fn("avifDecoderNextImage", C_INT, C_POINTER);
    private static final MethodHandle avifEncoderCreate$MH = fn("avifEncoderCreate", C_POINTER);
    private static final MethodHandle avifEncoderDestroy$MH = fn("avifEncoderDestroy", null, C_POINTER);
    private static final MethodHandle avifEncoderAddImage$MH = fn("avifEncoderAddImage", C_INT, C_POINTER, C_POINTER, C_LONG, C_INT);
    private static final MethodHandle avifEncoderFinish$MH = fn("avifEncoderFinish", C_INT, C_POINTER, C_POINTER);

    /** const char * avifVersion(void) */
    public static MemorySegment avifVersion() {
        try { return (MemorySegment) avifVersion$MH.invokeExact(); } catch (Throwable t) { throw fail(t); }
    }

    /** const char * avifResultToString(avifResult result) */
    public static MemorySegment avifResultToString(int result) {
        try { return (MemorySegment) avifResultToString$MH.invokeExact(result); } catch (Throwable t) { throw fail(t); }
    }

    /** const char * avifCodecName(avifCodecChoice choice, avifCodecFlags requiredFlags) */
    public static MemorySegment avifCodecName(int choice, int requiredFlags) {
        try { return (MemorySegment) avifCodecName$MH.invokeExact(choice, requiredFlags); } catch (Throwable t) { throw fail(t); }
    }

    /** void avifRWDataFree(avifRWData * raw) */
    public static void avifRWDataFree(MemorySegment raw) {
        try { avifRWDataFree$MH.invokeExact(raw); } catch (Throwable t) { throw fail(t); }
    }

    /** avifIO * avifIOCreateMemoryReader(const uint8_t * data, size_t size) */
    public static MemorySegment avifIOCreateMemoryReader(MemorySegment data, long size) {
        try { return (MemorySegment) avifIOCreateMemoryReader$MH.invokeExact(data, size); } catch (Throwable t) { throw fail(t); }
    }

    /** avifIO * avifIOCreateFileReader(const char * filename) */
    public static MemorySegment avifIOCreateFileReader(MemorySegment filename) {
        try { return (MemorySegment) avifIOCreateFileReader$MH.invokeExact(filename); } catch (Throwable t) { throw fail(t); }
    }

    /** avifImage * avifImageCreate(uint32_t width, uint32_t height, uint32_t depth, avifPixelFormat yuvFormat) */
    public static MemorySegment avifImageCreate(int width, int height, int depth, int yuvFormat) {
        try { return (MemorySegment) avifImageCreate$MH.invokeExact(width, height, depth, yuvFormat); } catch (Throwable t) { throw fail(t); }
    }

    /** void avifImageDestroy(avifImage * image) */
    public static void avifImageDestroy(MemorySegment image) {
        try { avifImageDestroy$MH.invokeExact(image); } catch (Throwable t) { throw fail(t); }
    }

    /** avifResult avifImageAllocatePlanes(avifImage * image, avifPlanesFlags planes) */
    public static int avifImageAllocatePlanes(MemorySegment image, int planes) {
        try { return (int) avifImageAllocatePlanes$MH.invokeExact(image, planes); } catch (Throwable t) { throw fail(t); }
    }

    /** void avifImageSetMetadataExif(avifImage * image, const uint8_t * exif, size_t exifSize) */
    public static void avifImageSetMetadataExif(MemorySegment image, MemorySegment exif, long exifSize) {
        try { avifImageSetMetadataExif$MH.invokeExact(image, exif, exifSize); } catch (Throwable t) { throw fail(t); }
    }

    /** void avifImageSetMetadataXMP(avifImage * image, const uint8_t * xmp, size_t xmpSize) */
    public static void avifImageSetMetadataXMP(MemorySegment image, MemorySegment xmp, long xmpSize) {
        try { avifImageSetMetadataXMP$MH.invokeExact(image, xmp, xmpSize); } catch (Throwable t) { throw fail(t); }
    }

    /** void avifRGBImageSetDefaults(avifRGBImage * rgb, const avifImage * image) */
    public static void avifRGBImageSetDefaults(MemorySegment rgb, MemorySegment image) {
        try { avifRGBImageSetDefaults$MH.invokeExact(rgb, image); } catch (Throwable t) { throw fail(t); }
    }

    /** void avifRGBImageAllocatePixels(avifRGBImage * rgb) */
    public static void avifRGBImageAllocatePixels(MemorySegment rgb) {
        try { avifRGBImageAllocatePixels$MH.invokeExact(rgb); } catch (Throwable t) { throw fail(t); }
    }

    /** void avifRGBImageFreePixels(avifRGBImage * rgb) */
    public static void avifRGBImageFreePixels(MemorySegment rgb) {
        try { avifRGBImageFreePixels$MH.invokeExact(rgb); } catch (Throwable t) { throw fail(t); }
    }

    /** avifResult avifImageRGBToYUV(avifImage * image, const avifRGBImage * rgb) */
    public static int avifImageRGBToYUV(MemorySegment image, MemorySegment rgb) {
        try { return (int) avifImageRGBToYUV$MH.invokeExact(image, rgb); } catch (Throwable t) { throw fail(t); }
    }

    /** avifResult avifImageYUVToRGB(const avifImage * image, avifRGBImage * rgb) */
    public static int avifImageYUVToRGB(MemorySegment image, MemorySegment rgb) {
        try { return (int) avifImageYUVToRGB$MH.invokeExact(image, rgb); } catch (Throwable t) { throw fail(t); }
    }

    /** avifDecoder * avifDecoderCreate(void) */
    public static MemorySegment avifDecoderCreate() {
        try { return (MemorySegment) avifDecoderCreate$MH.invokeExact(); } catch (Throwable t) { throw fail(t); }
    }

    /** void avifDecoderDestroy(avifDecoder * decoder) */
    public static void avifDecoderDestroy(MemorySegment decoder) {
        try { avifDecoderDestroy$MH.invokeExact(decoder); } catch (Throwable t) { throw fail(t); }
    }

    /** void avifDecoderSetIO(avifDecoder * decoder, avifIO * io) */
    public static void avifDecoderSetIO(MemorySegment decoder, MemorySegment io) {
        try { avifDecoderSetIO$MH.invokeExact(decoder, io); } catch (Throwable t) { throw fail(t); }
    }

    /** avifResult avifDecoderParse(avifDecoder * decoder) */
    public static int avifDecoderParse(MemorySegment decoder) {
        try { return (int) avifDecoderParse$MH.invokeExact(decoder); } catch (Throwable t) { throw fail(t); }
    }

    /** avifResult avifDecoderNextImage(avifDecoder * decoder) */
    public static int avifDecoderNextImage(MemorySegment decoder) {
        try { return (int) avifDecoderNextImage$MH.invokeExact(decoder); } catch (Throwable t) { throw fail(t); }
    }

    /** avifEncoder * avifEncoderCreate(void) */
    public static MemorySegment avifEncoderCreate() {
        try { return (MemorySegment) avifEncoderCreate$MH.invokeExact(); } catch (Throwable t) { throw fail(t); }
    }

    /** void avifEncoderDestroy(avifEncoder * encoder) */
    public static void avifEncoderDestroy(MemorySegment encoder) {
        try { avifEncoderDestroy$MH.invokeExact(encoder); } catch (Throwable t) { throw fail(t); }
    }

    /** avifResult avifEncoderAddImage(avifEncoder * encoder, const avifImage * image, uint64_t durationInTimescales, avifAddImageFlags addImageFlags) */
    public static int avifEncoderAddImage(MemorySegment encoder, MemorySegment image, long durationInTimescales, int addImageFlags) {
        try { return (int) avifEncoderAddImage$MH.invokeExact(encoder, image, durationInTimescales, addImageFlags); } catch (Throwable t) { throw fail(t); }
    }

    /** avifResult avifEncoderFinish(avifEncoder * encoder, avifRWData * output) */
    public static int avifEncoderFinish(MemorySegment encoder, MemorySegment output) {
        try { return (int) avifEncoderFinish$MH.invokeExact(encoder, output); } catch (Throwable t) { throw fail(t); }
    }
}
