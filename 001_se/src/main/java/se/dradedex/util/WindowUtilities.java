package se.dradedex.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import net.milenix.component.RememberedName;

import se.dradedex.milenix.Config;

/** Some utilities for window position and size handling. */
public class WindowUtilities {

    public static void setDefaultFocus(Component c) {
        // Focus can only be requested once the component is showing inside a window, so the
        // request is deferred until the top-level window fires componentShown.
        c.addHierarchyListener((HierarchyEvent e) -> {
            Component source = e.getComponent();
            // Hierarchy events also fire for parent and displayability changes, so only the
            // showing transition installs the listener. Each such transition adds one
            // listener to the window, which removes itself once it has fired.
            if (source.isShowing() &&
                    (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                Window toplevel = SwingUtilities.getWindowAncestor(source);
                toplevel.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentShown(ComponentEvent e) {
                        toplevel.removeComponentListener(this);
                        source.requestFocusInWindow();
                    }
                });
            }
        });
    }

    private static class NotRememberedException extends Exception {}

    private static String getWindowKey(Class<? extends Window> winClass) throws NotRememberedException {
        // Anonymous classes have an empty simple name, so use the full name instead.
        String key = winClass.getSimpleName();
        // Anonymous classes have an empty simple name, so the full name is used instead. The key
        // is replaced by the annotation value anyway, so this only matters for the unannotated
        // case, which throws.
        if (key.equals("")) {
            key = winClass.getName();
        }
        RememberedName annotation = winClass.getAnnotation(RememberedName.class);
        if (annotation != null) {
            key = annotation.value();
            return key + ".bounds";
        }
        // Windows without @RememberedName are never persisted. Every public caller treats this
        // exception as "do nothing" or "return null".
        throw new NotRememberedException();
    }

    private static String getWindowKey(Window win) throws NotRememberedException {
        return getWindowKey(win.getClass());
    }

    /**
     * Get the bounds saved for the specified window, or null if no such data is
     * found.
     */
    public static Rectangle getSavedBounds(Window win) {
        // The preference is checked on every read, so turning it off ignores saved data without
        // deleting it.
        if (Config.getConfig().isRememberWindowBounds()) {
            try {
                Preferences prefs = Preferences.userNodeForPackage(win.getClass());
                Preferences bn = prefs.node(getWindowKey(win));
                Rectangle screenBounds = win.getGraphicsConfiguration().getBounds();
                // Missing keys read as 0, so a window that was never saved gets an empty rectangle
                // and falls through to the null return below.
                Rectangle bounds = new Rectangle(bn.getInt("x", 0), bn.getInt("y", 0),
                        bn.getInt("width", 0), bn.getInt("height", 0));
                // It does not make sense to have the window outside the screen, so limit its dimensions
                bounds = bounds.intersection(screenBounds);
                // An empty intersection means the saved rectangle lies entirely off this screen
                // (for example a monitor that has since been removed), so the caller keeps its own
                // default bounds.
                if (bounds.width <= 0 || bounds.height <= 0) {
                    return null;
                }
                return bounds;
            } catch (NotRememberedException e) {
            }
        }
        return null;
    }

    /**
     * Removal runs regardless of the remember setting. A backing-store failure is rethrown
     * unchecked.
     */
    public static void clearBounds(Window win) {
        try {
            Preferences prefs = Preferences.userNodeForPackage(win.getClass());
            Preferences bn = prefs.node(getWindowKey(win));
            bn.removeNode();
        } catch (NotRememberedException e) {
        } catch (BackingStoreException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Load previously stored bounds for the specified window. Return a boolean
     * indicating whether any previously saved bounds were loaded.
     */
    public static boolean loadBounds(Window win) {
        Rectangle bounds = getSavedBounds(win);
        if (bounds != null) {
            win.setBounds(bounds);
            return true;
        }
        return false;
    }

    /**
     * Save bounds for the specified window in the preferences system.
     */
    public static void saveBounds(Window win) {
        if (Config.getConfig().isRememberWindowBounds()) {
            try {
                Preferences prefs = Preferences.userNodeForPackage(win.getClass());
                Preferences boundsNode = prefs.node(getWindowKey(win));
                Rectangle bounds = win.getBounds();
                // The screen origin saved here is what getLastScreen later uses to pick a screen.
                Rectangle screenBounds = win.getGraphicsConfiguration().getBounds();
                boundsNode.putInt("x", bounds.x);
                boundsNode.putInt("y", bounds.y);
                boundsNode.putInt("width", bounds.width);
                boundsNode.putInt("height", bounds.height);
                boundsNode.putInt("screenX", screenBounds.x);
                boundsNode.putInt("screenY", screenBounds.y);
                boundsNode.putInt("screenWidth", screenBounds.width);
                boundsNode.putInt("screenHeight", screenBounds.height);
                boundsNode.put("idString", win.getGraphicsConfiguration().getDevice().getIDstring());
            } catch (NotRememberedException e) {
            }
        }
    }

    /**
     * Convenience method that loads the saved bounds of the window when it
     * becomes visible and saves its bounds otherwise.
     */
    public static void stickyBounds(Window win, boolean visible) {
        // This is meant to be called from setVisible-style hooks. Saving on hide captures the
        // final bounds before the window goes away.
        if (visible) {
            loadBounds(win);
        } else {
            saveBounds(win);
        }
    }

    /**
     * Get the GraphicsConfiguration of the screen that a window of the specified
     * class was last saved on, so the window can be shown on that screen at once.
     * Returns null if no such screen is found or window bounds are not remembered.
     */
    public static GraphicsConfiguration getLastScreen(Class<? extends Window> winClass) {
        try {
            if (winClass != null && Config.getConfig().isRememberWindowBounds()) {
                Preferences prefs = Preferences.userNodeForPackage(winClass);
                Preferences bn = prefs.node(getWindowKey(winClass));
                // A class that never saved bounds reads (0,0), which usually matches the primary
                // screen, so a screen may be returned even without saved data.
                Point lastScreenPos =
                        new Point(bn.getInt("screenX", 0), bn.getInt("screenY", 0));
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                for (GraphicsDevice screen : ge.getScreenDevices()) {
                    if (screen.getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
                        GraphicsConfiguration gc = screen.getDefaultConfiguration();
                        Point screenPos = gc.getBounds().getLocation();
                        // Screens are matched only by their saved top-left origin, so a layout
                        // with another screen at the same origin is treated as the same screen.
                        // The saved size and idString are not compared.
                        if (screenPos.equals(lastScreenPos)) {
                            return gc;
                        }
                    }
                }
            }
            return null;
        } catch (NotRememberedException e) {
            return null;
        }
    }

    /** Put the child window in the top corner of the screen opposite to the parent,
     * at the given margin from the screen edges. */
    public static void positionChildAtCorner(Window child, Window parent, int margin) {
        if (parent == null || child == null) {
            return;
        }
        GraphicsConfiguration gc = parent.getGraphicsConfiguration();
        // This falls back to the default screen when the parent is not yet attached to a screen.
        Rectangle screenBounds = (gc != null) ?
                gc.getBounds() :
                GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();

        Dimension childSize = child.getSize();
        Rectangle parentBounds = parent.getBounds();

        // This compares centers, so a parent exactly centered counts as on the right and the child
        // goes top-left.
        boolean parentOnLeft = parentBounds.getCenterX() < screenBounds.getCenterX();

        int x, y;
        if (parentOnLeft) {
            // Put child on top-right
            x = screenBounds.x + screenBounds.width - childSize.width - margin;
            y = screenBounds.y + margin;
        } else {
            // Put child on top-left
            x = screenBounds.x + margin;
            y = screenBounds.y + margin;
        }

        child.setLocation(x, y);
    }

}
