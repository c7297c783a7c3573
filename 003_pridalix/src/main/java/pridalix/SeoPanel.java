/*
 * Builds the SEO title field and the prevent-indexing checkbox, with labels and tooltips taken
 * from the gui reached through outer.outer.
 */
package pridalix;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextField;

/**
 * Search engine optimization settings of the AdvancedPage page.
 */
class SeoPanel
extends ControlPanel {
    JTextField titleSEOText;
    JCheckBox preventIndexing;
    final AdvancedPage outer;

    SeoPanel(AdvancedPage outer, String title) {
        super(title);
        this.outer = outer;
        this.titleSEOText = new JSmartTextField(24);
        // No selection argument is given, so the checkbox starts unselected.
        this.preventIndexing = new JCheckBox(this.outer.outer.gui.getText("ui.preventIndexing"));
        this.titleSEOText.setToolTipText(this.outer.outer.gui.getText("ui.titleSEOTextInfo"));
        this.preventIndexing.setToolTipText(this.outer.outer.gui.getText("ui.preventIndexingInfo"));
        this.add(new JLabel(this.outer.outer.gui.getText("ui.titleSEOText")));
        this.add("tab hfill", this.titleSEOText);
        this.add("br", this.preventIndexing);
    }
}
