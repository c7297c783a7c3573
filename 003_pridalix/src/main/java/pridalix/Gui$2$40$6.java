package pridalix;

import se.dradedex.component.ControlPanel;

/**
 * Left column of the Gui$2$40 panel, stacking server, analytics and debug settings.
 */
class Gui$2$40$6
extends ControlPanel {
    final Gui$2$40 outer;

    Gui$2$40$6(Gui$2$40 outer) {
        this.outer = outer;
        // The sibling panels are created by Gui$2$40 before this one, so they must not be null
        // here.
        this.add("hfill", this.outer.serverRelatedPanel);
        this.add("br hfill", this.outer.googlePanel);
        this.add("br", this.outer.debugMode);
    }
}
