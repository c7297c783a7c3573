package pridalix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

class Gui$2$14$3 extends MouseAdapter {
	final Gui$2$14 parent;

	Gui$2$14$3(Gui$2$14 parent) {
		this.parent = parent;
	}

	/**
	 * Explains what enhancing the first folders does.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		Gui gui = parent.outer.gui;
		JOptionPane.showMessageDialog(gui.window, "<html>" + gui.getText("ui.enhanceFoldersInfo") + "</html>", gui.getText("ui.enhanceFolders"), JOptionPane.INFORMATION_MESSAGE);
	}
}
