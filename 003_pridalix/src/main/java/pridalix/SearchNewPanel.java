/*
 * Builds the "new images" search box settings: where to collect from, box title, number of days,
 * date reference and the since-last-visit option. Changes of the source combo go to
 * SearchNewSourceListener, which gets this panel.
 */
package pridalix;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;
import se.dradedex.component.JSmartTextField;
import se.dradedex.util.Item;

class SearchNewPanel extends ControlPanel {
	JComboBox searchNewSource;
	JTextField searchNewLabel;
	JTextField searchNewDays;
	JComboBox searchNewReference;
	JCheckBox searchNewSinceLastVisit;
	final SkinPanel owner;

	SearchNewPanel(SkinPanel owner) {
		this.owner = owner;
		// "none" is the first item, so it is selected until another value is chosen;
		// SearchNewSourceListener handles changes to this combo.
		searchNewSource = new JComboBox(new Object[] {
			new Item("none", owner.gui.getText("ui.noSearchNew")),
			new Item("current", owner.gui.getText("ui.currentFolder")),
			new Item("subfolders", owner.gui.getText("ui.subfolders")),
			new Item("tree", owner.gui.getText("ui.wholeAlbum"))
		});
		// Both text fields are 20 columns wide; the days field is plain text, and its tooltip
		// explains the expected value.
		searchNewLabel = new JSmartTextField(20);
		searchNewDays = new JSmartTextField(20);
		// The reference chooses which date counts as "new": date taken, file modification or the
		// time the item was added to the album.
		searchNewReference = new JComboBox(new Object[] {
			new Item("dateTaken", owner.gui.getText("ui.dateTaken")),
			new Item("fileModified", owner.gui.getText("ui.fileModified")),
			new Item("added", owner.gui.getText("ui.addedToAlbum"))
		});
		searchNewSinceLastVisit = new JCheckBox(owner.gui.getText("ui.searchNewSinceLastVisit"));

		// The tooltip names the default title, and the field is filled with that same text below,
		// so an untouched field shows the default.
		searchNewLabel.setToolTipText(owner.gui.getText("ui.default") + ": " + owner.gui.getText("ui.newImages"));
		// The listener is added before any value is loaded, so it also sees selections made when
		// stored settings are applied.
		searchNewSource.addActionListener(new SearchNewSourceListener(this));
		searchNewLabel.setText(owner.gui.getText("ui.newImages"));
		searchNewDays.setToolTipText(owner.gui.getText("ui.searchNewDaysInfo"));
		searchNewSinceLastVisit.setToolTipText(owner.gui.getText("ui.searchNewSinceLastVisitInfo"));

		// The rows follow the controls' declaration order; the since-last-visit checkbox has no
		// label of its own.
		add(new JLabelFor(owner.gui.getText("ui.collectFrom"), searchNewSource));
		add("tab", searchNewSource);
		add("br", new JLabelFor(owner.gui.getText("ui.boxTitle"), searchNewLabel));
		add("tab", searchNewLabel);
		add("br", new JLabelFor(owner.gui.getText("ui.days"), searchNewDays));
		add("tab", searchNewDays);
		add("br", new JLabelFor(owner.gui.getText("ui.reference"), searchNewReference));
		add("tab", searchNewReference);
		add("br tab", searchNewSinceLastVisit);
	}
}
