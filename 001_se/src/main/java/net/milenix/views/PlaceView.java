/*
 * Builds country folders, each holding city folders, from the location metadata of the objects
 * below a view's source. placeOf reads IPTC first, fills any value still missing from the
 * Photoshop XMP namespace, and then turns blanks into null. The transformer groups by country and
 * city in case-insensitive maps and uses the empty string as the group for objects with a country
 * but no city. It pulls that group out and adds those objects loose to the country folder after
 * the city folders.
 */
package net.milenix.views;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.drew.metadata.Metadata;
import com.drew.metadata.iptc.IptcDirectory;

import java.util.List;
import java.util.TreeMap;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectMetadata;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.XmpManager;
import se.dradedex.milenix.structure.Transformer;

/**
 * Groups the objects by where they were taken, as their IPTC or XMP location fields say: a
 * folder per country holding a folder per city. Objects without a country are left out.
 */
public class PlaceView extends View {

    private static final long serialVersionUID = 1L;

    private static final String NS_PHOTOSHOP = "http://ns.adobe.com/photoshop/1.0/";

    @Override
    public String getName() {
        return Msg.get("view.placeFolderName");
    }

    /**
     * The country and city of an object; either may be null.
     */
    private static String[] placeOf(AlbumObject ao) {
        // IPTC wins over XMP field by field: XMP is read only while one value is still missing,
        // and a value present in IPTC is never replaced.
        String country = null, city = null;
        AlbumObjectMetadata aom = ao.getMetadata();
        // A missing layer, either no metadata or no IPTC directory, leaves both values null at
        // this point.
        Metadata metadata = aom != null ? aom.getMetadata() : null;
        IptcDirectory iptc = metadata != null ? metadata.getFirstDirectoryOfType(IptcDirectory.class) : null;
        if (iptc != null) {
            country = iptc.getString(IptcDirectory.TAG_COUNTRY_OR_PRIMARY_LOCATION_NAME);
            city = iptc.getString(IptcDirectory.TAG_CITY);
        }
        XmpManager xmp = ao.getXmpManager();
        if (xmp != null && (country == null || city == null)) {
            try {
                XMPMeta meta = xmp.getXMPMeta();
                country = country != null ? country : meta.getPropertyString(NS_PHOTOSHOP, "Country");
                city = city != null ? city : meta.getPropertyString(NS_PHOTOSHOP, "City");
            } catch (XMPException ex) {
                // no XMP location
            }
        }
        return new String[] {blankToNull(country), blankToNull(city)};
    }

    private static String blankToNull(String s) {
        // Trims, so " Paris " and "Paris" fall into the same group.
        return s == null || s.isBlank() ? null : s.trim();
    }

    @Override
    public Transformer getTransformer() {
        return (source, target) -> {
            // Case-insensitive keys put "france" and "France" in one folder, named by the first
            // spelling seen.
            TreeMap<String, TreeMap<String, List<AlbumObject>>> countries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (AlbumObject ao : objectsOf(source)) {
                String[] place = placeOf(ao);
                if (place[0] != null) {
                    // Objects without a city stay in the country folder itself
                    add(countries.computeIfAbsent(place[0], k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)),
                            place[1] != null ? place[1] : "", ao);
                }
            }
            for (String country : countries.keySet()) {
                AlbumObject folder = folder(target, country);
                TreeMap<String, List<AlbumObject>> cities = countries.get(country);
                // Taking "" out before fill keeps a folder with an empty name from being made. The
                // objects without a city are then added after the city folders.
                List<AlbumObject> loose = cities.remove("");
                fill(folder, cities);
                if (loose != null) {
                    folder.getChildren().addAll(loose);
                }
            }
        };
    }
}
