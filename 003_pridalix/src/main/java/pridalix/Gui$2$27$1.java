package pridalix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

class Gui$2$27$1 extends MouseAdapter {
	final Gui$2$27 parent;

	Gui$2$27$1(Gui$2$27 parent) {
		this.parent = parent;
	}

	/**
	 * Explains what each download choice offers.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		Gui gui = parent.owner.gui;
		JOptionPane.showMessageDialog(gui.window, "<html>" + gui.getText("ui.offerDownloadInfo") + "</html>", gui.getText("ui.offerDownload"), JOptionPane.INFORMATION_MESSAGE);
	}
}
