/*
 * On each state change, shows ImagesSectionPanel's thumbnail caption pane only while the gui
 * reports "<!--custom-->" as the selected caption preset.
 */
package pridalix;

import se.dradedex.component.StateMonitor;

class ThumbCaptionMonitor extends StateMonitor {
  final ImagesSectionPanel parent;

  ThumbCaptionMonitor(ImagesSectionPanel parent) {
    this.parent = parent;
  }

  public void onChange() {
    String chosenId = parent.outer.gui.getSelectedValue(parent.outer.thumbCaptionPresets);
    parent.thumbCaptionPane.setVisible(chosenId.equals("<!--custom-->"));
  }
}
