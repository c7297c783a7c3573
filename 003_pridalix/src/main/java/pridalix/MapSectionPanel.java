package pridalix;

import javax.swing.JLabel;

import se.dradedex.component.ControlPanel;

class MapSectionPanel extends ControlPanel
{
  final SkinPanel outer;

  MapSectionPanel(SkinPanel outer)
  {
    this.outer = outer;
    // Define functionality
    outer.mapInSections.addActionListener(e -> {
      // Changes fired before isSkinReady() returns true are ignored, so the placement is not
      // rewritten at that stage.
      if (!outer.gui.isSkinReady()) return;
      // Keep the map placement settings in sync with the in-section setting

      if (outer.mapInSections.isSelected())
      { // In sections: select placement 1 and clear the sidebar option
        // Index 1 of _mapPlacement is the in-sections placement. Placements 2 and 0 are used
        // below, so the item order matters.
        outer._mapPlacement.setSelectedIndex(1);
        outer.mapInSidebar.setSelected(false);
      } else
      { // Otherwise the placement follows the sidebar setting
        outer._mapPlacement.setSelectedIndex(outer.mapInSidebar.isSelected() ?
                2 : 0);
      }
    });
    // Layout
    add("", outer.mapInSections);
    add("br", new JLabel(outer.infoIcon));
    add(new JLabel("<html><i>" + outer.gui.getText("ui.findCorrespondingSettings") + " " + outer.gui.getText("ui.site") + " / " + outer.gui.getText("ui.map") + "</i></html>"));
  } // end of init section
}
