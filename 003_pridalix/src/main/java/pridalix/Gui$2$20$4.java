package pridalix;

import javax.swing.JTabbedPane;

/**
 * Tabs of the feedback options, form and instruction.
 */
class Gui$2$20$4 extends JTabbedPane {
	Gui$2$20$4(Gui$2$20 parent) {
		Gui gui = parent.owner.gui;
		addTab(gui.getText("ui.options"), parent.feedbackOptions);
		addTab(gui.getText("ui.form"), parent.feedbackForm);
		addTab(gui.getText("ui.instruction"), parent.feedbackInstruction);
	}
}
