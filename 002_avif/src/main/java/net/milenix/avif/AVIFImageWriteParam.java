/*
 * Carries the encoding settings a caller passes to AVIFImageWriter: compression quality, speed,
 * thread count and a preferred codec. The chosen codec is filled in by code in this package
 * afterwards. The constructor switches on explicit compression, so quality can be changed without
 * further setup calls.
 */
package net.milenix.avif;

import javax.imageio.ImageWriteParam;

/**
 * AVIF specific write parameters, on top of standard JDK stuff.
 */
public class AVIFImageWriteParam extends ImageWriteParam {

    private CodecChoice preferredCodec = CodecChoice.AVIF_CODEC_CHOICE_AUTO;
    /**
     * Stays null until setChosenCodec has been called on this parameter.
     */
    private CodecChoice chosenCodec;

    /**
     * Encoding speed, allowed values are 0-10.
     */
    protected int speed;

    /**
     * Number of threads allowed for encoding. setMaxThreads stores any value without a range
     * check.
     */
    protected int maxThreads;


    public AVIFImageWriteParam() {
        // canWriteCompressed must be true before setCompressionMode, which ImageWriteParam
        // otherwise rejects with UnsupportedOperationException. MODE_EXPLICIT must in turn be set
        // before setCompressionQuality, which otherwise throws IllegalStateException.
        this.canWriteCompressed = true;
        this.setCompressionMode(MODE_EXPLICIT);
        // The defaults are speed 5 (the middle of the 0 to 10 range), one thread and quality 0.6.
        this.speed = 5;
        this.maxThreads = 1;
        this.setCompressionQuality(0.6f);
    }

    /**
     * @return Speed that will be used for encoding.
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * Sets encoding speed. See field javadocs for more info.
     *
     * @param speed Speed, allowed values are 0-10.
     * @throws IllegalArgumentException if speed is outside the 0-10 range.
     */
    public void setSpeed(int speed) {
        // Both ends are inclusive: 0 and 10 are accepted, while -1 and 11 throw. The constructor
        // assigns the field directly and does not pass through this check.
        if (speed < 0 || speed > 10) {
            throw new IllegalArgumentException("Speed need to be 0-10");
        }
        this.speed = speed;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /**
     * Codec preferred for encoding, <code>AUTO</code> by default.
     *
     * @return Preferred codec.
     */
    public CodecChoice getPreferredCodec() {
        return preferredCodec;
    }

    /**
     * Sets codec to be used for encoding.
     *
     * @param preferredCodec Preferred codec.
     */
    public void setPreferredCodec(CodecChoice preferredCodec) {
        this.preferredCodec = preferredCodec;
    }

    /**
     * Gets the actual codec used for encoding the last image. Codec can be identified only after at least one
     * <code>write()</code> call.
     *
     * @return Actual codec.
     */
    public CodecChoice getChosenCodec() {
        return chosenCodec;
    }

    /**
     * Internal method to set actual codec used by writer. Filled in during writing, so the user can query the type
     * of codec that has been used for encoding an AVIF file.
     *
     * @param chosenCodec Codec used by writer.
     */
    void setChosenCodec(CodecChoice chosenCodec) {
        this.chosenCodec = chosenCodec;
    }

}
