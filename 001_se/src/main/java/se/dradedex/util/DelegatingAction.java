/*
 * A forwarding Action: each of its seven methods passes straight to the wrapped target, so values,
 * enabled state and listeners are held by the target and shared with anything else using it. A
 * subclass can override just the methods it changes.
 */
package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * An action that hands everything to another action, the target; subclasses change what they
 * need of it.
 */
public class DelegatingAction implements Action {

    protected final Action target;

    public DelegatingAction(Action target) {
        this.target = target;
    }

    @Override
    public Object getValue(String key) {
        return target.getValue(key);
    }

    @Override
    public void putValue(String key, Object value) {
        target.putValue(key, value);
    }

    /**
     * This enables or disables the target itself, so every component and wrapper bound to the
     * target changes too.
     */
    @Override
    public void setEnabled(boolean b) {
        target.setEnabled(b);
    }

    @Override
    public boolean isEnabled() {
        return target.isEnabled();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        target.actionPerformed(e);
    }

    /**
     * Listeners are added to the target, so a change made directly on the target or through this
     * wrapper reaches the same listeners.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        target.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        target.removePropertyChangeListener(listener);
    }
}
