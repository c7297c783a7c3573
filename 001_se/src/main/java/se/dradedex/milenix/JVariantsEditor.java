/*
 * Shows a list of image variants in a two-column table with add and remove buttons. It edits the
 * list handed to setData directly rather than a copy. Every table model event runs
 * updateProperties, so activeProperty and webpProperty follow each add, remove, edit or
 * dataChanged call.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import net.milenix.OutputFormat;
import net.milenix.Variant;

/**
 * Edits a list of image variants: rows of a scale (e.g. 2 for twice the set size) and an output
 * format. The editor works on the list it is given, so edits change that list in place.
 * activeProperty tells whether there are variants, webpProperty whether any is in WebP.
 */
public class JVariantsEditor extends JPanel {

    /**
     * Table model over the edited list of variants.
     */
    public class VariantsModel extends AbstractTableModel {

        /**
         * Replaced by setData with the caller's list. Until then it is an empty list of the
         * editor's own.
         */
        private List<Variant> variants = new ArrayList<>();

        public List<Variant> getVariants() {
            return variants;
        }

        @Override
        public int getRowCount() {
            return variants.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? Msg.get("ui.scale") : Msg.get("ui.imageFormat");
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Float for the scale column makes JTable use its number editor. The format column
            // gets the combo box set up in the constructor.
            return column == 0 ? Float.class : OutputFormat.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Variant v = variants.get(row);
            return column == 0 ? (Object) v.getScale() : v.getFormat();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // Variants are immutable, so an edit replaces the variant
            Variant v = variants.get(row);
            // Only a positive number changes the scale. Typing 0 or -1 leaves the variant as it
            // was.
            if (column == 0 && value instanceof Number && ((Number) value).floatValue() > 0) {
                variants.set(row, new Variant(((Number) value).floatValue(), v.getFormat()));
            } else if (column == 1 && value instanceof OutputFormat) {
                variants.set(row, new Variant(v.getScale(), (OutputFormat) value));
            }
            // Fired even when the value was rejected, so the cell redraws with the value kept. It
            // also refreshes the properties.
            fireTableRowsUpdated(row, row);
        }
    }

    public final BooleanProperty activeProperty = new SimpleBooleanProperty(false);
    public final BooleanProperty webpProperty = new SimpleBooleanProperty(false);
    private final VariantsModel model = new VariantsModel();
    private final JTable table = new JTable(model);
    private final JButton addButton = new JButton("+");
    private final JButton removeButton = new JButton("-");

    public JVariantsEditor() {
        super(new BorderLayout());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Only the formats from availableValues can be picked in the format column.
        table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<>(OutputFormat.availableValues())));
        JScrollPane scroller = new JScrollPane(table);
        scroller.setPreferredSize(new Dimension(220, 110));
        JPanel buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(removeButton);
        add(scroller, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        addButton.addActionListener(e -> {
            List<Variant> variants = model.getVariants();
            // The first variant gets scale 2, and each later one gets half the last, but never
            // less than 0.5. That gives 2, then 1, then 0.5, then 0.5 again.
            float scale = variants.isEmpty() ? 2 : Math.max(0.5f, variants.get(variants.size() - 1).getScale() / 2);
            variants.add(new Variant(scale, OutputFormat.getAlternative()));
            dataChanged();
        });
        removeButton.addActionListener(e -> {
            // Cancels an open cell edit first, so it does not write into a row that the removal
            // has moved or deleted.
            if (table.isEditing()) {
                table.getCellEditor().cancelCellEditing();
            }
            int row = table.getSelectedRow();
            if (row >= 0) {
                model.getVariants().remove(row);
                dataChanged();
            }
        });
        // Remove is enabled only when the panel is enabled and a row is selected.
        table.getSelectionModel().addListSelectionListener(e -> removeButton.setEnabled(isEnabled() && table.getSelectedRow() >= 0));
        // A single listener keeps both properties correct for every kind of change.
        model.addTableModelListener(e -> updateProperties());
        removeButton.setEnabled(false);
    }

    public VariantsModel getModel() {
        return model;
    }

    /**
     * Edits the given list from now on (in place).
     */
    public void setData(List<Variant> variants) {
        // Cancels an open edit, which would otherwise be written into the new list.
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        // Swapping the list without copying means later edits go straight into the caller's list.
        model.variants = variants;
        dataChanged();
    }

    /**
     * Call after the edited list was changed by others.
     */
    public void dataChanged() {
        // Repaints the table and, through the model listener, recomputes both properties.
        model.fireTableDataChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
        addButton.setEnabled(enabled);
        // Keeps the same rule as the selection listener, so enabling the panel does not enable
        // Remove with nothing selected.
        removeButton.setEnabled(enabled && table.getSelectedRow() >= 0);
    }

    private void updateProperties() {
        activeProperty.set(!model.getVariants().isEmpty());
        // True as soon as any variant uses WebP. An empty list makes both properties false.
        webpProperty.set(model.getVariants().stream().anyMatch(v -> v.getFormat() == OutputFormat.WEBP));
    }
}
