package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * An action that traces its use (Tracer) and then performs the action it wraps; everything else
 * is the wrapped action's.
 */
public class ActionTracker implements Action {

    private final Action action;

    public ActionTracker(Action action) {
        this.action = action;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Tracer.getInstance().trace("action", String.valueOf(action.getValue(Action.NAME)));
        action.actionPerformed(e);
    }

    @Override
    public Object getValue(String key) {
        return action.getValue(key);
    }

    @Override
    public void putValue(String key, Object value) {
        action.putValue(key, value);
    }

    @Override
    public void setEnabled(boolean b) {
        action.setEnabled(b);
    }

    @Override
    public boolean isEnabled() {
        return action.isEnabled();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        action.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        action.removePropertyChangeListener(listener);
    }
}
