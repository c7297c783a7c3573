package pridalix;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JTabbedPane;

import se.dradedex.component.ControlPanel;

/**
 * Sidebar page: the box settings tabs sit in the centre and the ordering list sits to the east.
 */
class SidebarPage
extends ControlPanel {
    ControlPanel sidebarOrdering;
    JTabbedPane sidebarTabs;
    final SkinPanel outer;

    /**
     * The caller must pass a BorderLayout.
     */
    SidebarPage(SkinPanel outer, LayoutManager layoutManager) {
        super(layoutManager);
        this.outer = outer;
        this.sidebarOrdering = new SidebarOrderingPanel(this);
        this.sidebarTabs = new SidebarTabs(this);
        ((BorderLayout)this.getLayout()).setVgap(0);
        ((BorderLayout)this.getLayout()).setHgap(0);
        this.sidebarTabs.setBorder(this.outer.gui.emptyBorder);
        this.add(this.sidebarTabs);
        this.add(this.sidebarOrdering, "East");
    }
}
