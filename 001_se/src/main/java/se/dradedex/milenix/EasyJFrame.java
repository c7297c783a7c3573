/*
 * Adds JOptionPane message, text and number prompts to a remembered frame. Instance methods use
 * the frame as owner, and static methods take any window. Button sets and icons are chosen by
 * OR-ing the flag constants, and the pressed button comes back as one of the same constants.
 */
package se.dradedex.milenix;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JOptionPane;

import net.milenix.component.JRememberedFrame;

/**
 * Intended to be subclassed by most main windows to get
 * convenience methods for messages etc. A subclass of
 * JRememberedFrame instead of JFrame.
 */
public class EasyJFrame extends JRememberedFrame {
    /**
     * Bit flags: OK, CANCEL, YES and NO pick the buttons, and WARNING and ERROR pick the icon, so
     * values can be combined with |.
     */
    public static final int OK = 1;
    public static final int CANCEL = 2;
    public static final int YES = 4;
    public static final int NO = 8;
    public static final int WARNING = 16;
    public static final int ERROR = 32;

    public int messageBox(String msg) {
	return messageBox(this, msg, OK, null);
    }

    public int messageBox(String msg, int type) {
	return messageBox(this, msg, type, null);
    }

    public int messageBox(String msg, String title) {
	return messageBox(this, msg, OK, title);
    }

    public int messageBox(String msg, int type, String title) {
	return messageBox(this, msg, type, title); 
    }

    public static int messageBox(Window owner, String msg) {
	return messageBox(owner, msg, OK, null);
    }

    public static int messageBox(Window owner, String msg, int type) {
	return messageBox(owner, msg, type, null);
    }

    public static int messageBox(Window owner, String msg, String title) {
	return messageBox(owner, msg, OK, title);
    }

    public static int messageBox(Window owner, String msg, int type, String title) {
	int optionType = JOptionPane.DEFAULT_OPTION;
	int iconType = JOptionPane.INFORMATION_MESSAGE;
	// WARNING wins when both icon flags are set; with neither, the icon is informational.
	if ((type & WARNING) != 0)
	    iconType = JOptionPane.WARNING_MESSAGE;
	else if ((type & ERROR) != 0)
	    iconType = JOptionPane.ERROR_MESSAGE;
	// Icon bits are masked off before the buttons are matched, e.g. YES|NO|WARNING is 28, masks to
	// 12 and gives a Yes/No dialog with a warning icon. Any other button combination, including OK
	// alone or 0, shows a plain message dialog and returns OK.
	switch (type & ~(WARNING | ERROR)) {
	case (OK | CANCEL):
	    optionType = JOptionPane.OK_CANCEL_OPTION;
	    break;
	case (YES | NO):
	    optionType = JOptionPane.YES_NO_OPTION;
	    break;
	case (YES | NO | CANCEL):
	    optionType = JOptionPane.YES_NO_CANCEL_OPTION;
	    break;
	default:
	    JOptionPane.showMessageDialog(owner, msg, title(owner, title), iconType);
	    return OK;
	}
	int ret = JOptionPane.showConfirmDialog(owner, msg, title(owner, title), optionType, iconType);
	// JOptionPane uses the same value for OK and YES, so the YES flag decides which one is
	// returned. Cancel and closing the dialog both return CANCEL.
	switch (ret) {
	case JOptionPane.OK_OPTION:
	    if ((type & YES) != 0)
		return YES;
	    return OK;
	case JOptionPane.NO_OPTION:
	    return NO;
	case JOptionPane.CANCEL_OPTION:
	default:
	    return CANCEL;
	}
    }

    public String readString(String msg) {
	return readString(this, msg, null, null);
    }

    public String readString(String msg, String title) {
	return readString(this, msg, title, null);
    }

    public String readString(String msg, String title, String defaultString) {
	return readString(this, msg, title, defaultString);
    }

    public int readInt(String msg) {
	return readInt(this, msg, null, null);
    }

    public int readInt(String msg, String title) {
	return readInt(this, msg, title, null);
    }

    public int readInt(String msg, String title, String defaultString) {
	return readInt(this, msg, title, defaultString);
    }

    public static int readInt(Window owner, String msg, String title, String defaultString) {
	// Repeats the prompt until the text parses as an int; cancelling returns -1.
	for (;;) {
	    try {
		String r = readString(owner, msg, title, defaultString);
		if (r == null)
		    return -1;
		else
		    return Integer.parseInt(r);
	    } catch (NumberFormatException e) {
		// Ask again
	    }
	}
    }

    /**
     * An explicit title wins; otherwise the owner frame's or dialog's title is used, and null for
     * other windows or no owner.
     */
    public static String title(Window owner, String title) {
	if (title != null)
	    return title;
	if (owner instanceof Frame) {
	    Frame frame = (Frame) owner;
	    return frame.getTitle();
	}
	if (owner instanceof Dialog) {
	    Dialog dialog = (Dialog) owner;
	    return dialog.getTitle();
	}
	return null;
    }

    public static String readString(Window owner, String msg, String title, String defaultString) {
	// Returns null when the user cancels.
	String ret = (String) JOptionPane.showInputDialog(owner, msg, title, JOptionPane.QUESTION_MESSAGE,
		null, null, defaultString);
	return ret;
    }
}
