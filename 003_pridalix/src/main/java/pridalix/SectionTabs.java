/*
 * Places the section settings panels owned by the SkinPanel in a tabbed pane, each tab with a
 * localized HTML heading and an icon. The panels are read from outer.outer during construction, so
 * they must exist before this runs.
 */
package pridalix;

import javax.swing.JTabbedPane;

/**
 * Vertical tab strip for per-section settings.
 */
class SectionTabs
extends JTabbedPane {
    final SectionsPage outer;

    SectionTabs(SectionsPage outer) {
        this.outer = outer;
        this.setTabPlacement(JTabbedPane.LEFT);
        // The tab order here, starting with folders, differs from the default order in the drag
        // list, so the tab order is not the section order.
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.folders") + "</h4></html>", Gui.icon("folder"), this.outer.outer.folders);
        // Each tab only hosts a panel held by the SkinPanel, and the padding and margin in the
        // heading space out the tab labels.
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.pages") + "</h4></html>", Gui.icon("page"), this.outer.outer.pages);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.images") + "</h4></html>", Gui.icon("thumbnails"), this.outer.outer.images);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.map") + "</h4></html>", Gui.icon("location"), this.outer.outer.map);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.neighboringFolders") + "</h4></html>", Gui.icon("prev-next-page"), this.outer.outer.neighboringFolders);
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.commenting") + "</h4></html>", Gui.icon("chat"), this.outer.outer.commenting);
        // With this order the tab indices run from 0 for folders to 6 for custom content.
        this.addTab("<html><h4 style='padding:3px 4px;margin:3px 4px;'>" + this.outer.outer.gui.getText("ui.customContent") + "</h4></html>", Gui.icon("edit-document"), this.outer.outer.customSection);
    }
}
