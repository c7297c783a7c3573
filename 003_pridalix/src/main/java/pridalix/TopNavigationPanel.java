/*
 * Builds the top navigation settings section of the navigation panel. It offers a placement
 * choice, depth and overflow limits, a maximum title length, and checkboxes choosing which kinds
 * of entry to include. Each include-pages or include-web-locations checkbox is paired with its own
 * blog-only checkbox. Texts are looked up through the Gui reached via the NavigationPanel's owner.
 */
package pridalix;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.util.Item;

class TopNavigationPanel extends ControlPanel
{
	final NavigationPanel owner;

	JComboBox topNavigationPlacement;
	JCheckBox topNavigationIncludeFolders;
	JCheckBox topNavigationIncludePages;
	JCheckBox topNavigationIncludePagesBlogOnly;
	JCheckBox topNavigationIncludeWebLocations;
	JCheckBox topNavigationIncludeWebLocationsBlogOnly;
	JSpinner topNavigationDepth;
	JSpinner topNavigationHideLong;
	JSpinner maxTitleLength;

	TopNavigationPanel(NavigationPanel owner,String heading){
		super(heading);
		this.owner = owner;
		// Seven placements: the top bar, or the left, center or right of either the header or the
		// area below it. Each stored value, such as "belowCenter", is paired with a label joined
		// from two looked-up texts.
		topNavigationPlacement = new JComboBox(new Object[]{
			new Item("topbar",owner.owner.getText("ui.topBar")),
			new Item("headerLeft",owner.owner.getText("ui.header")+" / "+owner.owner.getText("ui.left")),
			new Item("headerCenter",owner.owner.getText("ui.header")+" / "+owner.owner.getText("ui.center")),
			new Item("headerRight",owner.owner.getText("ui.header")+" / "+owner.owner.getText("ui.right")),
			new Item("belowLeft",owner.owner.getText("ui.belowHeader")+" / "+owner.owner.getText("ui.left")),
			new Item("belowCenter",owner.owner.getText("ui.belowHeader")+" / "+owner.owner.getText("ui.center")),
			new Item("belowRight",owner.owner.getText("ui.belowHeader")+" / "+owner.owner.getText("ui.right"))
		});
		topNavigationIncludeFolders = new JCheckBox(owner.owner.getText("ui.includeFolders"));
		topNavigationIncludePages = new JCheckBox(owner.owner.getText("ui.includePages"));
		topNavigationIncludePagesBlogOnly = new JCheckBox(owner.owner.getText("ui.onBlogPagesOnly"));
		topNavigationIncludeWebLocations = new JCheckBox(owner.owner.getText("ui.includeWebLocations"));
		// Both blog-only checkboxes use the same label text and are told apart by the row they sit
		// in.
		topNavigationIncludeWebLocationsBlogOnly = new JCheckBox(owner.owner.getText("ui.onBlogPagesOnly"));
		// Depth defaults to 4 levels, within 1 to 6.
		topNavigationDepth = new JSpinner(new SpinnerNumberModel(4,1,6,1));
		// The element threshold defaults to 16, within 1 to 200; its tooltip explains the button
		// used above that count.
		topNavigationHideLong = new JSpinner(new SpinnerNumberModel(16,1,200,1));
		// Title length defaults to 48 characters and steps by 8 between 24 and 160, so one click
		// up goes from 48 to 56.
		maxTitleLength = new JSpinner(new SpinnerNumberModel(48,24,160,8));
		topNavigationPlacement.setSelectedItem(0);
		topNavigationHideLong.setToolTipText(owner.owner.getText("ui.useButtonAboveInfo"));
		// Each blog-only checkbox is passed to whenSelectedEnable along with the include checkbox
		// it belongs to.
		ComponentUtilities.whenSelectedEnable(topNavigationIncludePages,topNavigationIncludePagesBlogOnly);
		ComponentUtilities.whenSelectedEnable(topNavigationIncludeWebLocations,topNavigationIncludeWebLocationsBlogOnly);

		add("",new JLabel(owner.owner.getText("ui.placement")));
		add("tab",topNavigationPlacement);
		add("br",new JLabel(owner.owner.getText("ui.depth")));
		add("tab",topNavigationDepth);
		add("",new JLabel(owner.owner.getText("ui.levels")));
		add("br",new JLabel(owner.owner.getText("ui.useButtonAbove")));
		add("tab",topNavigationHideLong);
		add("",new JLabel(owner.owner.getText("ui.elements")));
		add("br",new JLabel(owner.owner.getText("ui.maxTitleLength")));
		add("tab",maxTitleLength);
		add("",new JLabel(owner.owner.getText("ui.characters")));
		add("br",topNavigationIncludeFolders);
		add("br",topNavigationIncludePages);
		// The "tab" constraint puts each blog-only checkbox on the same row as its include
		// checkbox.
		add("tab",topNavigationIncludePagesBlogOnly);
		add("br",topNavigationIncludeWebLocations);
		add("tab",topNavigationIncludeWebLocationsBlogOnly);
	}
}
