/*
 * Lays out the tracking-consent and cookie-policy controls. Two checkboxes start unchecked and
 * carry tooltips, a short field sets how long the notice stays, and a URL field sits above a
 * wrapped italic hint beside an info icon. All texts come from the gui of the SkinPanel reached
 * through AdvancedPage as outer.outer.
 */
package pridalix;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.WrappableJLabel;

/**
 * Settings panel for tracking consent and the cookie policy notice, built inside the AdvancedPage
 * panel and reached through its cookiePolicyPanel field.
 */
class CookiePolicyPanel
extends ControlPanel {
    JCheckBox askTrackingConsent;
    JCheckBox showCookiePolicy;
    JTextField cookiePolicyStay;
    JTextField cookiePolicyUrl;
    WrappableJLabel cookiePolicyUrlInfo;
    final AdvancedPage outer;

    CookiePolicyPanel(AdvancedPage outer, String title) {
        super(title);
        this.outer = outer;
        this.askTrackingConsent = new JCheckBox(this.outer.outer.gui.getText("ui.askTrackingConsent"), false);
        this.showCookiePolicy = new JCheckBox(this.outer.outer.gui.getText("ui.showCookiePolicy"), false);
        // Starts with the text "8" in a 3-column field; the "s" label added after it marks the
        // value as seconds.
        this.cookiePolicyStay = new JSmartTextField("8", 3);
        this.cookiePolicyUrl = new JSmartTextField(20);
        // The HTML wrapper renders the hint in italics, and its preferred width is set to 320 just
        // below.
        this.cookiePolicyUrlInfo = new WrappableJLabel("<html><i>" + this.outer.outer.gui.getText("ui.cookiePolicyUrlInfo") + " </i></html>");
        this.askTrackingConsent.setToolTipText(this.outer.outer.gui.getText("ui.askTrackingConsentInfo"));
        this.showCookiePolicy.setToolTipText(this.outer.outer.gui.getText("ui.showCookiePolicyInfo"));
        this.cookiePolicyUrlInfo.setPreferredWidth(320);
        this.add(this.askTrackingConsent);
        this.add("br", this.showCookiePolicy);
        // The stay label, field and "s" unit are added right after showCookiePolicy without a "br"
        // constraint, unlike the URL row.
        this.add(" ", new JLabel(this.outer.outer.gui.getText("ui.stay")));
        this.add("", this.cookiePolicyStay);
        this.add("", new JLabel("s"));
        this.add("br", new JLabel("URL"));
        this.add("tab", this.cookiePolicyUrl);
        // The info icon is taken from the SkinPanel, so it is shared with the other pages.
        this.add("br", new JLabel(this.outer.outer.infoIcon));
        this.add("tab", this.cookiePolicyUrlInfo);
    }
}
