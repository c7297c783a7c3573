package se.dradedex.util;

import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;

/**
 * Reporting of errors to the user and of debug information to the log. The dialogs may be asked
 * for from any thread; they are shown on the event dispatch thread.
 */
public class Debug {

    private Debug() {
    }

    public static void log(String message) {
        MileNix.logger.fine(message);
    }

    /**
     * Prints the exception; fits as an ExceptionListener, e.g. of an XMLEncoder.
     */
    public static void logErr(Exception ex) {
        ex.printStackTrace(System.err);
    }

    /**
     * Shows the kind of error and its message, and prints its stack trace.
     */
    public static void showErrorDialog(Component parent, Throwable t) {
        t.printStackTrace(System.err);
        show(parent, t.toString());
    }

    /**
     * Shows only the message of the error, for errors the user can understand and act on, such
     * as a file that can't be written.
     */
    public static void showFriendlyErrorDialog(Component parent, Throwable t) {
        System.err.println(t);
        String msg = t.getLocalizedMessage();
        show(parent, msg != null && !msg.isEmpty() ? msg : t.getClass().getSimpleName());
    }

    /**
     * Shows the whole stack trace of the error.
     */
    public static void showStackTraceDialog(Component parent, Throwable t) {
        showCopyableError(parent, t, Msg.get("ui.errorOccured"));
    }

    /**
     * Shows the whole stack trace of the error in text that can be selected and copied, e.g. to
     * a bug report.
     */
    public static void showCopyableError(Component parent, Throwable t, String title) {
        t.printStackTrace(System.err);
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        onEDT(() -> {
            JTextArea text = new JTextArea(sw.toString());
            text.setEditable(false);
            text.setCaretPosition(0);
            JScrollPane scroller = new JScrollPane(text);
            scroller.setPreferredSize(new Dimension(640, 320));
            JOptionPane.showMessageDialog(parent, scroller, title, JOptionPane.ERROR_MESSAGE);
        });
    }

    private static void show(Component parent, String message) {
        onEDT(() -> JOptionPane.showMessageDialog(parent, message, Msg.get("ui.errorOccured"), JOptionPane.ERROR_MESSAGE));
    }

    private static void onEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
