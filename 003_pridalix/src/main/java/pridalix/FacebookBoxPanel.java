/*
 * Collects the Facebook box settings: an enable checkbox, a title field defaulting to "Facebook",
 * a page id field flagged by a mandatory icon with a tooltip, and header and faces checkboxes.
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

class FacebookBoxPanel extends ControlPanel {
	JCheckBox useFacebookBox;
	JTextField facebookLabel;
	JTextField facebookPageId;
	JLabel mandatoryInfo;
	JCheckBox facebookFaces;
	JCheckBox facebookHeader;
	final SkinPanel owner;

	FacebookBoxPanel(SkinPanel owner) {
		this.owner = owner;
		useFacebookBox = new JCheckBox(owner.gui.getText("ui.useFacebookBox"));
		facebookLabel = new JSmartTextField("Facebook", 20);
		facebookPageId = new JSmartTextField(20);
		mandatoryInfo = new JLabel(owner.mandatory);
		facebookFaces = new JCheckBox(owner.gui.getText("ui.showFaces"));
		facebookHeader = new JCheckBox(owner.gui.getText("ui.showHeader"));

		mandatoryInfo.setToolTipText(owner.gui.getText("ui.mandatory"));
		// The five dependent components are tied to useFacebookBox's selection through
		// ComponentUtilities.whenSelectedEnable.
		ComponentUtilities.whenSelectedEnable(useFacebookBox, new JComponent[] {facebookLabel, facebookPageId, mandatoryInfo, facebookFaces, facebookHeader});

		add(useFacebookBox);
		add("br", new JLabelFor(owner.gui.getText("ui.boxTitle"), facebookLabel));
		add("tab", facebookLabel);
		add("br", new JLabelFor(owner.gui.getText("ui.facebookPageId"), facebookPageId));
		// Added between the page id label and its field, so the mandatory icon sits next to the
		// label.
		add(mandatoryInfo);
		add("tab", facebookPageId);
		add("br", facebookHeader);
		add("tab", facebookFaces);
	}
}
