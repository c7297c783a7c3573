/*
 * Builds a modal dialog from an exception thrown by a skin. The top shows the skin, the message
 * and the script location; the middle holds a read-only report. The same report text, with skin,
 * location, program version and full stack trace, is what the copy button puts on the clipboard.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.script.ScriptException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Tells the user that the skin failed while making the album or running a script: the skin, the
 * message and, for script errors, the file and line. The full report can be copied, to be sent to
 * the skin's developer.
 */
public class JSkinErrorDialog extends JDialog {

    public JSkinErrorDialog(Window owner, MileNixContext context, Exception ex) {
        super(owner, Msg.get("ui.scriptingError"), ModalityType.APPLICATION_MODAL);
        AlbumBean engine = context.getEngine();
        // Gives, for example, "Minimal (Dark)". It is empty when no engine is loaded.
        String skin = engine != null ? engine.getSkin() + " (" + engine.getStyle() + ")" : "";
        StringBuilder where = new StringBuilder();
        if (ex instanceof ScriptException) {
            ScriptException se = (ScriptException) ex;
            if (se.getFileName() != null) {
                where.append(se.getFileName());
                // The file and line are only known for ScriptException. ScriptException gives -1
                // when the line is unknown, so only the file name is shown then. With no file
                // name, nothing is shown.
                if (se.getLineNumber() >= 0) {
                    where.append(", ").append(Msg.get("ui.line")).append(' ').append(se.getLineNumber());
                }
            }
        }
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        JTextArea report = new JTextArea(12, 60);
        report.setEditable(false);
        // The report text: a skin line, an optional location line, a version line, then a blank
        // line and the stack trace.
        report.setText("Skin: " + skin + "\n" + (where.length() > 0 ? where + "\n" : "")
                + "mileNix " + AlbumBean.getInternalVersion() + "\n\n" + trace);
        // Puts the caret at the start so the report opens scrolled to its first line, not the end
        // of the trace.
        report.setCaretPosition(0);

        JPanel top = new JPanel(new BorderLayout(0, 4));
        top.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
        top.add(new JLabel(Msg.get("ui.skinErrorInfo", skin), Icons.big("warning"), JLabel.LEFT), BorderLayout.NORTH);
        // Exceptions without a message fall back to toString, which gives at least the class name.
        String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        // The message is shown as HTML, so & is escaped first, then <. The other order would turn
        // "&lt;" into "&amp;lt;".
        top.add(new JLabel("<html><b>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</b></html>"), BorderLayout.CENTER);
        if (where.length() > 0) {
            top.add(new JLabel(where.toString()), BorderLayout.SOUTH);
        }

        JPanel buttons = new JPanel();
        JButton copy = new JButton(Msg.get("ui.copyToClipboard"));
        copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(report.getText()), null));
        JButton close = new JButton(Msg.get("close"));
        close.addActionListener(e -> dispose());
        buttons.add(copy);
        buttons.add(close);

        JScrollPane scroller = new JScrollPane(report);
        scroller.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(scroller, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter closes the dialog.
        getRootPane().setDefaultButton(close);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }
}
