/*
 * Holds the program's shared colors as static fields, read from the Swing look-and-feel defaults
 * when the class first initializes, so the values reflect the look and feel active at that moment.
 * Static initializers run in textual order. The first block fills gaps with system colors, the
 * highlight colors are then derived from textHighlight and text, and the last block overrides
 * several fields for dark themes. Static helpers compute gray levels, darkening and blends.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.UIManager;

import se.dradedex.util.LaF;

/**
 * Not instantiable; all members are static.
 */
public class MileNixColor {

    /**
     * mileNix standard colors
     */
    public static Color border = UIManager.getColor("ToolBar.separatorColor");
    public static Color sublimeBorder = Color.decode("#B3B3B3");
    public static Color imageBorder = Color.decode("#dcdcdc");
    public static Color imageBackground = Color.decode("#222222");

    public static Color textSublimeText = Color.decode("#404040");
    /**
     * Same as the UIManager colors.
     */
    public static Color text = UIManager.getColor("text");
    public static Color textText = UIManager.getColor("textText");
    public static Color window = UIManager.getColor("window");
    public static Color textHighlight = UIManager.getColor("textHighlight");
    public static Color textHighlightText = UIManager.getColor("textHighlightText");
    public static Color textInactiveText = UIManager.getColor("textInactiveText");
    public static Color windowText = UIManager.getColor("windowText");
    public static Color linkText = Color.blue;
    public static Color control = UIManager.getColor("control");
    public static Color controlText = UIManager.getColor("controlText");
    public static Color controlShadow = UIManager.getColor("controlShadow");
    public static Color controlDkShadow = UIManager.getColor("controlDkShadow");
    public static Color controlHighlight = UIManager.getColor("controlHighlight");
    public static Color controlLtHighlight = UIManager.getColor("controlLtHighlight");

    static {
        if (textText == null) { // fall back on system colors
            textText = SystemColor.textText;
            text = SystemColor.text;
        }
        if (window == null) { // fall back on system colors
            window = SystemColor.window;
            windowText = SystemColor.windowText;
            controlLtHighlight = SystemColor.controlLtHighlight;
        }
        // A translucent inactive-text color is blended toward text, which by now may hold the
        // system fallback, and then made opaque by dropping its alpha.
        if (textInactiveText.getAlpha() < 255) {
            textInactiveText = blend(text, textInactiveText, 0.24705882352941178d);
            textInactiveText = new Color(textInactiveText.getRed(), textInactiveText.getGreen(), textInactiveText.getBlue());
        }
        if (border == null) {
            // Without a separator color, the border falls back to black at alpha 25 of 255, about
            // 10 percent opaque.
            border = new Color(0, 0, 0, 25);
        }
    }
    /**
     * These constants are computed before the dark-theme block darkens textHighlight and changes
     * text, so they keep the look-and-feel values.
     */
    public static final Color rubberBand = new Color(textHighlight.getRed(), textHighlight.getGreen(), textHighlight.getBlue(), 70);

    public static final Color albumHighlight = dilute(textHighlight, 40);
    public static final Color albumHover = dilute(textHighlight, 19);

    public static final Color highlight = dilute(textHighlight, 100);

    static {
        if (LaF.isDark()) {
            linkText = new Color(88, 157, 246);
            sublimeBorder = Color.decode("#515151");
            imageBorder = Color.decode("#505050");
            textSublimeText = Color.decode("#dddddd");
            textHighlight = UIManager.getColor("textHighlight").darker();
            textHighlightText = Color.black;
            text = UIManager.getColor("Panel.background").darker();
            imageBackground = UIManager.getColor("Panel.background").darker();
        }
    }

    private MileNixColor() {
    }

    /**
     * Title labels are blue, keyword labels dark green, and any other label type uses textText.
     */
    public static Color getColorFor(Config.LabelType lt) {
        switch (lt) {
            case title:
                return Color.blue;
            case keywords:
                return new Color(0, 128, 0);
            default:
                return textText;
        }
    }

    /**
     * Weighted luminance from 0 to 255 using weights 30, 59 and 11; pure red gives 7650 / 100 =
     * 76, and white gives 255.
     */
    public static int grayLevel(Color c) {
        return (c.getRed() * 30 + c.getGreen() * 59 + c.getBlue() * 11) / 100;
    }

    /**
     * Scales each RGB channel toward black by percent and keeps alpha; 20 on (200, 100, 50) gives
     * (160, 80, 40).
     */
    public static Color darken(Color c, int percent) {
        int left = 100 - percent;
        return new Color(c.getRed() * left / 100, c.getGreen() * left / 100, c.getBlue() * left / 100, c.getAlpha());
    }

    /**
     * Averages every channel, including alpha, with integer division rounding down.
     */
    public static Color blend(Color c1, Color c2) {
        return new Color((c1.getRed() + c2.getRed()) / 2, (c1.getGreen() + c2.getGreen()) / 2, (c1.getBlue() + c2.getBlue()) / 2, (c1.getAlpha() + c2.getAlpha()) / 2);
    }

    /**
     * weight is the share of c2: 0 returns c1, 1 returns c2, and channels are truncated to int.
     */
    public static Color blend(Color c1, Color c2, double weight) {
        double inv = 1d - weight;
        if (c1 == null) {
            throw new NullPointerException("Color c1 is null");
        }
        if (c2 == null) {
            throw new NullPointerException("Color c2 is null");
        }
        return new Color(
            (int) (c1.getRed() * inv + c2.getRed() * weight),
            (int) (c1.getGreen() * inv + c2.getGreen() * weight),
            (int) (c1.getBlue() * inv + c2.getBlue() * weight),
            (int) (c1.getAlpha() * inv + c2.getAlpha() * weight)
        );
    }

    /**
     * Blends the color with the text color until its gray level is within
     * the given distance of the text color's gray level.
     */
    private static Color dilute(Color c, int distance) {
        // Each pass averages c with text, roughly halving the gray-level gap; with text at gray
        // 255, c at 100 and distance 40, it takes two blends (about 177, then about 216).
        int targetLevel = grayLevel(text);
        while (Math.abs(targetLevel - grayLevel(c)) > distance) {
            c = blend(c, text);
        }
        return c;
    }

}
