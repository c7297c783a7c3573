/*
 * Filters the objects below a view's source by a minimum rating and by the words of a free-text
 * filter, keeping only those that pass both. getTransformer copies the current settings into
 * locals, so a transformer already handed out keeps the settings it was made with. The controls
 * from getUserInterface write the fields and call settingsChanged, which saves the view with its
 * folder.
 */
package net.milenix.views;

import java.awt.FlowLayout;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import se.dradedex.component.StateMonitor;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.Transformer;

/**
 * The objects that match the user's filter: a rating of at least the minimum, and every word of
 * the filter text beginning one of the object's keywords or found in its name, title or caption.
 */
public class CustomFilterView extends View {

    private static final long serialVersionUID = 1L;

    private String text = "";
    private int minRating = 0;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
    }

    public int getMinRating() {
        return minRating;
    }

    public void setMinRating(int minRating) {
        this.minRating = minRating;
    }

    @Override
    public String getName() {
        return Msg.get("view.customFilter");
    }

    /**
     * The words must already be lower-cased. A word passes if it begins any keyword (compared in
     * lower case) or occurs anywhere in the joined name, title and comment, so with no words only
     * the rating counts. Example: words {"sea","jo"} match an object with keyword "Joel" and title
     * "Sea view".
     */
    private static boolean matches(AlbumObject ao, String[] words, int minRating) {
        if (ao.getRating() < minRating) {
            return false;
        }
        // A null title or comment becomes empty. The single spaces between fields mean a word,
        // which never holds whitespace, can't match across two fields.
        String all = (ao.getName() + " " + Objects.toString(ao.getTitle(), "") + " " + Objects.toString(ao.getComment(), "")).toLowerCase(Locale.ROOT);
        Set<String> keywords = ao.getKeywordSet();
        for (String word : words) {
            boolean keyword = keywords != null && keywords.stream().anyMatch(k -> k.toLowerCase(Locale.ROOT).startsWith(word));
            if (!keyword && !all.contains(word)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Transformer getTransformer() {
        // A blank text gives no words at all. Otherwise "  Sea  Sun " becomes {"sea","sun"}.
        String t = text.trim().toLowerCase(Locale.ROOT);
        String[] words = t.isEmpty() ? new String[0] : t.split("\\s+");
        // Copied so the returned transformer doesn't see later edits of minRating.
        int rating = minRating;
        return (source, target) -> {
            for (AlbumObject ao : objectsOf(source)) {
                if (matches(ao, words, rating)) {
                    target.getChildren().add(ao);
                }
            }
        };
    }

    @Override
    public JComponent getUserInterface(ViewAlbumObject vao, MileNixExplorer context) {
        JTextField textField = new JTextField(text, 20);
        // Ratings run from 0 to 5 in steps of 1, and the model's values are Integers, which the
        // listener below casts.
        JSpinner ratingField = new JSpinner(new SpinnerNumberModel(minRating, 0, 5, 1));
        StateMonitor.monitoring(textField).whenChanged(c -> {
            text = textField.getText();
            settingsChanged(vao);
        });
        ratingField.addChangeListener(e -> {
            minRating = (Integer) ratingField.getValue();
            settingsChanged(vao);
        });
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel(Msg.get("view.filterText")));
        panel.add(textField);
        panel.add(new JLabel(Msg.get("view.minRating")));
        panel.add(ratingField);
        return panel;
    }
}
