/*
 * Filters the explorer's objects by the words typed in a text field. Each change of the field
 * makes the explorer re-apply its filters and refresh its status bar. test decides for one object
 * whether it passes. The close button only hands its event on to the explorer's
 * closeFilterBarAction.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;

/**
 * A bar below the explorer that shows only the objects matching the words typed: each word must
 * begin one of the object's keywords, or occur in its name, title or caption.
 */
public class JFilterBar extends JPanel {

    private final MileNixExplorer context;
    public final JSmartTextField keywordsField = new JSmartTextField(30);

    public JFilterBar(MileNixExplorer context) {
        super(new BorderLayout(6, 0));
        this.context = context;
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, MileNixColor.border),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        add(new JLabel(Msg.get("edit.filterBar")), BorderLayout.WEST);
        add(keywordsField, BorderLayout.CENTER);
        JButton close = new JButton(Icons.small("close"));
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.setFocusable(false);
        close.addActionListener(e -> context.closeFilterBarAction.actionPerformed(e));
        add(close, BorderLayout.EAST);
        StateMonitor.monitoring(keywordsField).whenChanged(c -> changed());
    }

    private void changed() {
        context.applyFilters();
        context.updateStatusBar();
    }

    /**
     * True if ao matches the words typed; everything matches an empty field.
     */
    public boolean test(AlbumObject ao) {
        String text = keywordsField.getText().trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return true;
        }
        // A missing title or caption adds only an empty string. A split word has no whitespace, so
        // it can never match across the spaces that join the fields.
        String all = (ao.getName() + " " + nonNull(ao.getTitle()) + " " + nonNull(ao.getComment())).toLowerCase(Locale.ROOT);
        // Every word must match, but each may match in its own way: for "sea boat", a keyword
        // "Seaside" satisfies "sea" by prefix, and a name "Boat trip" satisfies "boat" by
        // substring.
        for (String word : text.split("\\s+")) {
            // A null keyword set leaves only the text match for that word.
            boolean keyword = ao.getKeywordSet() != null && ao.getKeywordSet().stream()
                    .anyMatch(k -> k.toLowerCase(Locale.ROOT).startsWith(word));
            if (!keyword && !all.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }
}
