package se.dradedex.milenix;

import com.drew.metadata.Metadata;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;

/**
 * Where the title of an image is read from when the user has given it none.
 */
public enum TitleSource {
    IPTCObjectName, IPTCHeadline, XMPTitle;

    /**
     * Reads the title of the given object from its embedded metadata.
     *
     * @return the title, or null if the metadata holds none
     */
    String getTitle(AlbumObject ao) {
        Metadata md = ao.getMetadata().getMetadata();
        if (md == null) {
            return null;
        }
        if (this == XMPTitle) {
            XmpDirectory xmp = md.getFirstDirectoryOfType(XmpDirectory.class);
            return xmp != null ? xmp.getXmpProperties().get("dc:title[1]") : null;
        }
        IptcDirectory iptc = md.getFirstDirectoryOfType(IptcDirectory.class);
        return iptc != null ? iptc.getString(this == IPTCHeadline ? IptcDirectory.TAG_HEADLINE : IptcDirectory.TAG_OBJECT_NAME) : null;
    }

    @Override
    public String toString() {
        return Msg.get("ui.titleSource." + name());
    }
}
