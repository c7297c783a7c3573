/*
 * Holds one word-wrapped text area for the feedback instruction, inside a scroll pane that fills
 * the panel both ways.
 */
package pridalix;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextArea;

/**
 * The instruction shown above the feedback form.
 */
class FeedbackInstructionPanel extends ControlPanel {
	JTextArea feedbackIntro;

	FeedbackInstructionPanel(FeedbackPanel parent) {
		feedbackIntro = new JSmartTextArea(6, 40).spelling();
		// With line wrap on, the text follows the pane's width, so the pane scrolls only
		// vertically.
		feedbackIntro.setLineWrap(true);
		feedbackIntro.setWrapStyleWord(true);

		add("hfill vfill", new JScrollPane(feedbackIntro));
	}
}
