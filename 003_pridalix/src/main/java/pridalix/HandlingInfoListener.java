/*
 * Shows a help dialog for the handling-fee format when the mouse is released over the component
 * this listener is attached to. Its texts and parent window come from the Gui reached through
 * parent.outer.outer.gui.
 */
package pridalix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

class HandlingInfoListener extends MouseAdapter
{
	final ShopPricesPanel parent;

	HandlingInfoListener(ShopPricesPanel parent)
	{
		this.parent = parent;
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		// The text is rebuilt on each release as HTML. The three <kbd> examples are fixed
		// literals, while the heading, hints and currency note are looked up with getText.
		String handlingInfo =
		"<html><b><kbd>" + parent.outer.outer.gui.getText("ui.handlingFormat") + "</kbd></b>" +
		"<br><br>" +
		"<b>" + parent.outer.outer.gui.getText("ui.examples") + ":" + "</b>" +	
		"<br><br>" +
		"<kbd>2.0</kbd><br>" +
		"<i>" + parent.outer.outer.gui.getText("ui.handlingExample1Hint") + "</i><br><br>" +
		"<kbd>0.0+0.1</kbd><br>" +
		"<i>" + parent.outer.outer.gui.getText("ui.handlingExample2Hint") + "</i><br><br>" +
		"<kbd>1.0+0+0.1</kbd><br>" +
		"<i>" + parent.outer.outer.gui.getText("ui.handlingExample3Hint") + "</i><br><br>" +
		"<i>" + parent.outer.outer.gui.getText("ui.noCurrencySign") + "</i>" +
		"</html>";
		JOptionPane.showMessageDialog(parent.outer.outer.gui.window, handlingInfo, parent.outer.outer.gui.getText("ui.format"), JOptionPane.INFORMATION_MESSAGE);
	}
}
