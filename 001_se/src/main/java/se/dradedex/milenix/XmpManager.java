package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPConst;
import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.options.PropertyOptions;
import com.adobe.internal.xmp.options.SerializeOptions;
import com.adobe.internal.xmp.properties.XMPProperty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import net.milenix.imaging.Imaging2;

import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;

import se.dradedex.util.FileFilters;

/**
 * Reads and writes the XMP data of an image file: the mileNix properties (in the milenix
 * namespace), the copyright fields, and the GPS position.
 */
public class XmpManager {

    private static final String NS_MILENIX = "http://ns.milenix.net/1.0/";

    static {
        try {
            XMPMetaFactory.getSchemaRegistry().registerNamespace(NS_MILENIX, "milenix");
        } catch (XMPException ex) {
            MileNix.logger.warning(ex.toString());
        }
    }

    private final File file;
    /** The XMP packet as read from the file, parsed on first use */
    private String xml;
    private XMPMeta meta;

    /**
     * Reads the XMP packet of an image file.
     *
     * @throws IOException if the file can't be read or is of an unknown format
     */
    public XmpManager(File file) throws IOException {
        this.file = file;
        this.xml = Imaging2.getXmpXml(file);
    }

    /**
     * The XMP data, empty when the file had none. Changes are kept until save.
     */
    public synchronized XMPMeta getXMPMeta() throws XMPException {
        if (meta == null) {
            meta = xml != null && !xml.trim().isEmpty() ? XMPMetaFactory.parseFromString(xml) : XMPMetaFactory.create();
        }
        return meta;
    }

    /**
     * The XMP packet as UTF-8 bytes, e.g. to embed in an image file.
     */
    public byte[] serialize() throws XMPException {
        return XMPMetaFactory.serializeToBuffer(getXMPMeta(), new SerializeOptions().setOmitPacketWrapper(false));
    }

    private String serializeToString() throws XMPException {
        return XMPMetaFactory.serializeToString(getXMPMeta(), new SerializeOptions());
    }

    /**
     * Writes the XMP data back into the file. Only JPEG files can be written.
     */
    public void save() throws IOException, XMPException {
        save(Files.readAllBytes(file.toPath()), file);
    }

    /**
     * Writes JPEG image data to a file with this XMP data in it.
     *
     * @param jpegBytes the encoded JPEG image
     * @param target the file to write
     */
    public void save(byte[] jpegBytes, File target) throws IOException, XMPException {
        if (!FileFilters.isJPEGImage(target)) {
            throw new IOException("XMP data can only be written to JPEG files: " + target);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpegBytes.length + 4096);
        new JpegXmpRewriter().updateXmpXml(jpegBytes, out, serializeToString());
        Files.write(target.toPath(), out.toByteArray());
    }

    public String getMileNixProperty(String name) throws XMPException {
        return getXMPMeta().getPropertyString(NS_MILENIX, name);
    }

    public String getMileNixProperty(String name, String def) throws XMPException {
        String value = getMileNixProperty(name);
        return value != null ? value : def;
    }

    public void setMileNixProperty(String name, String value) throws XMPException {
        getXMPMeta().setProperty(NS_MILENIX, name, value);
    }

    public void deleteMileNixProperty(String name) throws XMPException {
        getXMPMeta().deleteProperty(NS_MILENIX, name);
    }

    /**
     * The first creator (dc:creator), or null.
     */
    public String getCreator() throws XMPException {
        XMPMeta m = getXMPMeta();
        return m.doesArrayItemExist(XMPConst.NS_DC, "creator", 1) ? m.getArrayItem(XMPConst.NS_DC, "creator", 1).getValue() : null;
    }

    /**
     * Makes the given name the only creator.
     */
    public void setCreator(String creator) throws XMPException {
        XMPMeta m = getXMPMeta();
        m.deleteProperty(XMPConst.NS_DC, "creator");
        m.appendArrayItem(XMPConst.NS_DC, "creator", new PropertyOptions().setArrayOrdered(true), creator, null);
    }

    /**
     * The copyright notice (dc:rights, default language), or null.
     */
    public String getRights() throws XMPException {
        XMPProperty p = getXMPMeta().getLocalizedText(XMPConst.NS_DC, "rights", null, XMPConst.X_DEFAULT);
        return p != null ? p.getValue() : null;
    }

    public void setRights(String rights) throws XMPException {
        getXMPMeta().setLocalizedText(XMPConst.NS_DC, "rights", null, XMPConst.X_DEFAULT, rights);
    }

    /**
     * The address of the copyright terms (xmpRights:WebStatement), or null.
     */
    public String getRightsURL() throws XMPException {
        return getXMPMeta().getPropertyString(XMPConst.NS_XMP_RIGHTS, "WebStatement");
    }

    public void setRightsURL(String url) throws XMPException {
        getXMPMeta().setProperty(XMPConst.NS_XMP_RIGHTS, "WebStatement", url);
    }

    /**
     * The latitude in degrees (negative south), or null if the data has no position.
     */
    public Double getGpsLatitude() throws XMPException {
        return parseCoordinate(getXMPMeta().getPropertyString(XMPConst.NS_EXIF, "GPSLatitude"));
    }

    /**
     * The longitude in degrees (negative west), or null if the data has no position.
     */
    public Double getGpsLongitude() throws XMPException {
        return parseCoordinate(getXMPMeta().getPropertyString(XMPConst.NS_EXIF, "GPSLongitude"));
    }

    /**
     * Parses an XMP GPS coordinate, "DDD,MM,SSk" or "DDD,MM.mmk" where k is N, S, E or W.
     */
    private static Double parseCoordinate(String s) {
        if (s == null || s.length() < 2) {
            return null;
        }
        s = s.trim();
        char ref = Character.toUpperCase(s.charAt(s.length() - 1));
        String[] parts = s.substring(0, s.length() - 1).split(",");
        try {
            double value = 0, unit = 1;
            for (String part : parts) {
                value += Double.parseDouble(part.trim()) / unit;
                unit *= 60;
            }
            return ref == 'S' || ref == 'W' ? -value : value;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * A position as "latitude,longitude" in decimal degrees, as map services take it.
     */
    public static String toGpsLocation(double latitude, double longitude) {
        return String.format(Locale.ROOT, "%.6f,%.6f", latitude, longitude);
    }
}
