/*
 * Groups the feedback settings: a checkbox toggling feedback and a tabbed pane holding the
 * options, form and instruction sub-panels.
 */
package pridalix;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;

class FeedbackPanel extends ControlPanel {
	JCheckBox showFeedback;
	ControlPanel feedbackOptions;
	ControlPanel feedbackForm;
	ControlPanel feedbackInstruction;
	JTabbedPane feedbackTabs;
	final SkinPanel owner;

	FeedbackPanel(SkinPanel owner) {
		this.owner = owner;
		showFeedback = new JCheckBox(owner.gui.getText("ui.useFeedback"));
		feedbackOptions = new FeedbackOptionsPanel(this);
		feedbackForm = new FeedbackFormPanel(this);
		feedbackInstruction = new FeedbackInstructionPanel(this);
		// Built last because FeedbackTabs reads the three sub-panel fields while adding its tabs.
		feedbackTabs = new FeedbackTabs(this);

		// When commercial use is not allowed, the checkbox starts cleared and is registered with
		// gui.commercialMonitor.
		if (!owner.gui.commercialUseAllowed) {
			showFeedback.setSelected(false);
			owner.gui.commercialMonitor.add(showFeedback);
		}
		showFeedback.setToolTipText(owner.gui.getText("ui.useFeedbackInfo"));
		// The three sub-panels are tied to the checkbox's selection; the tab pane itself is not
		// listed.
		ComponentUtilities.whenSelectedEnable(showFeedback, new JComponent[] {feedbackOptions, feedbackForm, feedbackInstruction});
		feedbackOptions.setBorder(owner.gui.emptyBorder);

		add(showFeedback);
		add("br vfill hfill", feedbackTabs);
	}
}
