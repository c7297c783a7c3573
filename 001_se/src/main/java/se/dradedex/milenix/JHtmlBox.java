package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

/**
 * A read-only box of HTML text, such as the message of a notification. Activated links open in
 * the web browser, unless a consumer is set with onLinkClicked or linkActivated is overridden.
 */
public class JHtmlBox extends JEditorPane {

    private Consumer<HyperlinkEvent> linkConsumer;

    public JHtmlBox(String html) {
        super("text/html", html);
        setEditable(false);
        // Lets the HTML take the component's font and color instead of the HTML defaults
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                linkActivated(e);
            }
        });
    }

    /**
     * Has clicked links handed to the consumer instead of being opened in the browser.
     */
    public void onLinkClicked(Consumer<HyperlinkEvent> consumer) {
        linkConsumer = consumer;
    }

    protected void linkActivated(HyperlinkEvent e) {
        if (linkConsumer != null) {
            linkConsumer.accept(e);
        } else if (e.getURL() != null) {
            try {
                BrowserLauncher.openURL(e.getURL().toExternalForm());
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Gives the text the look of a label, as used within notifications.
     */
    public void styleMe() {
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
        setBorder(null);
    }
}
