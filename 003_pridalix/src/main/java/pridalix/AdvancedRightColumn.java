package pridalix;

import se.dradedex.component.ControlPanel;

/**
 * Right column of the AdvancedPage, stacking image, SEO and cookie settings.
 */
class AdvancedRightColumn
extends ControlPanel {
    final AdvancedPage outer;

    AdvancedRightColumn(AdvancedPage outer) {
        this.outer = outer;
        // Relies on AdvancedPage assigning these panels before it constructs this one.
        this.add("hfill", this.outer.imageRelatedPanel);
        this.add("br hfill", this.outer.seoPanel);
        this.add("br hfill", this.outer.cookiePolicyPanel);
    }
}
