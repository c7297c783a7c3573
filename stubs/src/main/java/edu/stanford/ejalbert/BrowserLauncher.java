/*
 * Stand-in for a browser-launching library whose served version lacks these calls. It hands the
 * address to the desktop's browser (java.awt.Desktop, else xdg-open): the browser is a host program.
 */
package edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

public class BrowserLauncher {

    /** Opens an address in the desktop's browser. */
    public static void openURL(String url) throws IOException {
        open(URI.create(url));
    }

    /** Opens a local file in the desktop's browser. */
    public static void openLocal(File file) throws IOException {
        open(file.toURI());
    }

    private static void open(URI uri) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
        } else {
            new ProcessBuilder("xdg-open", uri.toString()).start();
        }
    }
}
