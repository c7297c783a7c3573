package pridalix;

import se.dradedex.component.ControlPanel;

/**
 * Left column of the AdvancedPage, stacking server, analytics and debug settings.
 */
class AdvancedLeftColumn
extends ControlPanel {
    final AdvancedPage outer;

    AdvancedLeftColumn(AdvancedPage outer) {
        this.outer = outer;
        // The sibling panels are created by AdvancedPage before this one, so they must not be null
        // here.
        this.add("hfill", this.outer.serverRelatedPanel);
        this.add("br hfill", this.outer.googlePanel);
        this.add("br", this.outer.debugMode);
    }
}
