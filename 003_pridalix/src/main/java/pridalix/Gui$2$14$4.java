package pridalix;

import se.dradedex.component.StateMonitor;

class Gui$2$14$4 extends StateMonitor {
	final Gui$2$14 parent;

	Gui$2$14$4(Gui$2$14 parent) {
		this.parent = parent;
	}

	/**
	 * The folder caption template is visible only while the custom preset is selected.
	 */
	public void onChange() {
		String chosenId = parent.outer.gui.getSelectedValue(parent.outer.folderCaptionPresets);
		parent.folderCaptionPane.setVisible(chosenId.equals("<!--custom-->"));
	}
}
