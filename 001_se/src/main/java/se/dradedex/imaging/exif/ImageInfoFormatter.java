package se.dradedex.imaging.exif;

import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats EXIF values for album pages: dates in the album's date format, and focal lengths,
 * exposure times, apertures, distances and resolutions with their units.
 */
public class ImageInfoFormatter {

    /** EXIF date patterns: the standard one, and the dashed one some programs write */
    private static final String[] EXIF_DATE_PATTERNS = {"yyyy:MM:dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy:MM:dd HH:mm", "yyyy:MM:dd"};

    private DateFormat dateFormat;

    public void setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Parses an EXIF date such as "2021:06:30 14:05:59". Returns null for blank, zeroed
     * ("0000:00:00 00:00:00") or unreadable dates.
     */
    public static Date parseExifDate(String s) {
        if (s == null || s.trim().isEmpty() || s.startsWith("0000")) {
            return null;
        }
        s = s.trim();
        for (String pattern : EXIF_DATE_PATTERNS) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException ex) {
                // next pattern
            }
        }
        return null;
    }

    private static String number(double d, String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(d);
    }

    /**
     * The value of a tag as shown on album pages, or null if the directory lacks the tag.
     */
    public String format(Directory dir, int tag) {
        if (dir == null || !dir.containsTag(tag)) {
            return null;
        }
        Rational r;
        switch (tag) {
            case ExifDirectoryBase.TAG_DATETIME:
            case ExifDirectoryBase.TAG_DATETIME_ORIGINAL:
            case ExifDirectoryBase.TAG_DATETIME_DIGITIZED:
                Date d = parseExifDate(dir.getString(tag));
                if (d == null) {
                    return dir.getString(tag);
                }
                return dateFormat != null ? dateFormat.format(d) : DateFormat.getDateTimeInstance().format(d);
            case ExifDirectoryBase.TAG_FOCAL_LENGTH:
                r = dir.getRational(tag);
                return r == null ? dir.getString(tag) : number(r.doubleValue(), "0.#") + " mm";
            case ExifDirectoryBase.TAG_EXPOSURE_TIME:
                r = dir.getRational(tag);
                if (r == null || r.doubleValue() <= 0) {
                    return dir.getString(tag);
                }
                double t = r.doubleValue();
                return t < 0.5 ? "1/" + Math.round(1 / t) + " s" : number(t, "0.#") + " s";
            case ExifDirectoryBase.TAG_FNUMBER:
                r = dir.getRational(tag);
                return r == null ? dir.getString(tag) : "f/" + number(r.doubleValue(), "0.0");
            case ExifDirectoryBase.TAG_SUBJECT_DISTANCE:
                r = dir.getRational(tag);
                if (r == null) {
                    return dir.getString(tag);
                }
                // 0xFFFFFFFF as numerator means infinity
                return r.getNumerator() == 0xFFFFFFFFL ? "\u221e" : number(r.doubleValue(), "0.0#") + " m";
            case ExifDirectoryBase.TAG_X_RESOLUTION:
            case ExifDirectoryBase.TAG_Y_RESOLUTION:
                r = dir.getRational(tag);
                if (r == null) {
                    return dir.getString(tag);
                }
                Integer unit = dir.getInteger(ExifDirectoryBase.TAG_RESOLUTION_UNIT);
                return number(r.doubleValue(), "0.#") + (unit != null && unit == 3 ? " dpcm" : " dpi");
            case ExifDirectoryBase.TAG_EXIF_IMAGE_WIDTH:
            case ExifDirectoryBase.TAG_EXIF_IMAGE_HEIGHT:
            case ExifDirectoryBase.TAG_ISO_EQUIVALENT:
                return dir.getString(tag);
            default:
                String s = dir.getDescription(tag);
                return s != null ? s : dir.getString(tag);
        }
    }

    /**
     * The 35 mm equivalent focal length, such as "75 mm": the value the camera stored, or else one
     * worked out from the focal length and the sensor size that the focal plane resolution gives.
     * Null if neither can be had.
     */
    public String format35mmEq(ExifIFD0Directory ifd0, ExifSubIFDDirectory exif) {
        if (exif == null) {
            return null;
        }
        Integer eq = exif.getInteger(ExifDirectoryBase.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH);
        if (eq != null && eq > 0) {
            return eq + " mm";
        }
        Rational focal = exif.getRational(ExifDirectoryBase.TAG_FOCAL_LENGTH);
        Rational xRes = exif.getRational(ExifDirectoryBase.TAG_FOCAL_PLANE_X_RESOLUTION);
        Rational yRes = exif.getRational(ExifDirectoryBase.TAG_FOCAL_PLANE_Y_RESOLUTION);
        Integer width = exif.getInteger(ExifDirectoryBase.TAG_EXIF_IMAGE_WIDTH);
        Integer height = exif.getInteger(ExifDirectoryBase.TAG_EXIF_IMAGE_HEIGHT);
        if ((width == null || height == null) && ifd0 != null) {
            width = ifd0.getInteger(ExifDirectoryBase.TAG_IMAGE_WIDTH);
            height = ifd0.getInteger(ExifDirectoryBase.TAG_IMAGE_HEIGHT);
        }
        if (focal == null || xRes == null || yRes == null || width == null || height == null
                || xRes.doubleValue() <= 0 || yRes.doubleValue() <= 0) {
            return null;
        }
        Integer unit = exif.getInteger(ExifDirectoryBase.TAG_FOCAL_PLANE_RESOLUTION_UNIT);
        // Millimetres per resolution unit: inch (2, the default), centimetre, millimetre, micrometre
        double mm = unit == null ? 25.4 : unit == 3 ? 10 : unit == 4 ? 1 : unit == 5 ? 0.001 : 25.4;
        double w = width / xRes.doubleValue() * mm;
        double h = height / yRes.doubleValue() * mm;
        double diagonal = Math.hypot(w, h);
        if (diagonal <= 0) {
            return null;
        }
        // 43.27 mm is the diagonal of a 36 x 24 mm frame
        return Math.round(focal.doubleValue() * 43.27 / diagonal) + " mm";
    }
}
