package net.milenix.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A JList whose items are rendered as check boxes. Clicking the check box
 * of the selected item, or pressing space, toggles the selection state of
 * the item.
 * <p>
 * The model to be used with this component is a list of {@link Selectable}
 * objects.
 *
 * @param <E>
 *          The type of the object encapsulated by the Selectable object.
 */
@SuppressWarnings("serial")
public class JCheckBoxList<E> extends JList<Selectable<E>> {

    /**
     * Not used by the renderer in this class.
     */
    protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    private Icon checkIcon;

    /**
     * Creates an empty <code>JCheckBoxList</code>.
     */
    public JCheckBoxList() {
        this(false);
    }

    /**
     * Creates a <code>JCheckBoxList</code> with the ListModel specified.
     * 
     * @param dataModel
     *          The model for data to be used in this list.
     */
    public JCheckBoxList(ListModel<Selectable<E>> dataModel) {
        super(dataModel);
        init(false);
    }

    /**
     * Creates a <code>JCheckBoxList</code> with the data specified.
     * 
     * @param listData
     *          The data to use for this list.
     */
    public JCheckBoxList(Selectable<E>[] listData) {
        super(listData);
        init(false);
    }

    /**
     * Creates an empty <code>JCheckBoxList</code>.
     * 
     * @param checkOnSelect
     *          whether clicking anywhere on the selected item should
     *          toggle the selection of the item.
     */
    public JCheckBoxList(boolean checkOnSelect) {
        init(checkOnSelect);
    }

    private void init(boolean checkOnSelect) {
        setCellRenderer(new CheckBoxCellRenderer<>());
        // The check box icon width from the current look and feel is the clickable hit area. It is
        // looked up once, so a later look-and-feel change does not update it.
        checkIcon = UIManager.getIcon("CheckBox.icon");
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int index = locationToIndex(e.getPoint());
                // Toggles only when the pressed row is already the selected row; -1 means the
                // press was outside every row.
                if ( (index != -1) && (index == getSelectedIndex())) {
                    Selectable s = getModel().getElementAt(index);
                    Point p = e.getPoint();
                    // Assumes the check box icon sits at the left edge of the cell. Without
                    // checkOnSelect, a click on the item text only selects the row.
                    if (checkOnSelect || p.x <= checkIcon.getIconWidth()) {
                        s.toggleSelection();
                        repaint();
                    }
                }
            }
        });

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                    int index = getSelectedIndex();
                    if (index != -1) {
                        Selectable s = getModel().getElementAt(index);
                        s.toggleSelection();
                        repaint();
                    }
                }
            }
        });
        // The mouse and key handlers act on getSelectedIndex() alone, so with multiple selection
        // only one of the selected items would toggle.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public JCheckBoxList small() {
        Font f = getFont();
        // Shrinks by 3 points but never below 9: 14 becomes 11, 10 becomes 9. A font below 9 is
        // enlarged to 9.
        float newSize = Math.max(f.getSize2D() - 3, 9);
        setFont(f.deriveFont(newSize));
        return this;
    }

    public class CheckBoxCellRenderer<E> extends JCheckBox implements ListCellRenderer<Selectable<E>> {

        /**
         * Captured once from the JCheckBox defaults and used to restore unselected rows after a
         * selected row has been painted.
         */
        private Color fg = getForeground();
        private Color bg = getBackground();

        @Override
        public Component getListCellRendererComponent(JList<? extends Selectable<E>> list,
                                                      Selectable<E> value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            setBackground(isSelected ? getSelectionBackground() : bg);
            setForeground(isSelected ? getSelectionForeground() : fg);
            // The box shows the item's own selection state, not whether the list row is selected.
            setSelected(value.isSelected());
            setFocusPainted(false);
            setBorderPainted(true);
            setText(value.toString());
            // Reapplied on every call so that small() and later font changes reach the rows.
            setFont(JCheckBoxList.this.getFont());
            return this;
        }
    }

}
