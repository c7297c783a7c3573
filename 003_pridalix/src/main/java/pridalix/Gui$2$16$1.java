package pridalix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

class Gui$2$16$1 extends MouseAdapter {
  final Gui$2$16 parent;

  Gui$2$16$1(Gui$2$16 parent) {
    this.parent = parent;
  }

  /**
   * Explains how the column count of the thumbnails is used.
   */
  @Override
  public void mouseReleased(MouseEvent e) {
    Gui gui = parent.outer.gui;
    JOptionPane.showMessageDialog(gui.window, "<html>" + gui.getText("ui.thumbColumnsInfo") + "</html>", gui.getText("ui.columns"), JOptionPane.INFORMATION_MESSAGE);
  }
}
