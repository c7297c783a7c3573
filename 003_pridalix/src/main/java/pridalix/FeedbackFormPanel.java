/*
 * Builds the form tab of the feedback settings: an info label above a monospaced text area that is
 * preloaded with the HTML of three labeled inputs.
 */
package pridalix;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextArea;

/**
 * The feedback form: the HTML of its fields.
 */
class FeedbackFormPanel extends ControlPanel {
	JTextArea feedbackTemplate;

	FeedbackFormPanel(FeedbackPanel parent) {
		Gui gui = parent.owner.gui;
		// The default template has name, email and message fields with ${text.*} placeholders for
		// their captions. Only name and email are marked required.
		feedbackTemplate = new JSmartTextArea(
			"<label>${text.name}<input name=\"name\" type=\"text\" required></label>\n"
			+ "<label>${text.email}<input name=\"email\" type=\"email\" required></label>\n"
			+ "<label>${text.message}<textarea name=\"message\"></textarea></label>");
		// Eight rows set the starting height. "vfill" on the scroll pane lets it grow taller.
		feedbackTemplate.setRows(8);
		feedbackTemplate.setFont(gui.mono);
		feedbackTemplate.setTabSize(2);

		add("", new JLabel(gui.getText("ui.feedbackFormInfo")));
		add("br hfill vfill", new JScrollPane(feedbackTemplate));
	}
}
