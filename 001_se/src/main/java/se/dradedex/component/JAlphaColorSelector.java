/*
 * A color swatch that keeps and shows an alpha channel. Colors go in and out as #AARRGGBB hex,
 * black quadrants behind the swatch make translucency visible, and a hatch over it marks the
 * disabled state. Also converts colors to CSS rgb() and rgba() strings.
 */
package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JTextField;
import javax.swing.UIManager;

public class JAlphaColorSelector extends JColorSelector {

    /**
     * Built lazily from the background color by getDisabledColor and reset by setBackground, so it
     * follows background changes.
     */
    protected TexturePaint disabledColor = null;
    protected int cornerRadius = 8;

    public JAlphaColorSelector(String title, JTextField comp) {
        super(title, comp);
        init();
    }

    public JAlphaColorSelector(JTextField comp) {
        super(comp);
        init();
    }

    public JAlphaColorSelector(String title) {
        super(title);
        init();
    }

    public JAlphaColorSelector() {
        super();
        init();
    }

    /**
     * Listeners get the new value as an eight-digit hex string from getHTMLColor.
     */
    public void setColor(Color color) {
        Color oldColor = this.color;
        this.color = color;
        repaint();
        firePropertyChange("color", oldColor, getHTMLColor());
    }

    public void setBackground(Color bg) {
        super.setBackground(bg);
        disabledColor = null;
        repaint();
    }

    public String getHTMLColor() {
        return toHexValue(color);
    }

    /**
     * Only strings starting with '#' are parsed here, keeping alpha; others go to the superclass.
     * Bad hex throws NumberFormatException, which is swallowed and leaves the color unchanged.
     */
    public void setColor(String htmlColor) {
        try {
            if (htmlColor != null && htmlColor.length() > 0 && htmlColor.charAt(0) == '#') {
                setColor(fromHexValue(htmlColor));
            } else {
                super.setColor(htmlColor);
            }
        } catch (IllegalArgumentException iae) {
            // Ignore
        }
    }

    protected void paintComponent(Graphics g2d) {
        super.paintComponent(g2d);
        Graphics2D g = (Graphics2D) g2d;

        int w = getWidth();
        int h = getHeight();

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        // Everything up to setClip(null) is clipped to the rounded shape, so the second black
        // rectangle, which reaches past w and h, is cut at the edge.
        g.clip(new RoundRectangle2D.Double(0, 0, w, h, cornerRadius, cornerRadius));

        // Black top-left and bottom-right quadrants give a two-tone backdrop, so a
        // half-transparent color shows as two shades.
        g.setColor(Color.black);
        g.fillRect(0, 0, w / 2, h / 2);
        g.fillRect(w / 2, h / 2, w, h);
        g.setColor(color);
        g.fillRect(0, 0, w, h);

        if (!isEnabled()) {
            g.setPaint(getDisabledColor());
            g.fillRect(0, 0, w, h);
        }
        g.setClip(null);

        // The outline is drawn after clearing the clip, inset by one pixel so it stays inside the
        // component.
        g.setColor(isEnabled() ? UIManager.getColor("controlDkShadow") : UIManager.getColor("controlShadow"));
        g.drawRoundRect(0, 0, w - 1, h - 1, cornerRadius, cornerRadius);
    }

    private TexturePaint createDisabledColor(Color c) {
        // A 100-pixel tile of 2-pixel diagonals spaced 6 apart; starting i at -s shifts lines far
        // enough left to cover the tile's lower left corner.
        int s = 100;
        BufferedImage im = new BufferedImage(s, s, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c);
        g.setStroke(new BasicStroke(2));
        for (int i = -s; i <= s; i += 6) {
            g.drawLine(0 + i, 0, s + i, s);
        }
        g.dispose();
        return new TexturePaint(im, new Rectangle(0, 0, s, s));
    }

    private void init() {
        setPreferredSize(new Dimension(24, 20));
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        repaint();
    }

    public String toRGBAString() {
        return toRGBAString(color);
    }

    public String toRGBString() {
        return toRGBString(color);
    }

    /**
     * Any parse failure is printed and the result falls back to black.
     */
    public static String toRGBAString(String hexColor) {
        try {
            return toRGBAString(fromHexValue(hexColor));
        } catch (Exception ex) {
            System.err.println(ex);
            return toRGBAString(Color.black);
        }
    }

    public static String toRGBString(String hexColor) {
        try {
            return toRGBString(fromHexValue(hexColor));
        } catch (Exception ex) {
            System.err.println(ex);
            return toRGBString(Color.black);
        }
    }

    /**
     * Alpha becomes a 0 to 1 fraction; alpha 255 gives 1.0 and alpha 0 gives 0.0.
     */
    public static String toRGBAString(Color c) {
        StringBuilder sb = new StringBuilder();
        sb.append("rgba(");
        sb.append(c.getRed());
        sb.append(',');
        sb.append(c.getGreen());
        sb.append(',');
        sb.append(c.getBlue());
        sb.append(',');
        sb.append(c.getAlpha() / 255.0f);
        sb.append(')');
        return sb.toString();
    }

    public static String toRGBString(Color c) {
        // Fully transparent colors give transparent; any other alpha is dropped.
        if (c.getAlpha() == 0) {
            return "transparent";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("rgb(");
        sb.append(c.getRed());
        sb.append(',');
        sb.append(c.getGreen());
        sb.append(',');
        sb.append(c.getBlue());
        sb.append(')');
        return sb.toString();
    }

    protected static String toHexValue(Color c) {
        // getRGB already carries alpha in the top byte, so masking and re-adding it keeps the same
        // value. Color(255,0,0,128) gives #80ff0000 in lowercase, and zero-alpha blue gives ff
        // padded to #000000ff.
        int value = c.getRGB();
        value &= 0x00FFFFFF;
        value |= (c.getAlpha() << 24);
        return '#' + leftPad(Integer.toHexString(value), '0', 8);
    }

    private static String leftPad(String s, char c, int n) {
        if (s.length() >= n) {
            return s;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n - s.length(); i++) {
            sb.append(c);
        }
        sb.append(s);
        return sb.toString();
    }

    protected static Color fromHexValue(String hexColor) {
        if (hexColor == null || hexColor.length() == 0) {
            throw new IllegalArgumentException("Cannot convert '" + hexColor + "' to a Color");
        }

        // The first character is assumed to be '#' and skipped. Under eight characters, such as
        // #FF0000, the value is read as opaque RGB. Longer input, such as #80FF0000, is parsed as
        // a long so values above the int range fit, then cast to int with alpha kept.
        if (hexColor.length() < 8) {
            return new Color(Integer.parseInt(hexColor.substring(1), 16));
        } else {
            return new Color((int) Long.parseLong(hexColor.substring(1), 16), true);
        }
    }

    private Paint getDisabledColor() {
        if (disabledColor == null) {
            disabledColor = createDisabledColor(getBackground());
        }
        return disabledColor;
    }
}
