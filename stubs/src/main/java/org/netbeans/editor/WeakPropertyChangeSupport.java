/*
 * Small working replacement for an editor-library class that no package registry serves:
 * property change support that holds its listeners weakly, so that a listener which nothing else
 * holds is dropped instead of kept alive.
 */
package org.netbeans.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WeakPropertyChangeSupport {

    private final List<WeakReference<PropertyChangeListener>> listeners = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        addPropertyChangeListener(null, listener);
    }

    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        listeners.add(new WeakReference<>(listener));
        names.add(propertyName);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).get() == listener) {
                listeners.remove(i);
                names.remove(i);
            }
        }
    }

    /** Notifies the listeners of all properties and those of this property, unless old and new are equal. */
    public void firePropertyChange(Object source, String propertyName, Object oldValue, Object newValue) {
        if (oldValue != null && Objects.equals(oldValue, newValue)) {
            return;
        }
        PropertyChangeEvent event = new PropertyChangeEvent(source, propertyName, oldValue, newValue);
        List<PropertyChangeListener> targets = new ArrayList<>();
        synchronized (this) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                PropertyChangeListener l = listeners.get(i).get();
                if (l == null) {
                    listeners.remove(i);
                    names.remove(i);
                } else if (names.get(i) == null || names.get(i).equals(propertyName)) {
                    targets.add(0, l);
                }
            }
        }
        for (PropertyChangeListener l : targets) {
            l.propertyChange(event);
        }
    }
}
