package se.dradedex.milenix;

import javax.swing.DefaultComboBoxModel;

/**
 * The skins of the skin chooser, always followed by the entry that leads to more skins. That
 * entry is never selected by the model itself.
 */
public class SkinComboBoxModel extends DefaultComboBoxModel<Object> {

    private static final long serialVersionUID = 1L;

    /** The last entry; choosing it opens the skins site. */
    public static final Object moreSkins = new Object() {
        @Override
        public String toString() {
            return Msg.get("ui.downloadSkins") + "...";
        }
    };

    public SkinComboBoxModel() {
        insertElementAt(moreSkins, 0);
    }

    @Override
    public void addElement(Object item) {
        insertElementAt(item, getSize() - 1);
    }

    @Override
    public void removeAllElements() {
        super.removeAllElements();
        insertElementAt(moreSkins, 0);
    }
}
