/*
 * A combo box that widens its drop-down when the items need more room. Just before the popup
 * shows, a listener measures the popup's list and widens the list's scroll pane when that width
 * exceeds the combo box's own width.
 */
package se.dradedex.component;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

/**
 * A combo box whose drop-down list is at least as wide as its widest item, so long names can be
 * read in full even when the combo box itself is narrow.
 */
public class JSmartComboBox<E> extends JComboBox<E> {

    public JSmartComboBox() {
        super();
        init();
    }

    public JSmartComboBox(ComboBoxModel<E> model) {
        super(model);
        init();
    }

    private void init() {
        addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // In the basic UI the popup is accessible child 0; anything else is left alone.
                Object child = getAccessibleContext().getAccessibleChild(0);
                if (child instanceof ComboPopup popup) {
                    JList<?> list = popup.getList();
                    JScrollPane scroller = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, list);
                    // Adds the scroll bar width only when there are more items than visible rows.
                    // For example, a 180 px list, a 15 px bar and 1 px insets on each side give
                    // 197.
                    int width = list.getPreferredSize().width
                            + (getItemCount() > getMaximumRowCount() ? scroller.getVerticalScrollBar().getPreferredSize().width : 0)
                            + scroller.getInsets().left + scroller.getInsets().right;
                    // Only widens; a list that fits keeps the combo box's width.
                    if (width > getWidth()) {
                        scroller.setPreferredSize(new Dimension(width, scroller.getPreferredSize().height));
                        // The maximum size is fixed to the same dimensions as the new preferred
                        // size.
                        scroller.setMaximumSize(scroller.getPreferredSize());
                    }
                }
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }
}
