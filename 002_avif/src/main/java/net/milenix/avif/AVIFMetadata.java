/*
 * Holds raw XMP and EXIF byte arrays for an AVIF image and extracts EXIF from other metadata. For
 * an AVIFMetadata object, getEXIFBytes returns the stored array directly. For any other metadata
 * it asks for the standard JPEG tree and scans it with getExifBytes. The tree methods are
 * unsupported, so the object is used only through its byte accessors.
 */
package net.milenix.avif;

import java.util.Arrays;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import net.milenix.image.ImageMetadata;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AVIFMetadata extends IIOMetadata implements ImageMetadata {

    private byte[] xmp;
    private byte[] exif;

    @Override
    public boolean isReadOnly() {
        // Reports writable because the setters replace the stored arrays, which are kept by
        // reference and not copied.
        return false;
    }

    @Override
    public Node getAsTree(String formatName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void mergeTree(String formatName, Node root) throws IIOInvalidTreeException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Does nothing, so the stored XMP and EXIF arrays survive a reset.
     */
    @Override
    public void reset() {
    }

    @Override
    public byte[] getXmp() {
        return xmp;
    }

    @Override
    public void setXmp(byte[] xmp) {
        this.xmp = xmp;
    }

    @Override
    public byte[] getEXIF() {
        return exif;
    }

    @Override
    public void setEXIF(byte[] exif) {
        this.exif = exif;
    }

    static public byte[] getEXIFBytes(IIOMetadata meta) {

        if (meta instanceof AVIFMetadata) {
            return ((AVIFMetadata) meta).getEXIF();
        }

        // Any failure becomes null. Metadata that lacks the JPEG format throws from getAsTree, and
        // a null meta throws NullPointerException. A marker without a MarkerTag attribute, or with
        // a payload under 4 bytes, fails inside getExifBytes.
        try {
            Node root = meta.getAsTree("javax_imageio_jpeg_image_1.0");
            return AVIFMetadata.getExifBytes(root);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Finds the APP1 (EXIF) marker in a JPEG metadata tree and returns its data without the leading 4 bytes.
     */
    static public byte[] getExifBytes(Node root) {
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if ("markerSequence".equals(node.getNodeName())) {
                NodeList markers = node.getChildNodes();
                for (int j = 0; j < markers.getLength(); j++) {
                    Node marker = markers.item(j);
                    // Only the first unknown marker with tag 225 is used, and later ones are
                    // ignored. getNamedItem returns null when the attribute is absent, which makes
                    // this line throw.
                    if ("unknown".equals(marker.getNodeName()) && "225".equals(marker.getAttributes().getNamedItem("MarkerTag").getNodeValue())) {
                        byte[] fullEXIF = (byte[]) ((IIOMetadataNode) marker).getUserObject();
                        // For example, a 100-byte payload yields a 96-byte array holding bytes 4
                        // to 99. A payload shorter than 4 bytes makes copyOfRange throw.
                        return Arrays.copyOfRange(fullEXIF, 4, fullEXIF.length);
                    }
                }
            }
        }
        // Reached when no markerSequence child holds such a marker.
        return null;
    }
}
