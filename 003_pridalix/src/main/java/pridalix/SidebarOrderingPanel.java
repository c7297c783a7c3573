/*
 * Builds the control panel where the user drags the sidebar's boxes into order: a heading, a
 * draggable list with one labelled, icon-bearing row per box, and an italic hint below it. Every
 * label text comes from the gui of the SkinPanel, reached through the owning SidebarPage as
 * outer.outer. SidebarPage sets its own outer before it builds this panel, and that order is
 * required because this constructor reads outer.outer.gui straight away.
 */
package pridalix;

import javax.swing.JLabel;

import net.milenix.component.JDraggableList;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;

class SidebarOrderingPanel
extends ControlPanel {
    /**
     * The list's item order is the box order the user sets by dragging.
     */
    JDraggableList sidebarOrder;
    final SidebarPage outer;

    SidebarOrderingPanel(SidebarPage outer) {
        this.outer = outer;
        // The thirteen rows are created in this order: tag cloud, folder tree, filtering, search
        // new, zip download, external links, map, shop, feedback, Facebook, Twitter, Instagram and
        // custom content. Each row also gets a fixed name through name(...), and some names differ
        // from the text keys the row shows. For example, "zip" goes with ui.downloadZip and "shop"
        // with ui.shoppingCart, so code that matches rows must compare names, not keys.
        this.sidebarOrder = new JDraggableList(new Object[]{new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.tagCloud") + "</h4></html>", Gui.icon("tag")).name("tagCloud"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.folderTree") + "</h4></html>", Gui.icon("site")).name("folderTree"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.filtering") + "</h4></html>", Gui.icon("filter")).name("filtering"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.searchNew") + "</h4></html>", Gui.icon("new")).name("searchNew"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.downloadZip") + "</h4></html>", Gui.icon("download")).name("zip"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.externalLinks") + "</h4></html>", Gui.icon("external")).name("externalLinks"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.map") + "</h4></html>", Gui.icon("location")).name("map"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.shoppingCart") + "</h4></html>", Gui.icon("shopping-cart")).name("shop"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.feedback") + "</h4></html>", Gui.icon("email-send")).name("feedback"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.facebookBox") + "</h4></html>", Gui.icon("facebook")).name("facebookBox"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.twitterBox") + "</h4></html>", Gui.icon("x")).name("twitterBox"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.instagramBox") + "</h4></html>", Gui.icon("instagram")).name("instagramBox"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.customContent") + "</h4></html>", Gui.icon("edit-document")).name("customContent")});
        this.add("center", new JLabel("<html><h4>" + this.outer.outer.gui.getText("ui.ordering") + "</h4></html>"));
        this.add("br", this.sidebarOrder);
        this.add("br center", new JLabel("<html><i>" + this.outer.outer.gui.getText("ui.dragToReorder") + "</i></html>"));
    }
}
