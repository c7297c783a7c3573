package se.dradedex.milenix;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.Arrays;

/**
 * The icon of the program in the system tray. It is there while background mode is on, so that
 * closing the main window only hides it and albums go on being made in the background; clicking
 * the icon shows the window again, and its menu exits the program.
 */
public class MileNixTrayIcon {

    private static MileNixTrayIcon instance;

    private final TrayIcon trayIcon;

    /**
     * @throws UnsupportedOperationException when the system has no tray
     */
    public static synchronized MileNixTrayIcon getInstance() {
        if (instance == null) {
            if (!SystemTray.isSupported()) {
                throw new UnsupportedOperationException("No system tray");
            }
            instance = new MileNixTrayIcon();
        }
        return instance;
    }

    private MileNixTrayIcon() {
        trayIcon = new TrayIcon(MileNixFrameIcons.getInstance().getSystemTrayIcon().getImage(), "mileNix");
        trayIcon.setImageAutoSize(true);
        trayIcon.addActionListener(e -> showFrame());
        PopupMenu menu = new PopupMenu();
        MenuItem open = new MenuItem(Msg.get("ui.open"));
        open.addActionListener(e -> showFrame());
        MenuItem exit = new MenuItem(Msg.get("ui.exitMenu"));
        exit.addActionListener(e -> {
            MileNixFrame frame = MileNixContext.getInstance().getFrame();
            if (frame != null) {
                // Without the icon the exit goes on as from the window; an exit cancelled
                // leaves the window shown and puts the icon back
                showFrame();
                SystemTray.getSystemTray().remove(trayIcon);
                frame.doExit();
                update();
            }
        });
        menu.add(open);
        menu.add(exit);
        trayIcon.setPopupMenu(menu);
        Config.getConfig().addPropertyChangeListener("backgroundMode", pce -> update());
        update();
    }

    private void update() {
        SystemTray tray = SystemTray.getSystemTray();
        try {
            if (Config.getConfig().isBackgroundMode() && !isVisible()) {
                tray.add(trayIcon);
            } else if (!Config.getConfig().isBackgroundMode()) {
                tray.remove(trayIcon);
            }
        } catch (AWTException ex) {
            MileNix.logger.warning("Can't show the tray icon: " + ex);
        }
    }

    private void showFrame() {
        MileNixFrame frame = MileNixContext.getInstance().getFrame();
        if (frame != null) {
            frame.setVisible(true);
            if (frame.getExtendedState() == Frame.ICONIFIED) {
                frame.setExtendedState(Frame.NORMAL);
            }
            frame.toFront();
        }
    }

    /**
     * Whether the icon is in the system tray.
     */
    public boolean isVisible() {
        return Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(trayIcon);
    }
}
