package pridalix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

class ShopCouponsInfoListener extends MouseAdapter
{
	final ShopPricesPanel parent;

	ShopCouponsInfoListener(ShopPricesPanel parent)
	{
		this.parent = parent;
	}

	/**
	 * Shows the coupon format help. The code examples are fixed literals, while the format line
	 * and the hints come from localized text.
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		// The text is rendered as HTML, so the "<" in the date example is written as "&lt;". A raw
		// "<" would be read as the start of a tag.
		String shopCouponsInfo =
		"<html><b><kbd>" + parent.outer.outer.gui.getText("ui.shopCouponsFormat") + "</kbd></b>" +
		"<br><br>" +
		"<b>" + parent.outer.outer.gui.getText("ui.examples") + ":" + "</b>" +
		"<br><br>" +
		"<kbd>5OFF=5.0</kbd><br>" +
		"<i>" + parent.outer.outer.gui.getText("ui.couponExample1Hint") + "</i><br><br>" +
		"<kbd>XMAS=20% &lt;2016-12-24</kbd><br>" +
		"<i>" + parent.outer.outer.gui.getText("ui.couponExample2Hint") + "</i><br><br>" +
		"<kbd>MIN10=30% 10+</kbd><br>" +
		"<i>" + parent.outer.outer.gui.getText("ui.couponExample3Hint") + "</i><br><br>" +
		"<i>" + parent.outer.outer.gui.getText("ui.noCurrencySign") + "</i>" +
		"</html>";
		JOptionPane.showMessageDialog(parent.outer.outer.gui.window, shopCouponsInfo, parent.outer.outer.gui.getText("ui.format"), JOptionPane.INFORMATION_MESSAGE);
	}
}
