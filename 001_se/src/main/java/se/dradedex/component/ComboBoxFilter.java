package se.dradedex.component;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;

/**
 * Takes the items whose text is one of the given names out of a combo box, e.g. look and feels
 * that are not to be offered.
 */
public class ComboBoxFilter {

    public ComboBoxFilter(JComboBox<?> comboBox, String... excludedNames) {
        List<String> excluded = Arrays.asList(excludedNames);
        for (int i = comboBox.getItemCount() - 1; i >= 0; i--) {
            if (excluded.contains(String.valueOf(comboBox.getItemAt(i)))) {
                comboBox.removeItemAt(i);
            }
        }
    }
}
