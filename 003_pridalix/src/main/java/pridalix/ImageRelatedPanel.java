/*
 * Builds the two image checkboxes of the advanced settings, with every label and tooltip taken
 * from the gui reached through outer.outer, so that chain must already be set when this runs.
 */
package pridalix;

import javax.swing.JCheckBox;

import se.dradedex.component.ControlPanel;

/**
 * Image related settings of the AdvancedPage.
 */
class ImageRelatedPanel
extends ControlPanel {
    JCheckBox rightClickProtect;
    JCheckBox useHiDpiImages;
    final AdvancedPage outer;

    ImageRelatedPanel(AdvancedPage outer, String title) {
        super(title);
        this.outer = outer;
        this.rightClickProtect = new JCheckBox(this.outer.outer.gui.getText("ui.rightClickProtect"));
        // Passing true makes HiDPI images start selected, while right-click protection starts
        // unselected.
        this.useHiDpiImages = new JCheckBox(this.outer.outer.gui.getText("ui.useHiDpiImages"), true);
        this.rightClickProtect.setToolTipText(this.outer.outer.gui.getText("ui.rightClickProtectInfo"));
        this.useHiDpiImages.setToolTipText(this.outer.outer.gui.getText("ui.useHiDpiImagesInfo"));
        this.add(this.rightClickProtect);
        this.add("br", this.useHiDpiImages);
    }
}
