package se.dradedex.component;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A label that falls back to the logical Dialog font, in the same style and size, when its font
 * lacks glyphs for its text, e.g. a decorative title font and a text in Chinese.
 */
public class JFallbackLabel extends JLabel {

    /** The font asked for; the one in use may be the fallback. */
    private Font wantedFont;

    @Override
    public void setFont(Font font) {
        wantedFont = font;
        super.setFont(fontFor(font, getText()));
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        if (wantedFont != null) {
            super.setFont(fontFor(wantedFont, text));
        }
    }

    private static Font fontFor(Font font, String text) {
        if (font != null && text != null && font.canDisplayUpTo(text) != -1) {
            return new Font(Font.DIALOG, font.getStyle(), font.getSize());
        }
        return font;
    }
}
