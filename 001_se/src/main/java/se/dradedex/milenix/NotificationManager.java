package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.dradedex.component.JNotification;

/**
 * Keeps the notification on show (the active one) and the older ones. A new notification becomes
 * the active one and the previous one joins the older ones, as does an active one whose
 * expiration time has passed; discrete notifications go straight to the older ones. Dismissed
 * notifications are dropped. Changes fire "newActiveNotification" (the new active notification
 * or null), "oldNotificationsList" and "oldNotificationsSize" (the count as an Integer).
 */
public class NotificationManager {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final List<JNotification> oldNotifications = new ArrayList<>();
    private JNotification active;

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    /** The older notifications, newest first. */
    public synchronized List<JNotification> getOldNotifications() {
        return new ArrayList<>(oldNotifications);
    }

    public synchronized void showNotification(JNotification n) {
        n.addPropertyChangeListener("dismissed", e -> remove(n));
        if (n.getPriority() == JNotification.Priority.DISCRETE) {
            addOld(n);
            return;
        }
        JNotification previous = active;
        active = n;
        if (previous != null) {
            addOld(previous);
        }
        pcs.firePropertyChange("newActiveNotification", previous, n);
        if (n.getExpiration() > 0) {
            MileNixUtilities.schedule(() -> expire(n), n.getExpiration(), TimeUnit.SECONDS);
        }
    }

    /**
     * Moves the active notification to the older ones.
     */
    public synchronized void dismissNotifications() {
        if (active != null) {
            expire(active);
        }
    }

    private synchronized void expire(JNotification n) {
        if (n == active) {
            active = null;
            pcs.firePropertyChange("newActiveNotification", n, null);
            addOld(n);
        }
    }

    private synchronized void remove(JNotification n) {
        if (n == active) {
            active = null;
            pcs.firePropertyChange("newActiveNotification", n, null);
        } else if (oldNotifications.remove(n)) {
            fireOldChanged();
        }
    }

    private void addOld(JNotification n) {
        if (!n.isDismissed()) {
            oldNotifications.add(0, n);
            fireOldChanged();
        }
    }

    private void fireOldChanged() {
        pcs.firePropertyChange("oldNotificationsList", null, getOldNotifications());
        pcs.firePropertyChange("oldNotificationsSize", null, oldNotifications.size());
    }
}
