/*
 * Builds the cart's price-options area, handling-fee field and coupons area, shows both text areas
 * in the gui's monospace font inside titled scroll panes, and adds an info icon for the handling
 * field and another for the coupons. Each icon opens a format dialog through a listener that
 * receives this panel and reaches the gui the same way, through outer.outer.
 */
package pridalix;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;

/**
 * The price options, handling fee and coupons of the shopping cart; the info icons show their
 * formats (HandlingInfoListener, ShopCouponsInfoListener).
 */
class ShopPricesPanel extends ControlPanel
{
  JTextArea shopOptions;
  JScrollPane shopOptionsPane;
  JTextField shopHandling;
  JLabel handlingInfo;
  JTextArea shopCoupons;
  JScrollPane shopCouponsPane;
  JLabel shopCouponsInfo;
  final ShoppingCartPanel outer;

  ShopPricesPanel(ShoppingCartPanel outer)
  {
    this.outer = outer;
    // The local gui is the same object as outer.outer.gui; the listeners reach it through the
    // panel instead.
    Gui gui = outer.outer.gui;
    shopOptions = new JSmartTextArea(5, 30);
    shopOptionsPane = new JScrollPane(shopOptions);
    shopHandling = new JSmartTextField(10);
    handlingInfo = new JLabel(outer.outer.infoIcon);
    shopCoupons = new JSmartTextArea(4, 30);
    shopCouponsPane = new JScrollPane(shopCoupons);
    shopCouponsInfo = new JLabel(outer.outer.infoIcon);

    shopOptions.setFont(gui.mono);
    shopOptions.setToolTipText(gui.getText("ui.shopOptionsInfo"));
    shopOptionsPane.setBorder(BorderFactory.createTitledBorder(gui.getText("ui.shopOptions")));
    shopCoupons.setFont(gui.mono);
    shopCouponsPane.setBorder(BorderFactory.createTitledBorder(gui.getText("ui.shopCoupons")));
    // The listeners act on mouse release, so these plain labels behave as help buttons.
    handlingInfo.addMouseListener(new HandlingInfoListener(this));
    shopCouponsInfo.addMouseListener(new ShopCouponsInfoListener(this));

    add("hfill", shopOptionsPane);
    add("br", new JLabelFor(gui.getText("ui.handling"), shopHandling));
    add("tab", shopHandling);
    // Each info icon is added right after the field or pane whose format it explains.
    add(handlingInfo);
    add("br hfill", shopCouponsPane);
    add(shopCouponsInfo);
  }
}
