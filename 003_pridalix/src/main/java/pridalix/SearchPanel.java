/*
 * Builds the search settings section of the navigation panel: a switch to use search, a
 * box-visibility checkbox, a text field listing the search fields, and an info note. Its texts
 * come from the Gui reached through the NavigationPanel's own owner.
 */
package pridalix;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.WrappableJLabel;

class SearchPanel extends ControlPanel
{
	final NavigationPanel owner;

	JCheckBox useSearch;
	JCheckBox searchBoxVisible;
	JTextField searchFields;
	WrappableJLabel fieldsInfo;

	SearchPanel(NavigationPanel owner,String heading){
		super(heading);
		this.owner = owner;
		useSearch = new JCheckBox(owner.owner.getText("ui.useSearch"));
		searchBoxVisible = new JCheckBox(owner.owner.getText("ui.searchBoxVisible"));
		searchFields = new JSmartTextField(24);
		fieldsInfo = new WrappableJLabel("<html><i>"+owner.owner.getText("ui.searchFieldsInfo")+"</i></html>");
		searchBoxVisible.setToolTipText(owner.owner.getText("ui.searchBoxVisibleInfo"));
		// The three dependent controls are passed as one array and tied to the use-search
		// checkbox.
		ComponentUtilities.whenSelectedEnable(useSearch,new JComponent[]{searchBoxVisible,searchFields,fieldsInfo});
		// Fixes the info note width at 456 so the text wraps within the panel.
		fieldsInfo.setPreferredWidth(456);

		add("",useSearch);
		add("br",searchBoxVisible);
		add("br",new JLabelFor(owner.owner.getText("ui.fields"),searchFields));
		add("tab hfill",searchFields);
		add("br",new JLabel(owner.owner.infoIcon));
		add("",fieldsInfo);
	}

}
