package pridalix;

import javax.swing.JTabbedPane;

/**
 * Tabs of the feedback options, form and instruction.
 */
class FeedbackTabs extends JTabbedPane {
	FeedbackTabs(FeedbackPanel parent) {
		Gui gui = parent.owner.gui;
		addTab(gui.getText("ui.options"), parent.feedbackOptions);
		addTab(gui.getText("ui.form"), parent.feedbackForm);
		addTab(gui.getText("ui.instruction"), parent.feedbackInstruction);
	}
}
