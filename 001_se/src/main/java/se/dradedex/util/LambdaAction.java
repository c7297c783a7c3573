package se.dradedex.util;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

import se.dradedex.component.SmartAction;

import se.dradedex.milenix.Tracer;

/**
 * An action performed by a lambda, given either the event or nothing. The setters return the
 * action, so it can be set up in one expression:
 * <pre>new LambdaAction&lt;&gt;(e -&gt; flip()).track().accelerator(ks)</pre>
 */
public class LambdaAction<T extends ActionEvent> extends SmartAction {

    /**
     * What the action does with its event.
     */
    @FunctionalInterface
    public interface Handler<T extends ActionEvent> {
        void handle(T e);
    }

    private final Handler<T> action;
    private boolean tracked;

    public LambdaAction(Handler<T> action) {
        this.action = action;
    }

    public LambdaAction(Runnable action) {
        this(e -> action.run());
    }

    public LambdaAction(String name, Handler<T> action) {
        this(action);
        putValue(NAME, name);
    }

    public LambdaAction(String name, Runnable action) {
        this(action);
        putValue(NAME, name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent e) {
        if (tracked) {
            Tracer.getInstance().trace("action", String.valueOf(getValue(NAME)));
        }
        action.handle((T) e);
    }

    /**
     * Makes each use of the action traced (Tracer).
     */
    public LambdaAction<T> track() {
        tracked = true;
        return this;
    }

    public LambdaAction<T> enabled(boolean enabled) {
        setEnabled(enabled);
        return this;
    }

    public LambdaAction<T> accelerator(KeyStroke keyStroke) {
        putValue(ACCELERATOR_KEY, keyStroke);
        return this;
    }
}
