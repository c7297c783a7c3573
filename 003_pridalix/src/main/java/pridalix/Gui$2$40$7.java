package pridalix;

import se.dradedex.component.ControlPanel;

/**
 * Right column of the Gui$2$40 panel, stacking image, SEO and cookie settings.
 */
class Gui$2$40$7
extends ControlPanel {
    final Gui$2$40 outer;

    Gui$2$40$7(Gui$2$40 outer) {
        this.outer = outer;
        // Relies on Gui$2$40 assigning these panels before it constructs this one.
        this.add("hfill", this.outer.imageRelatedPanel);
        this.add("br hfill", this.outer.seoPanel);
        this.add("br hfill", this.outer.cookiePolicyPanel);
    }
}
