package se.dradedex.component;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;

import se.dradedex.util.LaF;

/**
 * A syntax highlighting text area (for code) that takes the dark colour theme when the look and
 * feel is dark.
 */
public class JSmartSyntaxTextArea extends RSyntaxTextArea {

    public JSmartSyntaxTextArea() {
        super();
        applyTheme();
    }

    private void applyTheme() {
        if (!LaF.isDark()) {
            return;
        }
        try (InputStream in = RSyntaxTextArea.class.getResourceAsStream("themes/dark.xml")) {
            // The theme sets the font too; the area's own font is kept.
            Font font = getFont();
            Theme.load(in).apply(this);
            setFont(font);
        } catch (IOException ex) {
            // Keeps the default colours
            System.err.println(ex);
        }
    }
}
