package se.dradedex.util;

import java.awt.Color;

/**
 * Conversion of colors to and from their hexadecimal text form.
 */
public class Colors {

    private Colors() {
    }

    /**
     * The color as #aarrggbb, e.g. opaque red gives "#ffff0000".
     */
    public static String toARGBHexColor(Color c) {
        return String.format("#%08x", c.getRGB());
    }

    /**
     * Reads #rrggbb (opaque) or #aarrggbb; the "#" may be left out.
     */
    public static Color fromHexColor(String s) {
        s = s.trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        return s.length() > 6 ? new Color((int) Long.parseLong(s, 16), true) : new Color(Integer.parseInt(s, 16));
    }
}
