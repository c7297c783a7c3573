/*
 * Chooses icon sources by platform: on Mac and Linux it uses the scalable dor-2 icon wrapped in a
 * margin, and elsewhere a bundled 16x16 PNG. A single instance is created lazily through a
 * synchronized accessor.
 */
package se.dradedex.milenix;

import java.awt.Image;
import java.awt.SystemTray;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import se.dradedex.component.MarginIcon;
import se.dradedex.component.SVGIcon;
import se.dradedex.util.Platform;

// Provides the application window icons and the system tray icon for the current platform.

public class MileNixFrameIcons {

	private static MileNixFrameIcons theInstance = null;
	
	public final ImageIcon windowIcon;

	private MileNixFrameIcons() {
		Class<?> iconClass = MileNixFrameIcons.class;
		if (Platform.isMac()) {
			// The Mac size is twice the tray width minus 2; for a tray width of 22 that gives 2 ×
			// 20 = 40.
			windowIcon = new MarginIcon(4, Icons.get("dor-2", 2 * (SystemTray.getSystemTray().getTrayIconSize().width - 2)));
		} else if (Platform.isLinux()) {
			windowIcon = new MarginIcon(2, Icons.get("dor-2", 16));
		} else {
			windowIcon = new ImageIcon(iconClass.getResource("images/windowIcons/16x16.png"));
		}
	}

	public ImageIcon getSystemTrayIcon() {
		// A new tray icon is built on every call, so the dark-mode check reflects the state at the
		// time of the call.
		ImageIcon trayIcon = null;
		if (trayIcon == null) {
			Class<?> iconClass = MileNixFrameIcons.class;
			if (Platform.isMac()) {
				SVGIcon icon = (SVGIcon)Icons.get("dor-2",	2 * (SystemTray.getSystemTray().getTrayIconSize().width - 2));
				// The color settings are changed on a copy rather than on the instance that
				// Icons.get returned.
				icon = icon.cloneMe();
				icon.setAdaptColors(false);
				if (MacUtilities.isMacOsDarkMode())
					icon.setInvertColors(true);
				trayIcon = new MarginIcon(4, icon);
			} else if (Platform.isLinux()) {
				trayIcon = new MarginIcon(2, Icons.get("dor-2", 16));
			} else {
				trayIcon = new ImageIcon(iconClass.getResource("images/windowIcons/16x16.png"));
			}
		}
		return trayIcon;
	}
	
	public List<Image> getWindowIcons() {
		List<Image> images = new ArrayList<Image>();
		Class<?> iconClass = MileNixFrameIcons.class;
		// The window icons always come from the fixed PNG sizes, largest first, whatever the
		// platform.
		String[] sizes = {"256x256", "48x48", "32x32", "24x24", "16x16"};
		for (String size : sizes)
			images.add(new ImageIcon(iconClass.getResource("images/windowIcons/" + size + ".png")).getImage());
		return images;
	}

	/**
	 * The method is synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized MileNixFrameIcons getInstance() {
		if (theInstance == null)
			theInstance = new MileNixFrameIcons();
		return theInstance;
	}
	
}
