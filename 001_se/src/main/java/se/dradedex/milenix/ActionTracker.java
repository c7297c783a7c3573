package se.dradedex.milenix;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import se.dradedex.util.DelegatingAction;

/**
 * An action that traces its use (Tracer) and then performs the action it wraps; everything else
 * is the wrapped action's.
 */
public class ActionTracker extends DelegatingAction {

    public ActionTracker(Action action) {
        super(action);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Tracer.getInstance().trace("action", String.valueOf(target.getValue(Action.NAME)));
        super.actionPerformed(e);
    }
}
