package pridalix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Gui$2$25$1 implements ActionListener {
	final Gui$2$25 parent;

	Gui$2$25$1(Gui$2$25 parent) {
		this.parent = parent;
	}

	/**
	 * Index 0 is "none", which disables the other new-images controls.
	 */
	public void actionPerformed(ActionEvent evt) {
		boolean on = parent.searchNewSource.getSelectedIndex() > 0;
		parent.searchNewLabel.setEnabled(on);
		parent.searchNewDays.setEnabled(on);
		parent.searchNewReference.setEnabled(on);
		parent.searchNewSinceLastVisit.setEnabled(on);
	}
}
