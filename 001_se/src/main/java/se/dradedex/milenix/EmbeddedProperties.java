/*
 * Keeps string properties from a JPEG's XMP metadata as a sorted map, read from and written to the
 * fields of one struct in the milenix namespace.
 */
package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPIterator;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.options.IteratorOptions;
import com.adobe.internal.xmp.properties.XMPPropertyInfo;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Handle properties embedded in JPEG files as XMP data.
 */
public class EmbeddedProperties extends TreeMap<String, String> {
    /**
     * The map is stored as struct fields of this property in the milenix XMP namespace.
     */
    public static final String FILE_PROPERTIES_KEY = "properties";
    private File file;

    public EmbeddedProperties() {
    }

    public EmbeddedProperties(Map<? extends String, ? extends String> m) {
	super(m);
    }
    
    public EmbeddedProperties(File jpegFile) {
	file = jpegFile;
	try {
	    XmpManager mgr = new XmpManager(jpegFile);
	    XMPMeta meta = mgr.getXMPMeta();
	    // Walks only direct children of the struct; each path ends in "prefix:key", and the text
	    // after the last colon becomes the map key.
	    XMPIterator it = meta.iterator("http://ns.milenix.net/1.0/", FILE_PROPERTIES_KEY, 
		    			new IteratorOptions().setJustChildren(true));
	    while (it.hasNext()) {
		XMPPropertyInfo item = (XMPPropertyInfo)it.next();
		int index = item.getPath().lastIndexOf(':');
		if (index >= 0)
		    put(item.getPath().substring(index + 1), item.getValue());
	    }
	} catch (XMPException | IOException ex) {
	    // Read errors are only logged, leaving the map empty or partly filled.
	    MileNix.logger.fine(ex.toString());
	}
    }
    
    public void write(File jpegFile) throws IOException {
	try {
	    XmpManager mgr = new XmpManager(jpegFile);
	    XMPMeta meta = mgr.getXMPMeta();
	    // Removing the whole struct first drops keys that are no longer in the map before the
	    // current entries are written.
	    meta.deleteProperty("http://ns.milenix.net/1.0/", FILE_PROPERTIES_KEY);
	    for (Map.Entry<String, String> entry: entrySet())
		meta.setStructField("http://ns.milenix.net/1.0/", FILE_PROPERTIES_KEY, "http://ns.milenix.net/1.0/", entry.getKey(), entry.getValue());
	    mgr.save();
	} catch (XMPException ex) {
	    throw new IOException(ex);
	}
    }
    
    /**
     * Only usable on an object built from a file.
     */
    public void write() throws IOException {
	if (file == null)
	    throw new IllegalStateException("No file specified when created");
	write(file);
    }
}
