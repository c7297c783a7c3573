package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

import net.milenix.browser.WebBrowser;

/**
 * Swing panel holding a web browser made by Browsers, e.g. for skin settings pages that are web
 * pages. The browser's view fills the panel.
 */
public class JWebBrowser extends JPanel {

    public JWebBrowser(WebBrowser browser) {
        super(new BorderLayout());
        // The browser implementations are Swing components (a JavaFX web view in a JFXPanel)
        Object view = browser;
        if (view instanceof Component) {
            add((Component) view, BorderLayout.CENTER);
        }
    }
}
