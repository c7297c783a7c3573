/*
 * Fills the sidebar page's tab strip with one tab per sidebar box, each titled by a localized HTML
 * heading with an icon. Each tab shows a settings panel that the SkinPanel, reached as
 * outer.outer, already holds. Those SkinPanel fields must be set before SidebarPage builds this
 * strip. A Swing component has only one parent, so putting a panel in a tab here takes it out of
 * any container that held it before.
 */
package pridalix;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.JTabbedPane;

/**
 * Vertical tab strip for sidebar box settings.
 */
class SidebarTabs
extends JTabbedPane {
    /**
     * This scroll pane is what the shopping cart tab shows; outer.outer.shoppingCart sits inside
     * it.
     */
    JScrollPane shoppingCartPanel;
    /**
     * This scroll pane is what the filtering and sort tab shows; outer.outer.filteringBox sits
     * inside it.
     */
    JScrollPane filteringAndSortPanel;
    final SidebarPage outer;

    SidebarTabs(SidebarPage outer) {
        this.outer = outer;
        // Only the shopping cart and filtering pages get a scroll wrapper, with an empty border so
        // no extra frame is drawn.
        this.shoppingCartPanel = new JScrollPane(this.outer.outer.shoppingCart,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.filteringAndSortPanel = new JScrollPane(this.outer.outer.filteringBox,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.shoppingCartPanel.setBorder(this.outer.outer.gui.emptyBorder);
        this.filteringAndSortPanel.setBorder(this.outer.outer.gui.emptyBorder);
        // LEFT puts the tab titles in a column on the left, with the selected panel to their
        // right.
        this.setTabPlacement(JTabbedPane.LEFT);
        // Tab indexes follow the order of these calls, from 0 for the tag cloud to 12 for custom
        // content. The order matches how SidebarOrderingPanel's list is first filled, but nothing
        // here links the two: dragging rows in that list does not move these tabs.
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.tagCloud") + "</h4></html>", Gui.icon("tag"), this.outer.outer.tagCloudBox);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.folderTree") + "</h4></html>", Gui.icon("site"), this.outer.outer.folderTreeBox);
        // This tab's title uses the key ui.filteringAndSort, whereas the ordering list labels the
        // same box with ui.filtering.
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.filteringAndSort") + "</h4></html>", Gui.icon("filter"), this.filteringAndSortPanel);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.searchNew") + "</h4></html>", Gui.icon("new"), this.outer.outer.searchNewBox);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.downloadZip") + "</h4></html>", Gui.icon("download"), this.outer.outer.downloadBox);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.externalLinks") + "</h4></html>", Gui.icon("external"), this.outer.outer.externalLinksBox);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.map") + "</h4></html>", Gui.icon("location"), this.outer.outer.mapBox);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.shoppingCart") + "</h4></html>", Gui.icon("shopping-cart"), this.shoppingCartPanel);
        // Like every tab except the shopping cart and filtering tabs, this one shows its SkinPanel
        // panel directly, without a scroll pane.
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.feedback") + "</h4></html>", Gui.icon("email-send"), this.outer.outer.feedback);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.facebookBox") + "</h4></html>", Gui.icon("facebook"), this.outer.outer.facebookBox);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.twitterBox") + "</h4></html>", Gui.icon("x"), this.outer.outer.twitterBox);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.instagramBox") + "</h4></html>", Gui.icon("instagram"), this.outer.outer.instagramBox);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.customContent") + "</h4></html>", Gui.icon("edit-document"), this.outer.outer.customSidebar);
    }
}
