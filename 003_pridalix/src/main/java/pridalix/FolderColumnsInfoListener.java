/*
 * Opens an information dialog about the folder column setting when the mouse is released over the
 * info icon placed beside the columns field.
 */
package pridalix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

class FolderColumnsInfoListener extends MouseAdapter {
	final FolderSectionPanel parent;

	FolderColumnsInfoListener(FolderSectionPanel parent) {
		this.parent = parent;
	}

	/**
	 * Explains how the column count of the folder thumbnails is used.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		Gui gui = parent.outer.gui;
		// The dialog is parented to the settings window and uses the "ui.columns" text as its
		// title.
		JOptionPane.showMessageDialog(gui.window, "<html>" + gui.getText("ui.columnsInfo") + "</html>", gui.getText("ui.columns"), JOptionPane.INFORMATION_MESSAGE);
	}
}
