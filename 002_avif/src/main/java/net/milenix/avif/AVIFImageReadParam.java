/*
 * Extends the standard read parameter with two codec fields: a preferred codec, which the caller
 * sets before reading, and a chosen codec, which code in this package fills in through the
 * package-private setter.
 */
package net.milenix.avif;

import javax.imageio.ImageReadParam;

/**
 * AVIF specific settings readers may add to general JDK ImageReadParam.
 */
public class AVIFImageReadParam extends ImageReadParam {

    private CodecChoice preferredCodec;
    /**
     * Stays null until setChosenCodec has been called on this parameter.
     */
    private CodecChoice chosenCodec;

    /**
     * Codec preferred for decoding, <code>AUTO</code> by default.
     *
     * @return Preferred codec.
     */
    public CodecChoice getPreferredCodec() {
        return preferredCodec;
    }

    /**
     * Sets codec to be used for decoding.
     *
     * @param preferredCodec Preferred codec.
     */
    public void setPreferredCodec(CodecChoice preferredCodec) {
        this.preferredCodec = preferredCodec;
    }

    /**
     * Gets the actual codec used for decoding the last image. Codec can be identified only after at least one
     * <code>read()</code> call.
     *
     * @return Actual codec.
     */
    public CodecChoice getChosenCodec() {
        return chosenCodec;
    }

    /**
     * Internal method to set actual codec used by reader. Filled in during reading, so the user can query the type
     * of codec that has been used for decoding an AVIF file.
     *
     * @param chosenCodec Codec used by reader.
     */
    void setChosenCodec(CodecChoice chosenCodec) {
        this.chosenCodec = chosenCodec;
    }

    /**
     * Starts with AUTO as the preferred codec, so a parameter that was never configured still
     * names a valid choice.
     */
    public AVIFImageReadParam() {
        preferredCodec = CodecChoice.AVIF_CODEC_CHOICE_AUTO;
    }
}
