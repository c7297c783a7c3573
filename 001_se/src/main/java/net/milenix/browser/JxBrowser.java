package net.milenix.browser;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import se.dradedex.milenix.JavaFXInit;

/**
 * The embedded web browser, a JavaFX web view in a Swing panel. Calls on the view are passed to
 * the JavaFX thread in the order made, so a page asked for right after construction is loaded
 * once the view is there.
 */
public class JxBrowser extends JFXPanel implements WebBrowser {

    private WebView view;
    private volatile Consumer<String> locationListener;

    public JxBrowser() {
        initEngine();
        Platform.runLater(() -> {
            view = new WebView();
            view.getEngine().locationProperty().addListener((o, old, location) -> {
                Consumer<String> listener = locationListener;
                if (listener != null) {
                    SwingUtilities.invokeLater(() -> listener.accept(location));
                }
            });
            setScene(new Scene(view));
        });
    }

    /**
     * Starts the browser engine ahead of use, so the first preview shows without the wait for
     * the engine to load.
     */
    public static void initEngine() {
        JavaFXInit.ensureInitialzed();
        Platform.runLater(WebEngine::new);
    }

    @Override
    public void loadURL(String url) {
        Platform.runLater(() -> view.getEngine().load(url));
    }

    @Override
    public void reload() {
        Platform.runLater(() -> view.getEngine().reload());
    }

    @Override
    public void goBack() {
        Platform.runLater(() -> {
            WebHistory history = view.getEngine().getHistory();
            if (history.getCurrentIndex() > 0) {
                history.go(-1);
            }
        });
    }

    @Override
    public void goForward() {
        Platform.runLater(() -> {
            WebHistory history = view.getEngine().getHistory();
            if (history.getCurrentIndex() < history.getEntries().size() - 1) {
                history.go(1);
            }
        });
    }

    @Override
    public void onLocationChanged(Consumer<String> listener) {
        locationListener = listener;
    }

    @Override
    public void dispose() {
        locationListener = null;
        // An empty page stops scripts, videos and sounds of the page shown
        Platform.runLater(() -> {
            view.getEngine().load(null);
            setScene(null);
        });
    }
}
