package pridalix;

import se.dradedex.component.StateMonitor;

/**
 * Sums up the folder thumbnail layout in the tooltip of the columns info icon when the columns or
 * the aspect ratio change.
 */
class FolderColumnsMonitor extends StateMonitor {
	final FolderSectionPanel parent;

	FolderColumnsMonitor(FolderSectionPanel parent) {
		this.parent = parent;
	}

	public void onChange() {
		Gui gui = parent.outer.gui;
		parent.columnsInfo.setToolTipText(gui.getText("ui.columns") + ": " + parent.outer.folderColumns.getValue()
			+ ", " + gui.getText("ui.aspectRatio") + ": " + parent.outer.folderThumbAspectRatio.getSelectedItem());
	}
}
