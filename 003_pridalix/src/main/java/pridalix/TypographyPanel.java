/*
 * Builds the typography form: font family, base size in pixels, headline font, headline size as a
 * multiple, and pairing suggestions. The two size combo boxes are fields of this panel. The font
 * family, headline font and suggestion controls belong to the SkinPanel and are only placed here,
 * so they must exist before this constructor runs.
 */
package pridalix;

import javax.swing.JComboBox;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;
import se.dradedex.util.Item;

class TypographyPanel extends ControlPanel {
	JComboBox baseFontSize;
	JComboBox headlineSize;
	final SkinPanel owner;

	TypographyPanel(SkinPanel owner) {
		this.owner = owner;
		// Each Item's first argument is the pixel count as text. Two entries share the ui.normal
		// label and differ only in the appended size, 15px and 16px.
		baseFontSize = new JComboBox(new Object[] {
			new Item("11", owner.gui.getText("ui.smallest") + " (11px)"),
			new Item("12", owner.gui.getText("ui.tiny") + " (12px)"),
			new Item("13", owner.gui.getText("ui.small") + " (13px)"),
			new Item("14", owner.gui.getText("ui.smaller") + " (14px)"),
			new Item("15", owner.gui.getText("ui.normal") + " (15px)"),
			new Item("16", owner.gui.getText("ui.normal") + " (16px)"),
			new Item("17", owner.gui.getText("ui.larger") + " (17px)"),
			new Item("18", owner.gui.getText("ui.large") + " (18px)"),
			new Item("20", owner.gui.getText("ui.largest") + " (20px)")
		});
		// Each value is a factor and its label is the same factor as a percentage, so "2.4" shows
		// as 240%. The steps are 0.4 apart up to 4.0, followed by 5.0.
		headlineSize = new JComboBox(new Object[] {
			new Item("1.2", "120%"),
			new Item("1.6", "160%"),
			new Item("2.0", "200%"),
			new Item("2.4", "240%"),
			new Item("2.8", "280%"),
			new Item("3.2", "320%"),
			new Item("3.6", "360%"),
			new Item("4.0", "400%"),
			new Item("5.0", "500%")
		});
		// Making the SkinPanel's headline font control editable lets the user type a font name
		// rather than only pick one.
		owner.headlineFont.setEditable(true);

		add(new JLabelFor(owner.gui.getText("ui.fontFamily"), owner.fontFamily));
		add("tab", owner.fontFamily);
		add("br", new JLabelFor(owner.gui.getText("ui.baseFontSize"), baseFontSize));
		add("tab", baseFontSize);
		add("br", new JLabelFor(owner.gui.getText("ui.headlineFont"), owner.headlineFont));
		add("tab", owner.headlineFont);
		add("br", new JLabelFor(owner.gui.getText("ui.headlineFontSize"), headlineSize));
		add("tab", headlineSize);
		add("br", new JLabelFor(owner.gui.getText("ui.pairingSuggestions"), owner.fontSuggestions));
		add("tab", owner.fontSuggestions);
	}
}
