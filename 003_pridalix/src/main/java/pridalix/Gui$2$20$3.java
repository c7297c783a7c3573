package pridalix;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextArea;

/**
 * The instruction shown above the feedback form.
 */
class Gui$2$20$3 extends ControlPanel {
	JTextArea feedbackIntro;

	Gui$2$20$3(Gui$2$20 parent) {
		feedbackIntro = new JSmartTextArea(6, 40).spelling();
		feedbackIntro.setLineWrap(true);
		feedbackIntro.setWrapStyleWord(true);

		add("hfill vfill", new JScrollPane(feedbackIntro));
	}
}
