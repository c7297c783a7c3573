package pridalix;

import javax.swing.JCheckBox;

import se.dradedex.component.ControlPanel;

/**
 * Two-column settings page; the left and right columns take the sub-panels this class creates.
 */
class Gui$2$40
extends ControlPanel {
    ControlPanel serverRelatedPanel;
    ControlPanel imageRelatedPanel;
    ControlPanel googlePanel;
    ControlPanel seoPanel;
    ControlPanel cookiePolicyPanel;
    JCheckBox debugMode;
    ControlPanel leftPanel;
    ControlPanel rightPanel;
    final Gui$2 outer;

    /**
     * Order matters: the sub-panels and debugMode must exist before Gui$2$40$6 and Gui$2$40$7 are
     * built, because those constructors add these fields straight away.
     */
    Gui$2$40(Gui$2 outer) {
        this.outer = outer;
        this.serverRelatedPanel = new Gui$2$40$1(this, this.outer.gui.getText("ui.serverRelated"));
        this.imageRelatedPanel = new Gui$2$40$2(this, this.outer.gui.getText("ui.images"));
        this.googlePanel = new Gui$2$40$3(this, this.outer.gui.getText("ui.googleAnalytics"));
        this.seoPanel = new Gui$2$40$4(this, this.outer.gui.getText("ui.searchEngineOptimization"));
        this.cookiePolicyPanel = new Gui$2$40$5(this, this.outer.gui.getText("ui.trackingConsentAndCookiePolicy"));
        this.debugMode = new JCheckBox(this.outer.gui.getText("ui.debugMode"));
        this.leftPanel = new Gui$2$40$6(this);
        this.rightPanel = new Gui$2$40$7(this);
        this.add(this.leftPanel);
        this.add(this.rightPanel);
    }
}
