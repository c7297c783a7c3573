/*
 * Puts the SkinPanel's site preview view, reached through SitePage, in the centre of this panel.
 * It first sets the view's preferred size to 520 by 580.
 */
package pridalix;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

class SitePreviewPanel
extends JPanel {
    final SitePage outer;

    SitePreviewPanel(SitePage outer, LayoutManager layoutManager) {
        super(layoutManager);
        this.outer = outer;
        this.outer.outer.sitePreview.getView().setPreferredSize(new Dimension(520, 580));
        this.add(this.outer.outer.sitePreview.getView(), "Center");
    }
}
