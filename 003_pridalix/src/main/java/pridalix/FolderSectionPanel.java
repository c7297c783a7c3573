/*
 * Builds the folder section settings and converts old saved folder variables. The constructor
 * creates the local controls and wires controls owned by SkinPanel (folderColumns,
 * folderThumbAspectRatio, fixedShapeFolderThumbs, folderCaptionPresets) to monitors and listeners.
 * It then lays everything out row by row. The caption preset combo drives the template: choosing a
 * preset other than the custom marker copies its value into folderCaptionTemplate, and
 * FolderCaptionPresetMonitor shows the template pane only for the custom marker. importVariables
 * rewrites outdated entries of a variables map in place.
 */
package pridalix;

import java.awt.Dimension;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.util.Item;

class FolderSectionPanel extends ControlPanel {
	JLabel columnsInfo;
	JComboBox enhanceFolderCnt;
	JLabel enhanceFoldersInfo;
	ButtonGroup defaultFolderIcon;
	private JRadioButton defaultFolderIconBook, defaultFolderIconYellow, defaultFolderIconBlue, defaultFolderIconHollow;
	JTextArea folderCaptionTemplate;
	JScrollPane folderCaptionPane;
	JComboBox folderCaptionPlacement;
	JCheckBox showFolderImageCount;
	JCheckBox gatherWeblocationInfo;
	JCheckBox webLocationOpenNew;
	JCheckBox hideWeblocations;
	final SkinPanel outer;

	FolderSectionPanel(SkinPanel outer) {
		this.outer = outer;
		columnsInfo = new JLabel(outer.infoIcon);
		// Item values are folder counts as strings, from "0" to "3", plus "999" paired with the
		// ui.all label.
		enhanceFolderCnt = new JComboBox(new Object[] {
			new Item("0", outer.gui.getText("ui.none")),
			new Item("1", outer.gui.getText("ui.firstOnly")),
			new Item("2", "2 " + outer.gui.getText("ui.folders")),
			new Item("3", "3 " + outer.gui.getText("ui.folders")),
			new Item("999", outer.gui.getText("ui.all"))
		});
		enhanceFoldersInfo = new JLabel(outer.infoIcon);

		defaultFolderIcon = new ButtonGroup();
		// Labels are empty because each radio button is followed in the layout by a 32x32 folder
		// icon that shows the choice.
		defaultFolderIconBook = new JRadioButton("");
		defaultFolderIconYellow = new JRadioButton("");
		defaultFolderIconBlue = new JRadioButton("");
		defaultFolderIconHollow = new JRadioButton("");

		folderCaptionTemplate  = new JSmartTextArea(4, 30);
		folderCaptionPane = new JScrollPane(folderCaptionTemplate);
		// Values are "separate" or "over" followed by a horizontal and a vertical position, nine
		// of those combinations in all; labels are built from localized words.
		folderCaptionPlacement = new JComboBox(new Object[] {
			new Item("separate", outer.gui.getText("ui.separate") + " (" + outer.gui.getText("ui.below") + ")"),
			new Item("over left top", outer.gui.getText("ui.left") + " " + outer.gui.getText("ui.top")),
			new Item("over center top", outer.gui.getText("ui.center") + " " + outer.gui.getText("ui.top")),
			new Item("over right top", outer.gui.getText("ui.right") + " " + outer.gui.getText("ui.top")),
			new Item("over left middle", outer.gui.getText("ui.left") + " " + outer.gui.getText("ui.middle")),
			new Item("over center middle", outer.gui.getText("ui.center") + " " + outer.gui.getText("ui.middle")),
			new Item("over right middle", outer.gui.getText("ui.right") + " " + outer.gui.getText("ui.middle")),
			new Item("over left bottom", outer.gui.getText("ui.left") + " " + outer.gui.getText("ui.bottom")),
			new Item("over center bottom", outer.gui.getText("ui.center") + " " + outer.gui.getText("ui.bottom")),
			new Item("over right bottom", outer.gui.getText("ui.right") + " " + outer.gui.getText("ui.bottom"))
		});
		showFolderImageCount = new JCheckBox(outer.gui.getText("ui.showFolderImageCount"), true);
		gatherWeblocationInfo = new JCheckBox(outer.gui.getText("ui.gatherWeblocationInfo"), true);
		webLocationOpenNew = new JCheckBox(outer.gui.getText("ui.webLocationsOpenInNewWindow"));
		hideWeblocations = new JCheckBox(outer.gui.getText("ui.hideWeblocations"), false);
		// The monitor is registered on both the column count and the aspect ratio combo; its
		// onChange rewrites the columns info tooltip from both current values.
		new FolderColumnsMonitor(this).add(outer.folderColumns).add(outer.folderThumbAspectRatio);
		columnsInfo.addMouseListener(new FolderColumnsInfoListener(this));
		outer.fixedShapeFolderThumbs.setToolTipText(outer.gui.getText("ui.fixedShapeThumbsInfo"));
		enhanceFoldersInfo.addMouseListener(new EnhanceFoldersInfoListener(this));
		defaultFolderIcon.add(defaultFolderIconBook);
		defaultFolderIcon.add(defaultFolderIconYellow);
		defaultFolderIcon.add(defaultFolderIconBlue);
		defaultFolderIcon.add(defaultFolderIconHollow);
		// Book starts selected; each action command names its choice as book, yellow, blue or
		// hollow.
		defaultFolderIconBook.setSelected(true);
		defaultFolderIconBook.setActionCommand("book");
		defaultFolderIconYellow.setActionCommand("yellow");
		defaultFolderIconBlue.setActionCommand("blue");
		defaultFolderIconHollow.setActionCommand("hollow");
		// Picking any preset other than the custom marker overwrites the template with the preset
		// value; picking the marker leaves the current text for the user to edit.
		outer.folderCaptionPresets.addItemListener(l -> {
			String presetId = outer.gui.getSelectedValue(outer.folderCaptionPresets);
			if(!presetId.equals("<!--custom-->")) folderCaptionTemplate.setText(presetId);
		});
		// Registered after the item listener above, and done() is called on it here.
		new FolderCaptionPresetMonitor(this).add(outer.folderCaptionPresets).done();
		folderCaptionTemplate.setEditable(true);
		folderCaptionTemplate.setLineWrap(true);
		folderCaptionTemplate.setWrapStyleWord(true);
		folderCaptionTemplate.setFont(outer.gui.mono);
		folderCaptionPane.setBorder(BorderFactory.createTitledBorder(outer.gui.getText("ui.captionTemplate")));
		// The aspect ratio combo is tied to the fixed-shape thumbnails checkbox's selection.
		ComponentUtilities.whenSelectedEnable(outer.fixedShapeFolderThumbs, outer.folderThumbAspectRatio);
		gatherWeblocationInfo.setToolTipText(outer.gui.getText("ui.gatherWeblocationInfoInfo"));

		add(new JLabelFor(outer.gui.getText("ui.columns"), outer.folderColumns));
		add("tab", outer.folderColumns);
		add(columnsInfo);
		add("br tab", outer.fixedShapeFolderThumbs);
		add("br", new JLabelFor(outer.gui.getText("ui.aspectRatio"), outer.folderThumbAspectRatio));
		add("tab", outer.folderThumbAspectRatio);
		add("br", new JLabel(outer.gui.getText("ui.enhanceFolders")));
		add("tab", enhanceFolderCnt);
		add(enhanceFoldersInfo);
		add("br", new JLabel(outer.gui.getText("ui.defaultFolderIcon")));
		add("tab", defaultFolderIconBook);
		// Icons are loaded through Gui.svgIcon at 32 by 32 and placed right after their radio
		// buttons.
		add(new JLabel(Gui.svgIcon("folder-s-book", new Dimension(32,32))));
		add("", defaultFolderIconYellow);
		add(new JLabel(Gui.svgIcon("folder-s-yellow", new Dimension(32,32))));
		add("", defaultFolderIconBlue); 
		add(new JLabel(Gui.svgIcon("folder-s-blue", new Dimension(32,32))));
		add("", defaultFolderIconHollow);
		add(new JLabel(Gui.svgIcon("folder-s-hollow", new Dimension(32,32))));
		add("br", new JLabelFor(outer.gui.getText("ui.captionPlacement"), folderCaptionPlacement));
		add("tab", folderCaptionPlacement);
		add("br", new JLabelFor(outer.gui.getText("ui.caption"), outer.folderCaptionPresets));
		add("tab", outer.folderCaptionPresets);
		add("br hfill", folderCaptionPane);
		add("br", showFolderImageCount);
		add("br", gatherWeblocationInfo);
		add("br", hideWeblocations);
		add("br", webLocationOpenNew); 
	}

	/** For backward compatibility */
	public void importVariables(Map<String, Object> vars)
	{
		// Holds each looked-up value so the null check and the comparison share one map read;
		// values are cast to String, so a non-string entry under either key throws
		// ClassCastException.
		String v;

		// Only a template exactly equal to this older default is replaced; any edited template is
		// kept.
		if((v = (String) vars.get("folderCaptionTemplate")) != null && v.equals("<header><span class=\"date\">${folderModDate}</span><h4>${title}</h4></header><div class=\"comment\">${commentShort}</div>"))
		{
			// The new default puts the title and date together in an h3 and the comment div on the
			// next line.
			vars.put("folderCaptionTemplate", "<h3>${title} <span class=\"date\">${folderModDate}</span></h3>\n<div class=\"comment\">${commentShort}</div>");
		}

		// An old enhanceFolders value is converted only when enhanceFolderCnt is absent, so an
		// existing count is never overwritten.
		if((v = (String)vars.get("enhanceFolders")) != null && vars.get("enhanceFolderCnt") == null)
		{
			// "none" becomes count "0" and "firstOnly" becomes "1", matching the first two
			// enhanceFolderCnt items; any other old value leaves the count unset.
			if(v.equals("none")) vars.put("enhanceFolderCnt", "0");
			else if(v.equals("firstOnly")) vars.put("enhanceFolderCnt", "1");
		}
	}
}
