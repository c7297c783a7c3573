/*
 * Builds the tag cloud settings form. It covers where tags are collected from, which kinds of item
 * count, the box title, the searched fields, the sort order, font variation and an optional search
 * box. The controls are package fields so that TagCloudSourceListener, registered on the source
 * combo box, can enable or hide them. This constructor only registers that listener and does not
 * fire it. Until an action event arrives on the source box, every control is enabled and the
 * skip-levels pair is visible, even though the first item is selected.
 */
package pridalix;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;
import se.dradedex.component.JSmartTextField;
import se.dradedex.util.Item;

class TagCloudPanel extends ControlPanel {
	JComboBox tagCloudSource;
	JCheckBox tagCloudUseFolders;
	JCheckBox tagCloudUsePages;
	JCheckBox tagCloudUseWebLocations;
	JLabel tagCloudSkipLevelsLabel;
	JSpinner tagCloudSkipLevels;
	JTextField tagCloudLabel;
	JTextField tagCloudFields;
	JComboBox tagCloudSort;
	JComboBox tagCloudSearch;
	JCheckBox tagCloudFontVaries;
	final SkinPanel owner;

	TagCloudPanel(SkinPanel owner) {
		this.owner = owner;
		// Item order is load-bearing: TagCloudSourceListener tests the selected index, 0 for "none"
		// and 2 for "subfolders", so inserting or reordering items changes which controls are
		// enabled or shown.
		tagCloudSource = new JComboBox(new Object[] {
			new Item("none", owner.gui.getText("ui.noTagCloud")),
			new Item("current", owner.gui.getText("ui.currentFolder")),
			new Item("subfolders", owner.gui.getText("ui.subfolders")),
			new Item("tree", owner.gui.getText("ui.wholeAlbum"))
		});
		// Folders starts checked; pages and web locations start unchecked.
		tagCloudUseFolders = new JCheckBox(owner.gui.getText("ui.folders"), true);
		tagCloudUsePages =  new JCheckBox(owner.gui.getText("ui.pages"));
		tagCloudUseWebLocations = new JCheckBox(owner.gui.getText("ui.webLocations"));
		tagCloudSkipLevelsLabel = new JLabel(owner.gui.getText("ui.skipLevels"));
		// Skip levels runs from 0 to 5 in steps of 1 and starts at 1. The listener shows the
		// spinner and its label only when the subfolders source is selected.
		tagCloudSkipLevels = new JSpinner(new SpinnerNumberModel(1, 0, 5, 1));
		// The box title field is 20 columns wide, and its text is set to the ui.labels string
		// further down.
		tagCloudLabel = new JSmartTextField(20);
		tagCloudFields = new JSmartTextField();
		// Each Item pairs a fixed word as its first argument with localized text as its second;
		// the same pattern holds in the search box combo.
		tagCloudSort = new JComboBox(new Object[] {
			new Item("none", owner.gui.getText("ui.unsorted")),
			new Item("name", owner.gui.getText("ui.name")),
			new Item("frequency", owner.gui.getText("ui.frequency"))
		});
		tagCloudSearch = new JComboBox(new Object[] {
			new Item("none", owner.gui.getText("ui.noSearchBox")),
			new Item("above", owner.gui.getText("ui.above")),
			new Item("below", owner.gui.getText("ui.below"))
		});
		tagCloudFontVaries = new JCheckBox(owner.gui.getText("ui.tagCloudFontVaries"));

		tagCloudLabel.setText(owner.gui.getText("ui.labels"));
		tagCloudSource.addActionListener(new TagCloudSourceListener(this));
		tagCloudSkipLevels.setToolTipText(owner.gui.getText("ui.skipLevelsInfo"));
		tagCloudFields.setToolTipText("<html>" + owner.gui.getText("ui.searchFieldsInfo") + "</html>");
		tagCloudFontVaries.setToolTipText(owner.gui.getText("ui.tagCloudFontVariesInfo"));

		// Each JLabelFor is built with the control it labels and is added just before that
		// control.
		add(new JLabelFor(owner.gui.getText("ui.collectFrom"), tagCloudSource));
		add("tab", tagCloudSource);
		// The skip-levels label and spinner share the source row, placed after the combo box.
		add("tab", tagCloudSkipLevelsLabel);
		add("", tagCloudSkipLevels);
		// The three item-kind checkboxes start the next row.
		add("br tab", tagCloudUseFolders);
		add("",tagCloudUsePages);
		add("",tagCloudUseWebLocations);
		add("br", new JLabelFor(owner.gui.getText("ui.boxTitle"), tagCloudLabel));
		add("tab", tagCloudLabel);
		add("br", new JLabelFor(owner.gui.getText("ui.fields"), tagCloudFields));
		add("tab hfill", tagCloudFields);
		add("br", new JLabelFor(owner.gui.getText("ui.sortBy"), tagCloudSort));
		add("tab", tagCloudSort);
		add("tab", tagCloudFontVaries);
		add("br", new JLabelFor(owner.gui.getText("ui.addSearchBox"), tagCloudSearch));
		add("tab", tagCloudSearch);
	}
}
