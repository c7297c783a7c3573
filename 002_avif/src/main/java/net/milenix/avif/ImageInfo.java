/*
 * Holds the header facts that Avif.read fills when it is given an ImageInfo, in which case no
 * pixels are decoded and the read returns null.
 */
package net.milenix.avif;

/**
 * Class for getting various facts about an AVIF image.
 *
 * <ul>
 * <li><b>width</b> in pixels - <code>-1</code> if unknown.
 * <li><b>height</b> in pixels - <code>-1</code> if unknown.
 * <li><b>depth</b> in bits.
 * <li><b>angle</b> the rotation angle value as stored in the image.
 * <li><b>mirror axis</b> the mirror axis value as stored in the image.
 * <li><b>meta</b> the image metadata.
 * </ul>
 */
public class ImageInfo {

	/**
	 * -1 marks the size as unknown; the no-argument constructor keeps that value.
	 */
	public int width = -1;
	public int height = -1;
        public int depth;
	public byte angle = 0;
      	public byte mirrorAxis = 0;
	/**
	 * Package-private; Avif.read fills it with the decoded EXIF/XMP, and toString leaves it out.
	 */
	AVIFMetadata meta;

	public ImageInfo() {
            
	}

	public ImageInfo(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return "ImageInfo{" + "width=" + width + ", height=" + height + ", depth=" + depth
                        + ", angle=" + angle + ", mirrorAxis=" + mirrorAxis  + '}';
	}
}
