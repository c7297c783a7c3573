package pridalix;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JTabbedPane;

import se.dradedex.component.ControlPanel;

/**
 * Sidebar page: the box settings tabs sit in the centre and the ordering list sits to the east.
 */
class Gui$2$44
extends ControlPanel {
    ControlPanel sidebarOrdering;
    JTabbedPane sidebarTabs;
    final Gui$2 outer;

    /**
     * The caller must pass a BorderLayout.
     */
    Gui$2$44(Gui$2 outer, LayoutManager layoutManager) {
        super(layoutManager);
        this.outer = outer;
        this.sidebarOrdering = new Gui$2$44$1(this);
        this.sidebarTabs = new Gui$2$44$2(this);
        ((BorderLayout)this.getLayout()).setVgap(0);
        ((BorderLayout)this.getLayout()).setHgap(0);
        this.sidebarTabs.setBorder(this.outer.gui.emptyBorder);
        this.add(this.sidebarTabs);
        this.add(this.sidebarOrdering, "East");
    }
}
