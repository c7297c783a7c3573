package pridalix;

import se.dradedex.component.StateMonitor;

class Gui$2$16$2 extends StateMonitor {
  final Gui$2$16 parent;

  Gui$2$16$2(Gui$2$16 parent) {
    this.parent = parent;
  }

  /**
   * The template pane is visible only while the custom preset is selected.
   */
  public void onChange() {
    String chosenId = parent.outer.gui.getSelectedValue(parent.outer.thumbCaptionPresets);
    parent.thumbCaptionPane.setVisible(chosenId.equals("<!--custom-->"));
  }
}
