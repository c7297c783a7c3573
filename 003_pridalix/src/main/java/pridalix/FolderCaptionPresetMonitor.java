package pridalix;

import se.dradedex.component.StateMonitor;

class FolderCaptionPresetMonitor extends StateMonitor {
	final FolderSectionPanel parent;

	FolderCaptionPresetMonitor(FolderSectionPanel parent) {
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
