/*
 * Lays out the site design page in a BorderLayout, with the SiteTabs strip in the centre and the
 * live preview to the east, both built with no gaps. The constructor casts getLayout() to
 * BorderLayout, so the caller has to pass one.
 */
package pridalix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.MileNixColor;

class SitePage
extends ControlPanel {
    JTabbedPane siteTabs;
    JPanel sitePreviewPanel;
    final SkinPanel outer;

    SitePage(SkinPanel outer, LayoutManager layoutManager) {
        super(layoutManager);
        this.outer = outer;
        this.siteTabs = new SiteTabs(this);
        this.sitePreviewPanel = new SitePreviewPanel(this, new BorderLayout(0, 0));
        ((BorderLayout)this.getLayout()).setVgap(0);
        ((BorderLayout)this.getLayout()).setHgap(0);
        this.siteTabs.setBorder(this.outer.gui.emptyBorder);
        // The tabs' 580 height matches the preferred height that SitePreviewPanel gives the
        // preview, so the two columns line up.
        this.siteTabs.setPreferredSize(new Dimension(720, 580));
        this.siteTabs.setMaximumSize(new Dimension(800, 580));
        this.sitePreviewPanel.setBorder(BorderFactory.createLineBorder(MileNixColor.imageBorder, 2));
        this.add(this.siteTabs);
        this.add(this.sitePreviewPanel, "East");
    }
}
