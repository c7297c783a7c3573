package pridalix;

import se.dradedex.component.ControlPanel;

/**
 * The top bar settings: the top navigation and the search box.
 */
class NavigationPanel extends ControlPanel
{
	final Gui owner;

	TopNavigationPanel topNavigation;
	SearchPanel search;

	/**
	 * The sub panels read their texts through this panel's owner, so it is set first.
	 */
	NavigationPanel(Gui owner){
		super();
		this.owner = owner;
		topNavigation = new TopNavigationPanel(this,owner.getText("ui.topNavigation"));
		search = new SearchPanel(this,owner.getText("ui.search"));

		add("hfill",topNavigation);
		add("br hfill",search);
	}
}
