package se.dradedex.component;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * An editable two column table of names and values. The last row is always empty; filling it in
 * adds a new entry. Rows without a name are left out of {@link #getMap()}.
 */
public class JMapTable extends JTable {

    private final DefaultTableModel model;

    public JMapTable() {
        super(new DefaultTableModel(new Object[] {"Name", "Value"}, 0));
        model = (DefaultTableModel) getModel();
        model.addRow(new Object[] {"", ""});
    }

    public void setHeaderNames(String nameHeader, String valueHeader) {
        getColumnModel().getColumn(0).setHeaderValue(nameHeader);
        getColumnModel().getColumn(1).setHeaderValue(valueHeader);
        if (getTableHeader() != null) {
            getTableHeader().repaint();
        }
    }

    public void clear() {
        if (isEditing()) {
            getCellEditor().cancelCellEditing();
        }
        model.setRowCount(0);
        model.addRow(new Object[] {"", ""});
    }

    /**
     * Adds the entries before the empty last row; values are shown by their string form.
     */
    public void putAll(Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            model.insertRow(model.getRowCount() - 1,
                    new Object[] {String.valueOf(e.getKey()), e.getValue() == null ? "" : e.getValue().toString()});
        }
    }

    /**
     * The entries in table order; an edit in progress is taken along.
     */
    public Map<String, String> getMap() {
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            String name = String.valueOf(model.getValueAt(row, 0)).trim();
            if (!name.isEmpty()) {
                map.put(name, String.valueOf(model.getValueAt(row, 1)));
            }
        }
        return map;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        super.setValueAt(value, row, column);
        // Filling in the empty last row opens a new one
        if (convertRowIndexToModel(row) == model.getRowCount() - 1 && value != null && !value.toString().isEmpty()) {
            model.addRow(new Object[] {"", ""});
        }
    }
}
