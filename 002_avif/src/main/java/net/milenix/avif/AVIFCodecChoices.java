/*
 * Lists the codec choices offered for decoding and for encoding. Both lists include AUTO and AOM,
 * while DAV1D is offered only for decoding and SVT only for encoding.
 */
package net.milenix.avif;

/**
 * Encoder/decoder choices.
 */
public class AVIFCodecChoices {

    /**
     * Gets valid options for decoding.
     *
     * @return Valid decoder options
     */
    public static CodecChoice[] getDecoderChoices() {
        // A new array is built on every call, so a caller may change the result without affecting
        // later calls.
        return new CodecChoice[]{
                CodecChoice.AVIF_CODEC_CHOICE_AUTO,
                CodecChoice.AVIF_CODEC_CHOICE_AOM,
                CodecChoice.AVIF_CODEC_CHOICE_DAV1D,
        };
    }

    /**
     * Gets valid options for encoding.
     *
     * @return Valid encoder options.
     */
    public static CodecChoice[] getEncoderChoices() {
        return new CodecChoice[]{
                CodecChoice.AVIF_CODEC_CHOICE_AUTO,
                CodecChoice.AVIF_CODEC_CHOICE_AOM,
                CodecChoice.AVIF_CODEC_CHOICE_SVT
        };
    }
}
