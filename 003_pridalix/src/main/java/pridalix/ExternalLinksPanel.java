/*
 * Builds the external links box: a title field whose tooltip shows the default text, an
 * explanatory label, and a word-wrapping monospace text area for the links inside a scroll pane.
 */
package pridalix;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;

class ExternalLinksPanel extends ControlPanel {
	JTextField externalLinksLabel = new JSmartTextField(20);
	JTextArea externalLinks = new JSmartTextArea(5, 30);
	JScrollPane externalLinksPane = new JScrollPane(externalLinks);
	final SkinPanel owner;

	ExternalLinksPanel(SkinPanel owner) {
		this.owner = owner;
		externalLinksLabel.setToolTipText(owner.gui.getText("ui.default") + ": " + owner.gui.getText("ui.links"));
		// The area starts empty.
		externalLinks.setText("");
		externalLinks.setEditable(true);
		externalLinks.setLineWrap(true);
		externalLinks.setWrapStyleWord(true);
		externalLinks.setFont(owner.gui.mono);
		// The 800 by 480 size is set on the scroll pane, so the pane asks for that size regardless
		// of the area's 5-row, 30-column hint.
		externalLinksPane.setPreferredSize(new Dimension(800, 480));

		add(new JLabelFor(owner.gui.getText("ui.boxTitle"), externalLinksLabel));
		add("tab", externalLinksLabel);
		add("br", new JLabel(owner.gui.getText("ui.externalLinksInfo")));
		add("br", externalLinksPane);
	}
}
