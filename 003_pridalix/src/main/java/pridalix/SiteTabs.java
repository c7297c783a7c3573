/*
 * Adds fourteen site-design tabs to a left-placed strip, each with a localized HTML heading and an
 * icon. Every tab shows a panel taken from the SkinPanel through outer.outer, and SitePage puts
 * the whole strip in the centre of its layout. Those SkinPanel fields must be set before SitePage
 * builds this strip. A Swing component has one parent, so each panel added here leaves any earlier
 * container.
 */
package pridalix;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.JTabbedPane;

/**
 * Vertical tab strip for the site design settings; each tab shows a page that the SkinPanel
 * instance already holds.
 */
class SiteTabs
extends JTabbedPane {
    /**
     * The top bar tab shows this scroll pane, not outer.outer.topbarTab itself.
     */
    JScrollPane topbarPanel;
    /**
     * The footer tab shows this scroll pane, which wraps outer.outer.footerSettings.
     */
    JScrollPane footerPanel;
    final SitePage outer;

    SiteTabs(SitePage outer) {
        this.outer = outer;
        // Tall pages scroll down, and wide content is squeezed instead of scrolled sideways. Only
        // the top bar and footer pages get this wrapper; the other tabs are added directly.
        this.topbarPanel = new JScrollPane(this.outer.outer.topbarTab,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.footerPanel = new JScrollPane(this.outer.outer.footerSettings,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // emptyBorder replaces the default JScrollPane border on both scroll panes.
        this.topbarPanel.setBorder(this.outer.outer.gui.emptyBorder);
        this.footerPanel.setBorder(this.outer.outer.gui.emptyBorder);
        // The tabs are stacked down the left side.
        this.setTabPlacement(JTabbedPane.LEFT);
        // Tab indexes follow the order of these calls, from 0 for colors to 13 for footer, so
        // inserting a tab shifts every later index.
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.colors") + "</h4></html>", Gui.icon("color"), this.outer.outer.colors);
        // outer.outer.layout is a panel field of the SkinPanel, not this JTabbedPane's layout
        // manager.
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.design") + "</h4></html>", Gui.icon("design"), this.outer.outer.layout);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.typography") + "</h4></html>", Gui.icon("font"), this.outer.outer.typography);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.topBar") + "</h4></html>", Gui.icon("header"), this.topbarPanel);
        // This tab's title key is ui.header but its panel is heroTab, while the top bar tab above
        // it uses the "header" icon.
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.header") + "</h4></html>", Gui.icon("title"), this.outer.outer.heroTab);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.slider") + "</h4></html>", Gui.icon("transition"), this.outer.outer.sliderTab);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.newImages") + "</h4></html>", Gui.icon("new"), this.outer.outer.markNew);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.rating") + "</h4></html>", Gui.icon("star"), this.outer.outer.rating);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.extraSizes") + "</h4></html>", Gui.icon("more"), this.outer.outer.extra);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.social") + "</h4></html>", Gui.icon("connect"), this.outer.outer.social);
        // This tab shows mapSettings; the sidebar's map box is a different panel, mapBox, which
        // SidebarTabs shows.
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.map") + "</h4></html>", Gui.icon("location"), this.outer.outer.mapSettings);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.audioClips") + "</h4></html>", Gui.icon("volume-up"), this.outer.outer.audioClips);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.backgroundMusic") + "</h4></html>", Gui.icon("audio"), this.outer.outer.backgroundMusic);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.footer") + "</h4></html>", Gui.icon("footer"), this.footerPanel);
    }
}
