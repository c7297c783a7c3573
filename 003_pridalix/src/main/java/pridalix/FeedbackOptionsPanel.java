/*
 * Lays out the feedback box title, the recipient email, the subject and a copy-to-sender option as
 * label and field rows. The texts and the mandatory icon come from the SkinPanel that owns the
 * FeedbackPanel.
 */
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
class FeedbackOptionsPanel extends ControlPanel {
	JTextField feedbackLabel;
	JTextField feedbackEmail;
	JLabel mandatoryInfo;
	JTextField feedbackSubject;
	JCheckBox feedbackCopyToSender;

	FeedbackOptionsPanel(FeedbackPanel parent) {
		SkinPanel owner = parent.owner;
		// The title field starts filled with the translated "ui.feedback" text.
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
		// The mandatory icon sits between the email label and its field, so only the email row
		// carries the mandatory marker and tooltip.
		add(mandatoryInfo);
		add("tab", feedbackEmail);
		add("br", new JLabelFor(owner.gui.getText("ui.subject"), feedbackSubject));
		add("tab", feedbackSubject);
		// "br tab" starts a new row and moves the checkbox to the field column, so it lines up
		// under the fields without a label of its own.
		add("br tab", feedbackCopyToSender);
	}
}
