/*
 * Shows a modal information dialog on the thumbnail column count when a mouse button is released.
 */
package pridalix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

class ThumbColumnsInfoListener extends MouseAdapter {
  final ImagesSectionPanel parent;

  ThumbColumnsInfoListener(ImagesSectionPanel parent) {
    this.parent = parent;
  }

  /**
   * Explains how the column count of the thumbnails is used.
   */
  @Override
  public void mouseReleased(MouseEvent e) {
    Gui gui = parent.outer.gui;
    // Wrapping the text in html lets Swing render any markup in the translated message.
    JOptionPane.showMessageDialog(gui.window, "<html>" + gui.getText("ui.thumbColumnsInfo") + "</html>", gui.getText("ui.columns"), JOptionPane.INFORMATION_MESSAGE);
  }
}
