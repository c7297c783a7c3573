package pridalix;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextField;

/**
 * Server related settings of the AdvancedPage: the address of the site and the sitemap.
 */
class ServerRelatedPanel
extends ControlPanel {
    JTextField siteUrl;
    JCheckBox createSitemap;
    final AdvancedPage outer;

    ServerRelatedPanel(AdvancedPage outer, String title) {
        super(title);
        this.outer = outer;
        this.siteUrl = new JSmartTextField(24);
        this.createSitemap = new JCheckBox(this.outer.outer.gui.getText("ui.createSitemap"));
        this.siteUrl.setToolTipText(this.outer.outer.gui.getText("ui.siteUrlInfo"));
        // The sitemap needs the absolute address of the site.
        this.createSitemap.setToolTipText(this.outer.outer.gui.getText("ui.createSitemapInfo"));
        this.add(new JLabel(this.outer.outer.gui.getText("ui.siteUrl")));
        this.add("tab hfill", this.siteUrl);
        this.add("br", this.createSitemap);
    }
}
