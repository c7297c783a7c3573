package se.dradedex.explorer;

import java.awt.BorderLayout;

import javax.swing.WindowConstants;

import net.milenix.browser.BrowserPanel;
import net.milenix.component.JRememberedFrame;
import net.milenix.component.RememberedName;

import se.dradedex.milenix.Msg;

/**
 * The window the album preview is shown in when previews are windowed rather than integrated
 * in the main window. It keeps its bounds between sessions.
 */
@RememberedName("Preview window")
public class JPreviewWindow extends JRememberedFrame {

    public JPreviewWindow() {
        super();
        setTitle(Msg.get("ui.preview"));
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
    }

    /**
     * Moves the browser panel into this window.
     */
    public void installBrowserPanel(BrowserPanel browserPanel) {
        if (browserPanel.getParent() != getContentPane()) {
            getContentPane().add(browserPanel, BorderLayout.CENTER);
            validate();
        }
    }
}
