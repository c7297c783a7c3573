package pridalix;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;

class Gui$2$20 extends ControlPanel {
	JCheckBox showFeedback;
	ControlPanel feedbackOptions;
	ControlPanel feedbackForm;
	ControlPanel feedbackInstruction;
	JTabbedPane feedbackTabs;
	final Gui$2 owner;

	Gui$2$20(Gui$2 owner) {
		this.owner = owner;
		showFeedback = new JCheckBox(owner.gui.getText("ui.useFeedback"));
		feedbackOptions = new Gui$2$20$1(this);
		feedbackForm = new Gui$2$20$2(this);
		feedbackInstruction = new Gui$2$20$3(this);
		feedbackTabs = new Gui$2$20$4(this);

		// Without commercial use allowed, the checkbox starts unchecked and is registered with
		// commercialMonitor.
		if (!owner.gui.commercialUseAllowed) {
			showFeedback.setSelected(false);
			owner.gui.commercialMonitor.add(showFeedback);
		}
		showFeedback.setToolTipText(owner.gui.getText("ui.useFeedbackInfo"));
		// The options, form and instruction panels follow showFeedback's checked state;
		// feedbackTabs is not in this list.
		ComponentUtilities.whenSelectedEnable(showFeedback, new JComponent[] {feedbackOptions, feedbackForm, feedbackInstruction});
		feedbackOptions.setBorder(owner.gui.emptyBorder);

		add(showFeedback);
		add("br vfill hfill", feedbackTabs);
	}
}
