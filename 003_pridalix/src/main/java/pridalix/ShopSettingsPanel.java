/*
 * Lays out the shopping cart's general settings and sets their tooltips. All fields belong to the
 * ShoppingCartPanel passed in, and their texts come through its outer Gui. The rows cover the box
 * title, seller id with sign-up link, currency, success address, price display and the checkout
 * options.
 */
package pridalix;

import javax.swing.JLabel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;
import se.dradedex.component.JLinkLabel;

class ShopSettingsPanel extends ControlPanel
{
  final ShoppingCartPanel parent;

  ShopSettingsPanel(ShoppingCartPanel parent)
  {
    this.parent = parent;
    // Define functionality
    parent.shopId.setToolTipText(parent.outer.gui.getText("ui.sellerIdInfo"));
    parent.mandatoryInfo.setToolTipText(parent.outer.gui.getText("ui.mandatory"));
    parent.shopLabel.setToolTipText(parent.outer.gui.getText("ui.default") + ": " + parent.outer.gui.getText("ui.shoppingCart"));
    // The currency can only be picked from the given choices and cannot be typed in.
    parent.shopCurrency.setEditable(false);
    parent.shopCurrency.setToolTipText(parent.outer.gui.getText("ui.currencyInfo"));
    parent.shopSuccessUrl.setToolTipText(parent.outer.gui.getText("ui.shopSuccessUrlInfo"));
    parent.usePriceAsSingleOption.setToolTipText(parent.outer.gui.getText("ui.usePriceAsSingleOptionInfo"));
    parent.shopSameWindowCheckout.setToolTipText(parent.outer.gui.getText("ui.sameWindowCheckoutInfo"));
    parent.shopSendAlbumName.setToolTipText(parent.outer.gui.getText("ui.sendAlbumNameInfo"));
    // Layout
    add(parent.showShopOnImagePagesOnly);
    add("br", new JLabelFor(parent.outer.gui.getText("ui.boxTitle"), parent.shopLabel));
    add("tab", parent.shopLabel);
    add("br", new JLabelFor(parent.outer.gui.getText("ui.sellerId"), parent.shopId));
    // The mandatory marker sits between the seller id label and its field; its tooltip says the
    // value is required.
    add(parent.mandatoryInfo);
    add("tab", parent.shopId);
    // The sign-up link gets a row of its own under the seller id field.
    add("br tab", new JLinkLabel("https://www.paypal.com/signup/account", parent.outer.gui.getText("ui.signUp")));
    add("br", new JLabelFor(parent.outer.gui.getText("ui.currency"), parent.shopCurrency));
    add("tab", parent.shopCurrency);
    add("br", new JLabelFor(parent.outer.gui.getText("ui.shopSuccessUrl"), parent.shopSuccessUrl));
    add("tab", parent.shopSuccessUrl);
    add("br", new JLabel(parent.outer.gui.getText("ui.showPriceRange")));
    add("tab", parent.showPriceRange);
    add("br", parent.usePriceAsSingleOption);
    // The album name, folder path and item name options share one row, which ends with the
    // 128-character limit note.
    add("br", parent.shopSendAlbumName);
    add("tab", parent.shopSendFolderPath);
    add("tab", parent.shopSendItemName);
    add("", new JLabel(parent.outer.gui.getText("ui.max128Chars")));
    // The checkout options close the panel, one per row.
    add("br", parent.shopSameWindowCheckout);
    add("br", parent.shopAskPermissionToEmpty);
  } // ini section
}
