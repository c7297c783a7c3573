/*
 * Shows the draggable list that sets the order of the folder page sections, under an "ordering"
 * heading and above a drag hint. The texts are looked up through the Gui two levels up, reached
 * via SectionsPage and then SkinPanel.
 */
package pridalix;

import javax.swing.JLabel;

import net.milenix.component.JDraggableList;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;

class SectionOrderingPanel
extends ControlPanel {
    JDraggableList sectionsOrder;
    final SectionsPage outer;

    SectionOrderingPanel(SectionsPage outer) {
        this.outer = outer;
        // Seven entries, in this initial order: pages, folders, map, images, neighboring folders,
        // comments and custom content. Each is an HTML label with 3px vertical padding and a 24x24
        // skin icon, tagged with name(...). The comments entry is shown with the "ui.commenting"
        // text but is named "comments".
        this.sectionsOrder = new JDraggableList(new Object[]{new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.pages") + "</p></html>", Gui.icon("page")).name("pages"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.folders") + "</p></html>", Gui.icon("folder")).name("folders"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.map") + "</p></html>", Gui.icon("location")).name("map"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.images") + "</p></html>", Gui.icon("thumbnails")).name("images"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.neighboringFolders") + "</p></html>", Gui.icon("prev-next-page")).name("neighboringFolders"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.commenting") + "</p></html>", Gui.icon("chat")).name("comments"), new JLabelFor("<html><p style=\"padding:3px 0;\">" + this.outer.outer.gui.getText("ui.customContent") + "</p></html>", Gui.icon("edit-document")).name("customContent")});
        // The heading goes above the list and the italic drag hint below it, both centered.
        this.add("center", new JLabel("<html><h4>" + this.outer.outer.gui.getText("ui.ordering") + "</h4></html>"));
        this.add("br", this.sectionsOrder);
        this.add("br center", new JLabel("<html><i>" + this.outer.outer.gui.getText("ui.dragToReorder") + "</i></html>"));
    }
}
