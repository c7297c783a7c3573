package pridalix;

import javax.swing.JLabel;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.VersionNumber;

class FilteringPanel extends ControlPanel {
	ControlPanel filtering;
	ControlPanel sorting;
	final SkinPanel owner;

	FilteringPanel(SkinPanel owner) {
		this.owner = owner;
		// The sub-panels read owner while being built, so they are created after it is set
		filtering = new FilterOptionsPanel(this);
		sorting = new SortOptionsPanel(this);
		filtering.setBorder(owner.gui.emptyBorder);
		sorting.setBorder(owner.gui.emptyBorder);

		add("br hfill", filtering);
		add("br hfill", sorting);

		// When milenixVersion is below 18.3b4, a notice is added with "{0}" replaced by "18.3";
		// both panels are still shown.
		if (owner.gui.milenixVersion.compareTo(new VersionNumber("18.3b4")) < 0) {
			add("br", new JLabel(owner.gui.getText("ui.cantSaveThisWithVersion").replace("{0}", "18.3")));
		}
	}
}
