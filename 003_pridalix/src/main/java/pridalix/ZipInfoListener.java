/*
 * Shows a modal information dialog on the download choices when a mouse button is released, and
 * reaches the gui through the DownloadPanel's owner.
 */
package pridalix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

class ZipInfoListener extends MouseAdapter {
	final DownloadPanel parent;

	ZipInfoListener(DownloadPanel parent) {
		this.parent = parent;
	}

	/**
	 * Explains what each download choice offers.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		Gui gui = parent.owner.gui;
		// The call blocks until the user closes the dialog.
		JOptionPane.showMessageDialog(gui.window, "<html>" + gui.getText("ui.offerDownloadInfo") + "</html>", gui.getText("ui.offerDownload"), JOptionPane.INFORMATION_MESSAGE);
	}
}
