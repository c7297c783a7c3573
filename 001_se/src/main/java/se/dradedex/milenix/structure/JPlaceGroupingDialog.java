/*
 * Groups objects by where they were taken. groupOf reads country and city from an object's IPTC
 * directory, fills any still missing from its XMP Country and City properties, and turns them into
 * a folder path by the choice in the combo box. The base dialog calls groupOf for every object on
 * each change of that choice, so the grouping follows the combo at once.
 */
package se.dradedex.milenix.structure;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.drew.metadata.Metadata;
import com.drew.metadata.iptc.IptcDirectory;

import java.util.List;

import javax.swing.JComboBox;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectMetadata;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.XmpManager;

/**
 * Groups the objects in a folder by where they were taken, as their IPTC or XMP location fields
 * say: per country holding folders per city, per country or per city. Objects without that place
 * are left where they are.
 */
public class JPlaceGroupingDialog extends JOrganizeDialog {

	private static final String NS_PHOTOSHOP = "http://ns.adobe.com/photoshop/1.0/";

	private final JComboBox<String> by = new JComboBox<>(new String[] {Msg.get("organize.countryAndCity"), Msg.get("organize.country"), Msg.get("organize.city")});

	public JPlaceGroupingDialog(MileNixFrame frame, List<AlbumObject> selected, AlbumObject folder, int insertIndex) {
		super(frame, selected, folder, insertIndex, Msg.get("edit.groupByPlace"));
		addChoice(Msg.get("view.groupBy"), by);
		ready();
	}

	@Override
	protected String[] groupOf(AlbumObject ao) {
		// IPTC values win; XMP only fills a field that IPTC left null, and blank values count as
		// missing.
		String country = null, city = null;
		AlbumObjectMetadata aom = ao.getMetadata();
		Metadata metadata = aom != null ? aom.getMetadata() : null;
		IptcDirectory iptc = metadata != null ? metadata.getFirstDirectoryOfType(IptcDirectory.class) : null;
		if (iptc != null) {
			country = blankToNull(iptc.getString(IptcDirectory.TAG_COUNTRY_OR_PRIMARY_LOCATION_NAME));
			city = blankToNull(iptc.getString(IptcDirectory.TAG_CITY));
		}
		XmpManager xmp = ao.getXmpManager();
		// The XMP packet is only read when IPTC lacks the country or the city.
		if (xmp != null && (country == null || city == null)) {
			// An XMPException keeps whatever IPTC gave, so an object with only an IPTC country
			// still gets grouped.
			try {
				XMPMeta meta = xmp.getXMPMeta();
				country = country != null ? country : blankToNull(meta.getPropertyString(NS_PHOTOSHOP, "Country"));
				city = city != null ? city : blankToNull(meta.getPropertyString(NS_PHOTOSHOP, "City"));
			} catch (XMPException ex) {
				// No XMP location
			}
		}
		// Index 0 is country then city, 1 country only, any other city only. With country "Norway"
		// and no city, choice 0 gives {"Norway"}, so the object goes in the country folder itself;
		// a null return leaves the object where it is.
		switch (by.getSelectedIndex()) {
			case 0:
				return country == null ? null : city == null ? new String[] {country} : new String[] {country, city};
			case 1:
				return country == null ? null : new String[] {country};
			default:
				return city == null ? null : new String[] {city};
		}
	}

	/**
	 * Trimming makes " Oslo " and "Oslo" the same group.
	 */
	private static String blankToNull(String s) {
		return s == null || s.isBlank() ? null : s.trim();
	}
}
