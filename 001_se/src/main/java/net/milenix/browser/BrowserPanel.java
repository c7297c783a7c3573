package net.milenix.browser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import edu.stanford.ejalbert.BrowserLauncher;

import se.dradedex.explorer.JPreviewWindow;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.event.IsPersistent;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;

/**
 * The album preview: a web browser with back, forward, refresh and an address field. The browser
 * is made when the first page is opened and freed by dispose(), so a closed preview holds no
 * browser engine. Refresh makes the album's changes (a smart make) and shows the page anew.
 */
public class BrowserPanel extends JPanel {

    private final MileNixContext context;
    private final JPreviewWindow previewWindow;
    private final JTextField address = new JTextField();
    private WebBrowser browser;
    /** The refresh has started a make */
    private boolean refreshWanted;
    private volatile boolean rebuilding;

    /**
     * Makes the changes of the album and reloads the page once made. Without a project ready to
     * be made it only reloads.
     */
    public final Action refreshAction = new LambdaAction<>(this::refresh);

    public BrowserPanel(MileNixContext context, JPreviewWindow previewWindow) {
        super(new BorderLayout());
        this.context = context;
        this.previewWindow = previewWindow;
        refreshAction.putValue(Action.NAME, "\u27f3");
        refreshAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("browser.refresh"));
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        JButton back = bar.add(new LambdaAction<>(() -> {
            if (browser != null) browser.goBack();
        }));
        back.setText("\u2190");
        back.setToolTipText(Msg.get("ui.backward"));
        JButton forward = bar.add(new LambdaAction<>(() -> {
            if (browser != null) browser.goForward();
        }));
        forward.setText("\u2192");
        forward.setToolTipText(Msg.get("ui.forward"));
        bar.add(refreshAction);
        bar.add(address);
        JButton external = bar.add(new LambdaAction<>(() -> {
            try {
                BrowserLauncher.openURL(address.getText());
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
        }));
        external.setText("\u2197");
        external.setToolTipText(Msg.get("browser.openInExternalBrowser"));
        address.addActionListener(e -> browser().loadURL(address.getText().trim()));
        add(bar, BorderLayout.NORTH);

        MileNixFrame frame = context.getFrame();
        if (frame != null) {
            // Kept when the skin changes, as the panel is
            class MakeListener extends MileNixAdapter implements IsPersistent {
                @Override
                public void albumCreationStarted(MileNixEvent e) {
                    rebuilding = refreshWanted;
                    refreshWanted = false;
                }

                @Override
                public void albumCreationFinished(MileNixEvent e) {
                    if (rebuilding) {
                        rebuilding = false;
                        SwingUtilities.invokeLater(BrowserPanel.this::reload);
                    }
                }
            }
            frame.addMileNixListener(new MakeListener());
        }
    }

    private void refresh(ActionEvent e) {
        MileNixFrame frame = context.getFrame();
        if (frame != null && frame.actions.makeAction.isEnabled()) {
            refreshWanted = true;
            frame.actions.makeAction.actionPerformed(e);
        } else {
            reload();
        }
    }

    private WebBrowser browser() {
        if (browser == null) {
            browser = Browsers.create();
            browser.onLocationChanged(location -> {
                address.setText(location);
                previewWindow.setTitle(Msg.get("ui.preview") + " - " + location);
            });
            add((Component) browser, BorderLayout.CENTER);
            revalidate();
        }
        return browser;
    }

    /**
     * Shows the page of the address.
     */
    public void openURL(URL url) {
        address.setText(url.toExternalForm());
        browser().loadURL(url.toExternalForm());
    }

    /**
     * Shows the current page anew, as after a make.
     */
    public void reload() {
        if (browser != null) {
            browser.reload();
        }
    }

    /**
     * Whether a make started by the refresh of the preview is running.
     */
    public boolean isRebuilding() {
        return rebuilding;
    }

    /**
     * Frees the browser. A page opened later makes a new one.
     */
    public void dispose() {
        if (browser != null) {
            remove((Component) browser);
            browser.dispose();
            browser = null;
            revalidate();
            repaint();
        }
    }
}
