package se.dradedex.component;

import java.awt.Component;
import java.awt.Cursor;

/**
 * Shows the wait cursor over a component (usually a window) while work goes on. Each piece of work
 * holds a token, best in try-with-resources; the normal cursor returns when the last token is
 * closed:
 * <pre>
 * try (WaitCursor.WaitToken token = waitCursor.getToken()) { ... }
 * </pre>
 */
public class WaitCursor {

    private final Component component;
    private int tokens;

    public WaitCursor(Component component) {
        this.component = component;
    }

    public synchronized WaitToken getToken() {
        if (tokens++ == 0) {
            component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        return new WaitToken();
    }

    private synchronized void release() {
        if (--tokens == 0) {
            component.setCursor(Cursor.getDefaultCursor());
        }
    }

    public class WaitToken implements AutoCloseable {
        private boolean closed;

        /**
         * Gives the token back; closing it again has no effect.
         */
        @Override
        public void close() {
            synchronized (WaitCursor.this) {
                if (!closed) {
                    closed = true;
                    release();
                }
            }
        }
    }
}
