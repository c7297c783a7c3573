/*
 * Lays out the thumbnail settings of the images section and wires their dependencies. Most
 * controls it shows, such as the layout, aspect ratio, columns, gap and caption presets and
 * template, belong to the SkinPanel passed in. This panel only adds listeners, tooltips and layout
 * to them; it owns the grayscale, mark-actual, caption placement and hover controls.
 */
package pridalix;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;
import se.dradedex.util.Item;

class ImagesSectionPanel extends ControlPanel {
  JCheckBox		 thumbGrayscaleEffect, markActualImage;
  JLabel				columnsInfo;
  JScrollPane			thumbCaptionPane;
  JComboBox				captionPlacement;
  JCheckBox				captionShowOnHover;
  final SkinPanel outer;

  ImagesSectionPanel(SkinPanel outer) {
    this.outer = outer;
    thumbGrayscaleEffect = new JCheckBox(outer.gui.getText("ui.thumbGrayscaleEffect"), false);
    markActualImage = new JCheckBox(outer.gui.getText("ui.markActualImage"), true);
    columnsInfo = new JLabel(outer.infoIcon);
    // The scroll pane wraps SkinPanel's template area, so edits there are the template stored with
    // the skin.
    thumbCaptionPane = new JScrollPane(outer.thumbCaptionTemplate);
    // Indices 0 to 2 are the "over" placements and index 3 is "below"; the listener further down
    // depends on this order.
    captionPlacement = new JComboBox(new Object[] {
      new Item("over top", outer.gui.getText("ui.center") + " " +
        outer.gui.getText("ui.top")),
      new Item("over middle",outer.gui.getText("ui.center")+ " " +
        outer.gui.getText("ui.middle")),
      new Item("over bottom",outer.gui.getText("ui.center")+ " " +
        outer.gui.getText("ui.bottom")),
      new Item("below", outer.gui.getText("ui.below"))
    });
    captionShowOnHover = new JCheckBox(outer.gui.getText("ui.showOnlyOnMouseOver"), true);

    // Defin functionality
    thumbGrayscaleEffect.setToolTipText(outer.gui.getText("ui.thumbGrayscaleEffectInfo"));
    columnsInfo.addMouseListener(new ThumbColumnsInfoListener(this));

    // Picking a preset copies its value, which is the template itself, into the template area and
    // overwrites any edits. The "<!--custom-->" entry leaves the current text in place so it can
    // be edited.
    outer.thumbCaptionPresets.addItemListener(l -> {
      String presetId = outer.gui.getSelectedValue(outer.thumbCaptionPresets);
      if (!presetId.equals("<!--custom-->")) outer.thumbCaptionTemplate.setText(
        presetId);
    });
    new ThumbCaptionMonitor(this).add(outer.thumbCaptionPresets).done();
    // The hover-only option is enabled for the three "over" placements (index 2 or less) and
    // disabled for "below" (index 3). It is only updated when the selection fires an action.
    captionPlacement.addActionListener(e -> {
      captionShowOnHover.setEnabled(captionPlacement.getSelectedIndex() <= 2);
    });
    // The aspect ratio only applies to the first thumbnail layout, so any other layout disables
    // it.
    outer.thumbLayout.addActionListener(e -> {
      outer.thumbAspectRatio.setEnabled(outer.thumbLayout.getSelectedIndex() == 0);
    });
    thumbCaptionPane.setBorder(BorderFactory.createTitledBorder(outer.gui.getText("ui.captionTemplate")));
    // The template is edited as free text: editable, wrapped at word boundaries and shown in the
    // Gui's monospaced font.
    outer.thumbCaptionTemplate.setEditable(true);
    outer.thumbCaptionTemplate.setLineWrap(true);
    outer.thumbCaptionTemplate.setWrapStyleWord(true);
    outer.thumbCaptionTemplate.setFont(outer.gui.mono);

    // Layout
    add(new JLabelFor(outer.gui.getText("ui.thumbnailLayout"), outer.thumbLayout));
    add("tab", outer.thumbLayout);
    add("tab", new JLabelFor(outer.gui.getText("ui.aspectRatio"), outer.thumbAspectRatio));
    add("tab", outer.thumbAspectRatio);
    add("br", new JLabelFor(outer.gui.getText("ui.columns"), outer.columns));
    add("tab", outer.columns);
    add(columnsInfo);
    add("br", new JLabelFor(outer.gui.getText("ui.thumbGap"), outer.thumbGap));
    add("tab", outer.thumbGap);
    add("br tab", markActualImage);
    add("br tab", thumbGrayscaleEffect);
    add("br", new JLabelFor(outer.gui.getText("ui.captionPlacement"), captionPlacement));
    add("tab", captionPlacement);
    add("br tab", captionShowOnHover);
    add("br", new JLabelFor(outer.gui.getText("ui.caption"), outer.thumbCaptionPresets));
    add("tab", outer.thumbCaptionPresets);
    add("br hfill", thumbCaptionPane);
  } // ini section

}
