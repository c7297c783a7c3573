package se.dradedex.component;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * An editable combo box of date and time patterns, as used by SimpleDateFormat. Its editor is a
 * {@link JBackgroundTextField}, so an empty pattern can show the pattern used instead.
 */
public class JDatePatternComboBox extends JComboBox<String> {

    private static final String[] PATTERNS = {
        "yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss", "dd.MM.yyyy", "dd/MM/yyyy",
        "MM/dd/yyyy", "d MMM yyyy", "d MMMM yyyy", "MMMM d, yyyy", "EEEE, d MMMM yyyy HH:mm"
    };

    public JDatePatternComboBox() {
        super(PATTERNS);
        setEditable(true);
        setEditor(new BasicComboBoxEditor() {
            @Override
            protected JTextField createEditorComponent() {
                JBackgroundTextField field = new JBackgroundTextField(9);
                field.setBorder(null);
                return field;
            }
        });
    }

    public JBackgroundTextField getEditorComponent() {
        return (JBackgroundTextField) getEditor().getEditorComponent();
    }
}
