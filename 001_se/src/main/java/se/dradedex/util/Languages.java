package se.dradedex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;

/**
 * The languages the program has texts in.
 */
public class Languages {

    private Languages() {
    }

    /**
     * An item for each translation in the texts folder: texts.properties is English and
     * texts_xx.properties (or texts_xx_YY.properties) is language xx (of country YY). The items
     * hold the code, such as "de" or "pt_BR", and show the language's own name, e.g. "Deutsch".
     */
    public static DefaultComboBoxModel<Item> modelFrom(File textsDir) {
        List<Item> items = new ArrayList<>();
        String[] names = textsDir.list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("texts(_\\w+)?\\.properties")) {
                    String code = name.equals("texts.properties") ? "en" : name.substring(6, name.length() - 11);
                    Locale locale = Locale.forLanguageTag(code.replace('_', '-'));
                    String label = locale.getDisplayName(locale);
                    Item item = new Item(code, label.isEmpty() ? code : label.substring(0, 1).toUpperCase(locale) + label.substring(1));
                    if (!items.contains(item)) {
                        items.add(item);
                    }
                }
            }
        }
        items.sort(Comparator.comparing(Item::toString, String.CASE_INSENSITIVE_ORDER));
        return new DefaultComboBoxModel<>(items.toArray(new Item[0]));
    }
}
