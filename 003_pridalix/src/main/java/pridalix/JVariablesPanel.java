/*
 * Shows an editable two-column table of field names and labels in a scroll pane, with + and −
 * buttons below it that add or delete rows. The inner VariablesTable is the PersistentList that
 * turns the table rows into stored strings and back. setEnabled passes the state on to the table
 * and both buttons together.
 */
package pridalix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import se.dradedex.milenix.Msg;
import se.dradedex.util.PersistentList;
import se.dradedex.util.SmartResourceBundle;

/**
 * A table of variables with a label each, e.g. the fields offered for filtering or sorting, with
 * buttons to add and remove rows. The table is what binds: it keeps its rows as "name=label"
 * strings, a comma in a cell written as "&amp;#44;" (which pages show as a comma).
 */
class JVariablesPanel extends JPanel {

    private final VariablesTable table;
    private final JScrollPane scrollPane;
    private final JButton addButton = new JButton("+");
    private final JButton removeButton = new JButton("\u2212");

    JVariablesPanel(SmartResourceBundle texts) {
        super(new BorderLayout());
        table = new VariablesTable(new DefaultTableModel(new Object[] {text(texts, "ui.field"), text(texts, "ui.label")}, 0));
        // This Swing client property makes the table commit a cell edit when focus moves
        // elsewhere, so a value typed just before saving reaches getContent.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        scrollPane = new JScrollPane(table);
        addButton.addActionListener(e -> {
            table.model().addRow(new Object[] {"", ""});
            // Opening the new last row's name cell for editing lets the user type at once.
            table.editCellAt(table.getRowCount() - 1, 0);
        });
        removeButton.addActionListener(e -> {
            if (table.isEditing()) {
                // Committing the pending edit first writes its value back before any row indices
                // change.
                table.getCellEditor().stopCellEditing();
            }
            int[] rows = table.getSelectedRows();
            // getSelectedRows is ascending, so removing from the highest index down keeps the
            // remaining indices valid; for selected rows 1 and 3, removing 1 first would shift row
            // 3 to 2.
            for (int i = rows.length - 1; i >= 0; i--) {
                table.model().removeRow(rows[i]);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 2));
        buttons.add(addButton);
        buttons.add(removeButton);
        add(scrollPane);
        add(buttons, BorderLayout.SOUTH);
    }

    JTable getTable() {
        return table;
    }

    /**
     * The size of the table's view.
     */
    void setDimensions(Dimension size) {
        scrollPane.setPreferredSize(size);
        revalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling a container does not disable its children, so the table and buttons are
        // switched explicitly.
        super.setEnabled(enabled);
        table.setEnabled(enabled);
        addButton.setEnabled(enabled);
        removeButton.setEnabled(enabled);
    }

    private static String text(SmartResourceBundle texts, String key) {
        // Uses the bundle's text when the key is translated there, and otherwise falls back to
        // Msg.get for the same key.
        return texts.isTranslated(key) ? texts.getString(key) : Msg.get(key);
    }

    private static class VariablesTable extends JTable implements PersistentList {

        VariablesTable(DefaultTableModel model) {
            super(model);
        }

        DefaultTableModel model() {
            return (DefaultTableModel) getModel();
        }

        @Override
        public List<String> getContent() {
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < getRowCount(); r++) {
                // Only the name is trimmed, and rows whose name is blank are left out of the
                // stored list; the label is kept as typed.
                String name = String.valueOf(getValueAt(r, 0)).trim();
                if (!name.isEmpty()) {
                    // The comma escaping covers the whole joined string, so name "a" with label
                    // "x, y" becomes "a=x&#44; y".
                    rows.add((name + "=" + getValueAt(r, 1)).replace(",", "&#44;"));
                }
            }
            return rows;
        }

        @Override
        public void setContent(List<String> data) {
            // Clearing to zero rows first makes the loaded list replace the table instead of
            // appending to it.
            model().setRowCount(0);
            for (String row : data) {
                // The limit of 2 splits only at the first '=', so "a=b=c" gives name "a" and label
                // "b=c", and a row with no '=' gets an empty label.
                String[] cells = row.replace("&#44;", ",").split("=", 2);
                model().addRow(new Object[] {cells[0], cells.length > 1 ? cells[1] : ""});
            }
        }
    }
}
