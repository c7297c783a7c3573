package se.dradedex.milenix;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.dradedex.component.Hour;
import se.dradedex.component.JNotification;
import se.dradedex.component.JSpeechBubble;

/**
 * Tips for the user, as notifications or as speech bubbles, while the preferences' "show tips"
 * is on. Each tip shows once; the preferences window's "show tips" check box makes them show
 * again (the bubbles are remembered where JNotification remembers shown notifications).
 */
public class TipOfTheDay {

    private static final int DEFAULT_EXPIRATION = 20;
    private static ScheduledFuture<?> pending;

    private TipOfTheDay() {
    }

    public static void showInBackground(String text) {
        showInBackground(text, DEFAULT_EXPIRATION);
    }

    /**
     * Shows the tip as a notification two seconds from now, for the given seconds.
     */
    public static synchronized void showInBackground(String text, int expiration) {
        MileNixFrame frame = MileNixContext.getInstance().getFrame();
        if (frame == null || !Config.getConfig().isShowTipOfTheDay()) {
            return;
        }
        interruptPendingNotification();
        pending = MileNixUtilities.schedule(() -> SwingUtilities.invokeLater(() -> {
            JNotification n = new JNotification(text, JNotification.Type.TIP);
            n.setExpiration(expiration);
            n.setRememberShown(true);
            if (!n.isShownBefore()) {
                frame.showNotification(n);
            }
        }), 2, TimeUnit.SECONDS);
    }

    /**
     * Drops a tip that is waiting to show.
     */
    public static synchronized void interruptPendingNotification() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    /**
     * True while the explorer shows a notification.
     */
    public static boolean isShowingNotification() {
        MileNixFrame frame = MileNixContext.getInstance().getFrame();
        return frame != null && frame.albumExplorer != null && frame.albumExplorer.getNotification() != null;
    }

    /**
     * Shows the tip as a speech bubble at the component, for the given seconds.
     */
    public static void showSpeechBubble(JComponent target, Hour hour, String text, int expiration) {
        Preferences shown = Preferences.userNodeForPackage(JNotification.class).node("lastShownNotification");
        String key = "bubble" + text.hashCode();
        if (Config.getConfig().isShowTipOfTheDay() && shown.getLong(key, 0) == 0) {
            shown.putLong(key, System.currentTimeMillis());
            SwingUtilities.invokeLater(() -> {
                JSpeechBubble bubble = new JSpeechBubble(text);
                bubble.setExpiration(expiration);
                bubble.show(target, hour);
            });
        }
    }
}
