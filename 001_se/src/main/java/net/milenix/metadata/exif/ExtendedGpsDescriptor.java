package net.milenix.metadata.exif;

import com.drew.lang.Rational;
import com.drew.metadata.exif.GpsDescriptor;
import com.drew.metadata.exif.GpsDirectory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * GPS descriptions where the altitude takes its reference into account: an altitude below sea
 * level is given as a negative number of metres.
 */
public class ExtendedGpsDescriptor extends GpsDescriptor {

    public ExtendedGpsDescriptor(GpsDirectory directory) {
        super(directory);
    }

    /**
     * The altitude such as "123.4 m" or "-12 m", or null if the image has none.
     */
    @Override
    public String getGpsAltitudeDescription() {
        Rational value = _directory.getRational(GpsDirectory.TAG_ALTITUDE);
        if (value == null) {
            return null;
        }
        double metres = value.doubleValue();
        Integer ref = _directory.getInteger(GpsDirectory.TAG_ALTITUDE_REF);
        if (ref != null && ref == 1) {
            metres = -metres;
        }
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(metres) + " m";
    }
}
