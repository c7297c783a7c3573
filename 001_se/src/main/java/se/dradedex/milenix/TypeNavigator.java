package se.dradedex.milenix;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * Moves the focus in a view of named items to the next item whose name starts with what the
 * user types. Letters and digits typed within a second of each other add up to one prefix; other
 * keys, such as + and -, are left to the view's key bindings.
 */
public abstract class TypeNavigator extends KeyAdapter {

    private static final long TYPING_PAUSE = 1000;

    private final JComponent view;
    private final StringBuilder prefix = new StringBuilder();
    private long lastTyped;

    /**
     * @param view the view of the items; keys count only while it shows
     */
    public TypeNavigator(JComponent view) {
        this.view = view;
    }

    /** The name of the focused item, "" if none. */
    public abstract String getFocusedName();

    /** Focuses the next item after the focused one whose name matches (isMatch). */
    public abstract void focusNextMatching(String prefix);

    /**
     * True if the name starts with the typed prefix, in any case.
     */
    public boolean isMatch(String name) {
        return name.toLowerCase().startsWith(prefix.toString().toLowerCase());
    }

    @Override
    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (!view.isShowing() || !Character.isLetterOrDigit(c) || e.isControlDown() || e.isMetaDown() || e.isAltDown()) {
            return;
        }
        long now = e.getWhen();
        if (now - lastTyped > TYPING_PAUSE) {
            prefix.setLength(0);
        }
        lastTyped = now;
        prefix.append(c);
        // A longer prefix that still matches the focused item keeps the focus there.
        if (prefix.length() == 1 || !isMatch(getFocusedName())) {
            focusNextMatching(prefix.toString());
        }
        e.consume();
    }
}
