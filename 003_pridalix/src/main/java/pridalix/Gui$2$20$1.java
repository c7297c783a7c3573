package pridalix;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;
import se.dradedex.component.JSmartTextField;

/**
 * Feedback options: the box title, where the feedback is sent and with what subject.
 */
class Gui$2$20$1 extends ControlPanel {
	JTextField feedbackLabel;
	JTextField feedbackEmail;
	JLabel mandatoryInfo;
	JTextField feedbackSubject;
	JCheckBox feedbackCopyToSender;

	Gui$2$20$1(Gui$2$20 parent) {
		Gui$2 owner = parent.owner;
		feedbackLabel = new JSmartTextField(owner.gui.getText("ui.feedback"), 20);
		feedbackEmail = new JSmartTextField(24);
		mandatoryInfo = new JLabel(owner.mandatory);
		feedbackSubject = new JSmartTextField(24);
		feedbackCopyToSender = new JCheckBox(owner.gui.getText("ui.copyToSender"));

		mandatoryInfo.setToolTipText(owner.gui.getText("ui.mandatory"));
		feedbackEmail.setToolTipText(owner.gui.getText("ui.feedbackEmailInfo"));

		add(new JLabelFor(owner.gui.getText("ui.boxTitle"), feedbackLabel));
		add("tab", feedbackLabel);
		add("br", new JLabelFor(owner.gui.getText("ui.email"), feedbackEmail));
		add(mandatoryInfo);
		add("tab", feedbackEmail);
		add("br", new JLabelFor(owner.gui.getText("ui.subject"), feedbackSubject));
		add("tab", feedbackSubject);
		add("br tab", feedbackCopyToSender);
	}
}
