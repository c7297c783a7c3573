/*
 * Enables the new-images box controls only while a source other than the first is chosen in
 * SearchNewPanel's combo.
 */
package pridalix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SearchNewSourceListener implements ActionListener {
	final SearchNewPanel parent;

	SearchNewSourceListener(SearchNewPanel parent) {
		this.parent = parent;
	}

	/**
	 * Index 0 is "none", which disables the other new-images controls.
	 */
	public void actionPerformed(ActionEvent evt) {
		// An index of -1, meaning no selection, also turns the controls off.
		boolean on = parent.searchNewSource.getSelectedIndex() > 0;
		parent.searchNewLabel.setEnabled(on);
		parent.searchNewDays.setEnabled(on);
		parent.searchNewReference.setEnabled(on);
		parent.searchNewSinceLastVisit.setEnabled(on);
	}
}
