/*
 * Creates every control of the shopping cart settings, then builds two sub-panels that receive
 * this panel and place its controls, stacked and each stretched to full width. ShopSettingsPanel
 * reads these fields and outer.gui inside its constructor, so outer and all controls must be
 * assigned before the sub-panels are built.
 */
package pridalix;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextField;
import se.dradedex.util.Item;

/**
 * Shopping cart settings: the general options (ShopSettingsPanel) above the prices, handling and
 * coupons (ShopPricesPanel).
 */
class ShoppingCartPanel extends ControlPanel
{
  JCheckBox showShopOnImagePagesOnly;
  JTextField shopLabel;
  JTextField shopId;
  JLabel mandatoryInfo;
  JComboBox shopCurrency;
  JTextField shopSuccessUrl;
  JComboBox showPriceRange;
  JCheckBox usePriceAsSingleOption;
  JCheckBox shopSendAlbumName;
  JCheckBox shopSendFolderPath;
  JCheckBox shopSendItemName;
  JCheckBox shopSameWindowCheckout;
  JCheckBox shopAskPermissionToEmpty;
  ControlPanel shopSettings;
  ControlPanel shopPrices;
  final SkinPanel outer;

  ShoppingCartPanel(SkinPanel outer)
  {
    // Set first because the sub-panels reach the text source through outer.gui.
    this.outer = outer;
    showShopOnImagePagesOnly = new JCheckBox(outer.gui.getText("ui.showShopOnImagePagesOnly"));
    shopLabel = new JSmartTextField(20);
    shopId = new JSmartTextField(20);
    // Shares the single mandatory icon held by SkinPanel.
    mandatoryInfo = new JLabel(outer.mandatory);
    // EUR, as the first entry, is selected when the box is created; ShopSettingsPanel then turns
    // typing off.
    shopCurrency = new JComboBox(new Object[] {"EUR", "USD", "GBP", "AUD", "CAD", "CHF", "CZK", "DKK", "HKD", "HUF", "JPY", "NOK", "NZD", "PLN", "SEK", "SGD"});
    shopSuccessUrl = new JSmartTextField(20);
    // Each Item pairs a stored id (none, lowest, minmax) with a translated label; none, as the
    // first entry, starts selected.
    showPriceRange = new JComboBox(new Object[] {
      new Item("none", outer.gui.getText("ui.none")),
      new Item("lowest", outer.gui.getText("ui.lowestPrice")),
      new Item("minmax", outer.gui.getText("ui.priceRange"))
    });
    usePriceAsSingleOption = new JCheckBox(outer.gui.getText("ui.usePriceAsSingleOption"));
    shopSendAlbumName = new JCheckBox(outer.gui.getText("ui.sendAlbumName"));
    shopSendFolderPath = new JCheckBox(outer.gui.getText("ui.sendFolderPath"));
    // Item name sending and asking before emptying the cart start ticked; the other checkboxes
    // start clear.
    shopSendItemName = new JCheckBox(outer.gui.getText("ui.sendItemName"), true);
    shopSameWindowCheckout = new JCheckBox(outer.gui.getText("ui.sameWindowCheckout"));
    shopAskPermissionToEmpty = new JCheckBox(outer.gui.getText("ui.askPermissionToEmptyCart"), true);
    shopSettings = new ShopSettingsPanel(this);
    shopPrices = new ShopPricesPanel(this);

    add("hfill", shopSettings);
    add("br hfill", shopPrices);
  }
}
