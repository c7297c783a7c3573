package se.dradedex.component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * A label (a status bar) whose text can be pushed for the time of some work and popped again
 * afterwards: {@link #pushText(String)} shows a text, {@link #popText(String)} takes that same text
 * away and shows the latest still pushed, or else the text last given to {@link #setText(String)}.
 */
public class JStackLabel extends JLabel {

    private final List<String> stack = new ArrayList<>();
    private String baseText = "";

    public JStackLabel() {
        super();
    }

    /**
     * Sets the text shown when nothing is pushed; it is shown at once.
     */
    @Override
    public void setText(String text) {
        baseText = text;
        super.setText(text);
    }

    public synchronized void pushText(String text) {
        stack.add(text);
        super.setText(text);
    }

    /**
     * Removes the latest push of this text; texts pushed by others stay.
     */
    public synchronized void popText(String text) {
        int i = stack.lastIndexOf(text);
        if (i >= 0) {
            stack.remove(i);
        }
        super.setText(stack.isEmpty() ? baseText : stack.get(stack.size() - 1));
    }
}
