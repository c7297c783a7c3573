package se.dradedex.milenix;

import java.awt.Taskbar;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.RootPaneContainer;

/**
 * Mac only: the Dock, full screen windows and the system's appearance.
 */
public class MacUtilities {

    private MacUtilities() {
    }

    /**
     * Bounces the Dock icon, until the program is activated when critical, else once.
     */
    public static void requestUserAttention(boolean critical) {
        if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.USER_ATTENTION)) {
            Taskbar.getTaskbar().requestUserAttention(true, critical);
        }
    }

    /**
     * True if the system appearance is dark.
     */
    public static boolean isMacOsDarkMode() {
        try {
            Process p = new ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle").start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = r.readLine();
                return line != null && line.trim().equalsIgnoreCase("Dark");
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Lets the window go full screen through its title bar button.
     */
    public static void enableFullScreen(Window window, boolean enable) {
        if (window instanceof RootPaneContainer) {
            ((RootPaneContainer) window).getRootPane().putClientProperty("apple.awt.fullscreenable", enable);
        }
    }

    /**
     * True if the window covers its whole screen.
     */
    public static boolean isFullScreen(Window window) {
        return window.getGraphicsConfiguration().getBounds().equals(window.getBounds());
    }

    /**
     * Switches the window into or out of full screen, where the runtime lets it.
     */
    public static void toggleFullScreen(Window window) {
        try {
            Class<?> app = Class.forName("com.apple.eawt.Application");
            Object application = app.getMethod("getApplication").invoke(null);
            app.getMethod("requestToggleFullScreen", Window.class).invoke(application, window);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            System.err.println("Can't toggle full screen: " + ex);
        }
    }
}
