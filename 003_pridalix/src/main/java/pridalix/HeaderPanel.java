/*
 * Builds the header settings panel: background type, minimum height, title placement, navigation
 * type, start-slideshow options, a title caption template and the folder date source. It also
 * builds a custom-content editor. Several controls belong to the owning Gui and are shared with
 * it, so this panel styles them but does not own them. Two monitors and a listener keep the
 * caption pane and image options in step with the owner's combo boxes.
 */
package pridalix;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;
import se.dradedex.util.Item;

class HeaderPanel extends ControlPanel
{
	final Gui owner;

	JComboBox heroNavigation;
	JCheckBox preferThemeImage;
	JCheckBox showStartSlideshow;
	JCheckBox alwaysRestartSlideshow;
	JScrollPane titleCaptionPane;
	JComboBox folderDateSource;
	ControlPanel customHeader;

	HeaderPanel(Gui owner){
		super();
		this.owner = owner;
		// Each Item pairs the stored value (for example "uplink") with its localized label, so
		// saved settings don't depend on the UI language.
		heroNavigation = new JComboBox(new Object[]{
			new Item("none",owner.getText("ui.none")),
			new Item("breadcrumb",owner.getText("ui.breadcrumb")),
			new Item("uplink",owner.getText("ui.upOneLevelButton")),
			new Item("both",owner.getText("ui.both"))
		});
		preferThemeImage = new JCheckBox(owner.getText("ui.preferThemeImage"),false);
		showStartSlideshow = new JCheckBox(owner.getText("ui.showStartSlideshow"));
		alwaysRestartSlideshow = new JCheckBox(owner.getText("ui.alwaysRestart"),false);
		// Wraps the owner's shared caption template text area, so edits made here go straight into
		// the owner's component.
		titleCaptionPane = new JScrollPane(owner.titleCaptionTemplate);
		folderDateSource = new JComboBox(new Object[]{
			new Item("none",owner.getText("ui.none")),
			new Item("fileDate",owner.getText("ui.fileDate")),
			new Item("folderModDate",owner.getText("ui.folderModDate")),
			new Item("lastCameraDate",owner.getText("ui.lastCameraDate")),
			new Item("cameraDateRange",owner.getText("ui.cameraDateRange"))
		});
		// The anonymous subclass's initializer block sets up the owner's hero editor with a
		// monospaced font, word wrapping and a tab size of 2, and fills the panel with it.
		customHeader = new ControlPanel(owner.getText("ui.customContent")) {{
			JScrollPane editorPane = new JScrollPane(owner.heroEditor);
			editorPane.setBorder(BorderFactory.createTitledBorder(owner.getText("ui.contentHtml")));
			owner.heroEditor.setFont(owner.mono);
			owner.heroEditor.setLineWrap(true);
			owner.heroEditor.setWrapStyleWord(true);
			owner.heroEditor.setTabSize(2);
			add("br hfill vfill",editorPane);
		}};

		// Registers the owner's heroType combo box with HeroTypeMonitor, which shows the
		// image-related options only for image-based header types.
		new HeroTypeMonitor(this).add(owner.heroType).done();
		showStartSlideshow.setToolTipText(owner.getText("ui.showStartSlideshowInfo"));
		ComponentUtilities.whenSelectedEnable(showStartSlideshow,alwaysRestartSlideshow);
		preferThemeImage.setToolTipText(owner.getText("ui.preferThemeImageInfo"));

		owner.titleCaptionTemplate.setEditable(true);
		owner.titleCaptionTemplate.setLineWrap(true);
		owner.titleCaptionTemplate.setWrapStyleWord(true);
		owner.titleCaptionTemplate.setFont(owner.mono);
		owner.titleCaptionTemplate.setTabSize(2);
		// Picking any preset other than the custom marker copies its value into the template,
		// replacing whatever text was typed there. Picking the custom marker leaves the current
		// text in place for editing.
		owner.titleCaptionPresets.addItemListener((listener) -> {
			String s = owner.getSelectedValue(owner.titleCaptionPresets);
			if(!s.equals("<!--custom-->")){
				owner.titleCaptionTemplate.setText(s);
			}
		});
		// TitleCaptionMonitor shows the template pane only when the custom marker is selected, so
		// preset templates are applied without showing the editor.
		new TitleCaptionMonitor(this).add(owner.titleCaptionPresets).done();
		titleCaptionPane.setBorder(BorderFactory.createTitledBorder(owner.getText("ui.captionTemplate")));

		add("",new JLabel(owner.getText("ui.headerBackground")));
		add("tab",owner.heroType);
		add("br tab",owner.heroImageDesaturate);
		add("br tab",preferThemeImage);
		add("br",new JLabel(owner.getText("ui.minimumHeight")));
		add("tab",owner.heroMinHeight);
		add("br",new JLabel(owner.getText("ui.titlePlacement")));
		add("tab",owner.titlePlacement);
		add("br",new JLabelFor(owner.getText("ui.navigationType"),heroNavigation));
		add("tab",heroNavigation);
		add("br tab",showStartSlideshow);
		add("br tab",alwaysRestartSlideshow);
		add("br",new JLabelFor(owner.getText("ui.caption"),owner.titleCaptionPresets));
		add("tab",owner.titleCaptionPresets);
		add("br hfill",titleCaptionPane);
		// This label is the literal variable name, not a looked-up text, because the combo box
		// chooses which date that variable resolves to.
		add("br",new JLabelFor("${folderModDate} =",folderDateSource));
		add("tab",folderDateSource);
		add("br hfill vfill",customHeader);
	}
}
