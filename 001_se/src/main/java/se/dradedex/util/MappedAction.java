package se.dradedex.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * A view of an action that shows some of its values under other keys, or hides them. Everything
 * else, such as performing, enabling and putting values (a toggle button's selected state), goes
 * to the action itself, so the view and the action stay one.
 */
public class MappedAction extends DelegatingAction {

    /** Key of this view -> key of the target it shows; a null value hides the key. */
    private final Map<String, String> keyMap;
    private final SwingPropertyChangeSupport changeSupport = new SwingPropertyChangeSupport(this);

    public MappedAction(Action target, Map<String, String> keyMap) {
        super(target);
        this.keyMap = keyMap;
        target.addPropertyChangeListener(this::relay);
    }

    /**
     * The action without its icons, e.g. for a check box menu item.
     */
    public static Action noIcon(Action a) {
        Map<String, String> map = new HashMap<>();
        map.put(SMALL_ICON, null);
        map.put(LARGE_ICON_KEY, null);
        return new MappedAction(a, map);
    }

    /**
     * The action with its name as tool tip and no name, e.g. for an icon-only button.
     */
    public static Action nameToToolTip(Action a) {
        Map<String, String> map = new HashMap<>();
        map.put(NAME, null);
        map.put(SHORT_DESCRIPTION, NAME);
        return new MappedAction(a, map);
    }

    private void relay(PropertyChangeEvent e) {
        String key = e.getPropertyName();
        if (!keyMap.containsKey(key)) {
            changeSupport.firePropertyChange(key, e.getOldValue(), e.getNewValue());
        }
        for (Map.Entry<String, String> m : keyMap.entrySet()) {
            if (key.equals(m.getValue())) {
                changeSupport.firePropertyChange(m.getKey(), e.getOldValue(), e.getNewValue());
            }
        }
    }

    @Override
    public Object getValue(String key) {
        if (keyMap.containsKey(key)) {
            String from = keyMap.get(key);
            return from != null ? target.getValue(from) : null;
        }
        return target.getValue(key);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }
}
