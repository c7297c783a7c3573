/*
 * Titled panel holding a 16-column text field for the tracking id. Its label and tooltip texts are
 * read through the AdvancedPage's own outer object's gui.
 */
package pridalix;

import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextField;

/**
 * Google Analytics settings of the AdvancedPage: the measurement id, empty for none.
 */
class GoogleAnalyticsPanel
extends ControlPanel {
    JTextField googleAnalyticsId;
    final AdvancedPage outer;

    GoogleAnalyticsPanel(AdvancedPage outer, String title) {
        super(title);
        // outer has to be set before the getText calls below, which reach the Gui through it.
        this.outer = outer;
        this.googleAnalyticsId = new JSmartTextField(16);
        this.googleAnalyticsId.setToolTipText(this.outer.outer.gui.getText("ui.googleAnalyticsIdInfo"));
        this.add(new JLabel(this.outer.outer.gui.getText("ui.trackingId")));
        this.add("tab", this.googleAnalyticsId);
    }
}
