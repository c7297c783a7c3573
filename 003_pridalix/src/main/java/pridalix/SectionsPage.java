/*
 * Shows the section tabs in the center with the section-ordering list on the right-hand edge, with
 * no gaps between them.
 */
package pridalix;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JTabbedPane;

import se.dradedex.component.ControlPanel;

class SectionsPage
extends ControlPanel {
    ControlPanel sectionOrdering;
    JTabbedPane sectionTabs;
    final SkinPanel outer;

    SectionsPage(SkinPanel outer, LayoutManager layoutManager) {
        // The layout passed in must be a BorderLayout: its gaps are later zeroed through a cast,
        // which throws ClassCastException for any other manager.
        super(layoutManager);
        this.outer = outer;
        this.sectionOrdering = new SectionOrderingPanel(this);
        this.sectionTabs = new SectionTabs(this);
        ((BorderLayout)this.getLayout()).setVgap(0);
        ((BorderLayout)this.getLayout()).setHgap(0);
        this.sectionTabs.setBorder(this.outer.gui.emptyBorder);
        // Added without a constraint, the tabs fill the BorderLayout center, and the ordering
        // panel takes the East edge.
        this.add(this.sectionTabs);
        this.add(this.sectionOrdering, "East");
    }
}
