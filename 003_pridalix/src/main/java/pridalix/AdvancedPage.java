/*
 * Builds the advanced settings page. Five titled sub-panels and a debug checkbox are created
 * first, each given this page and a title from outer.gui.getText. They are then split across a
 * left and a right column panel, which take those fields from this page, and both columns are
 * added here.
 */
package pridalix;

import javax.swing.JCheckBox;

import se.dradedex.component.ControlPanel;

class AdvancedPage
extends ControlPanel {
    ControlPanel serverRelatedPanel;
    ControlPanel imageRelatedPanel;
    ControlPanel googlePanel;
    ControlPanel seoPanel;
    ControlPanel cookiePolicyPanel;
    JCheckBox debugMode;
    ControlPanel leftPanel;
    ControlPanel rightPanel;
    /**
     * The owning SkinPanel; the sub-panels reach the shared gui through it as outer.outer.
     */
    final SkinPanel outer;

    /**
     * Order matters: the sub-panels and debugMode must exist before AdvancedLeftColumn and
     * AdvancedRightColumn are built, because those constructors add these fields straight away.
     */
    AdvancedPage(SkinPanel outer) {
        // Assigned first because every getText call below goes through outer.gui.
        this.outer = outer;
        this.serverRelatedPanel = new ServerRelatedPanel(this, this.outer.gui.getText("ui.serverRelated"));
        this.imageRelatedPanel = new ImageRelatedPanel(this, this.outer.gui.getText("ui.images"));
        this.googlePanel = new GoogleAnalyticsPanel(this, this.outer.gui.getText("ui.googleAnalytics"));
        this.seoPanel = new SeoPanel(this, this.outer.gui.getText("ui.searchEngineOptimization"));
        this.cookiePolicyPanel = new CookiePolicyPanel(this, this.outer.gui.getText("ui.trackingConsentAndCookiePolicy"));
        this.debugMode = new JCheckBox(this.outer.gui.getText("ui.debugMode"));
        this.leftPanel = new AdvancedLeftColumn(this);
        this.rightPanel = new AdvancedRightColumn(this);
        this.add(this.leftPanel);
        this.add(this.rightPanel);
    }
}
