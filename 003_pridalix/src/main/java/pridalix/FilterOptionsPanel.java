/*
 * Builds the filter half of FilteringPanel: an on/off checkbox, a box title, a stay-visible option
 * and a table of filter variables. The title, the option and the table are enabled from the
 * checkbox state whenever that state changes. Texts come through FilteringPanel's owner.
 */
package pridalix;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.StateMonitor;

class FilterOptionsPanel extends ControlPanel {
	JCheckBox useFilters;
	JTextField filterLabel;
	JCheckBox showEmptyFilters;
	JVariablesPanel filtersPanel;
	JTable filterData;
	final FilteringPanel parent;

	FilterOptionsPanel(FilteringPanel parent) {
		this.parent = parent;
		useFilters = new JCheckBox(parent.owner.gui.getText("ui.useFilters"));
		filterLabel = new JSmartTextField(parent.owner.gui.getText("ui.filter"), 16);
		showEmptyFilters = new JCheckBox(parent.owner.gui.getText("ui.stayVisibleIfNothingToFilter"));
		// The variables panel is given the same texts bundle that Gui uses for its own labels.
		filtersPanel = new JVariablesPanel(parent.owner.gui.texts);
		filterData = filtersPanel.getTable();

		showEmptyFilters.setToolTipText(parent.owner.gui.getText("ui.stayVisibleIfNothingToFilterInfo"));
		// The panel is 320 by 160, twice the height of the sort panel's 320 by 80.
		filtersPanel.setDimensions(new Dimension(320, 160));
		// The label, empty-filter checkbox and filters table follow useFilters' checked state,
		// re-applied whenever that checkbox changes.
		StateMonitor.monitoring(new JComponent[] {useFilters}).onChange(src -> {
			// Each change reads the checkbox again and sets all three controls from it, so
			// unticking and reticking restores them together.
			boolean uf = useFilters.isSelected();
			filterLabel.setEnabled(uf);
			showEmptyFilters.setEnabled(uf);
			filtersPanel.setEnabled(uf);
		});

		// The checkbox, title and option share the first row at tab stops. "br hfill" puts the
		// table on its own row, stretched to the panel width.
		add("", useFilters);
		add("tab", new JLabelFor(parent.owner.gui.getText("ui.boxTitle"), filterLabel));
		add("tab", filterLabel);
		add("tab", showEmptyFilters);
		add("br hfill", filtersPanel);
	}
}
