/*
 * Shows an information dialog when the mouse is released over the enhance-folders info icon. The
 * Gui comes through the folder panel's outer SkinPanel.
 */
package pridalix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

class EnhanceFoldersInfoListener extends MouseAdapter {
	final FolderSectionPanel parent;

	EnhanceFoldersInfoListener(FolderSectionPanel parent) {
		this.parent = parent;
	}

	/**
	 * Explains what enhancing the first folders does.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		Gui gui = parent.outer.gui;
		// Wrapping the text in html tags lets the dialog render markup inside it.
		JOptionPane.showMessageDialog(gui.window, "<html>" + gui.getText("ui.enhanceFoldersInfo") + "</html>", gui.getText("ui.enhanceFolders"), JOptionPane.INFORMATION_MESSAGE);
	}
}
