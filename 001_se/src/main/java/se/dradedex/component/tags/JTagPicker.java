/*
 * Lists tag strings in wrapping rows inside a scroll pane that scrolls only vertically and prefers
 * to be at most three rows tall. Dragging copies the selected tags out as a TagsTransferable built
 * from the list's selection at the moment the drag starts.
 */
package se.dradedex.component.tags;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

/**
 * The known tags (keywords), shown side by side in rows, from which the user drags one or more
 * (selected) tags onto the objects they are to be added to.
 */
public class JTagPicker extends JScrollPane {

    private final JList<String> list;

    public JTagPicker(ListModel<String> tags) {
        list = new JList<>(tags);
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // With HORIZONTAL_WRAP, a visible row count of -1 fits as many cells in a row as the
        // available width allows, then wraps.
        list.setVisibleRowCount(-1);
        list.setDragEnabled(true);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
                // Padding of 6 pixels on the sides keeps tags in the same row apart.
                label.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
                return label;
            }
        });
        list.setTransferHandler(new TransferHandler() {
            @Override
            public int getSourceActions(JComponent c) {
                return COPY;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                // With nothing selected no transferable is made, so no drag starts.
                return list.isSelectionEmpty() ? null : new TagsTransferable(list.getSelectedValuesList());
            }
        });
        setViewportView(list);
        setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
        setBorder(BorderFactory.createEmptyBorder());
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Without a fixed cell height, a row is estimated as the font's line height plus the
        // renderer's 2 + 2 border. A 16-pixel line height gives 20, capping the preferred height
        // at 64.
        int rowHeight = list.getFixedCellHeight() > 0 ? list.getFixedCellHeight()
                : list.getFontMetrics(list.getFont()).getHeight() + 4;
        return new Dimension(d.width, Math.min(d.height, rowHeight * 3 + 4));
    }
}
