/*
 * Builds the sort part of the filtering box: a checkbox that turns sorting on, a title field and a
 * table of sort variables, with the field and table enabled only while the checkbox is ticked.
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

class SortOptionsPanel extends ControlPanel {
	JCheckBox useSort;
	JTextField sortLabel;
	JVariablesPanel sortPanel;
	JTable sortData;
	final FilteringPanel parent;

	SortOptionsPanel(FilteringPanel parent) {
		this.parent = parent;
		useSort = new JCheckBox(parent.owner.gui.getText("ui.useSort"));
		// Starts with the translated default title and is 16 columns wide.
		sortLabel = new JSmartTextField(parent.owner.gui.getText("ui.sortBy"), 16);
		sortPanel = new JVariablesPanel(parent.owner.gui.texts);
		// The table comes from sortPanel, so its rows are the ones that panel shows.
		sortData = sortPanel.getTable();

		// The panel is 320 by 80, half the height of the filters panel.
		sortPanel.setDimensions(new Dimension(320, 80));
		// sortLabel and sortPanel follow useSort's checked state, re-applied whenever that
		// checkbox changes.
		StateMonitor.monitoring(new JComponent[] {useSort}).onChange(src -> {
			boolean us = useSort.isSelected();
			sortLabel.setEnabled(us);
			sortPanel.setEnabled(us);
		});

		add("", useSort);
		add("tab", new JLabelFor(parent.owner.gui.getText("ui.boxTitle"), sortLabel));
		add("tab", sortLabel);
		// A new row that stretches the table panel to the full width.
		add("br hfill", sortPanel);
	}
}
