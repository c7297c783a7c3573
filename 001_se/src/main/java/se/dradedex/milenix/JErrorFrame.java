/*
 * Shows a startup failure report in a read-only text area that the user can copy to the clipboard.
 * The report is an apology header, OS name and architecture, then the full stack trace of the
 * given throwable, captured through an in-memory OutputStream. The frame appears as soon as it is
 * constructed, and closing it exits the application.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JErrorFrame extends JFrame {
	private JTextArea textArea = new JTextArea(30, 60);
	/**
	 * Copies the whole report text, header included, to the system clipboard.
	 */
	Action copyToClipboardAction = new AbstractAction(Msg.get("ui.copyToClipboard")) {
		public void actionPerformed(ActionEvent e) {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(new StringSelection(textArea.getText()), null);
		}
	};

	public JErrorFrame(Throwable throwable) {
		super("Error initializing mileNix");
		textArea.setEditable(false);
		JScrollPane scroller = new JScrollPane(textArea);
		setLayout(new BorderLayout());
		add(scroller);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(new JButton(copyToClipboardAction));
		add(buttonPanel, BorderLayout.SOUTH);
		// Collects the printed trace in memory, turning each written byte into one char.
		OutputStream output = new OutputStream() {
			private StringBuilder string = new StringBuilder();

			@Override
			public void write(int b) throws IOException {
				this.string.append((char) b);
			}

			@Override
			public String toString() {
				return this.string.toString();
			}
		};
		// Closing the writer flushes its buffered text into output before toString reads it below.
		try (PrintWriter out = new PrintWriter(output)) {
			throwable.printStackTrace(out);
		}
		textArea.append("We're sorry. mileNix is unable to start. Please pass this error report to support@vendor.example\n" +
				"Thank you for your patience.\n\n");
		textArea.append("Version: 39\n");
		textArea.append("OS: " + System.getProperty("os.name") + "\n");
		textArea.append("Architecture: " + System.getProperty("os.arch") + "\n\n");
		textArea.append(output.toString());
		pack();
		setLocationRelativeTo(null);
		// Closing this window ends the JVM, since the application cannot continue after a failed
		// start.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
	}
}
