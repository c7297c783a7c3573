/*
 * A label that looks and acts like a web link, in the look and feel's link colour or a fallback,
 * with a hand cursor, underlined while the mouse is over it. A click goes through open, which
 * sends an action event to any added listeners, or otherwise opens the URL in a browser.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.UIManager;

import edu.stanford.ejalbert.BrowserLauncher;

import se.dradedex.milenix.MileNixColor;

/**
 * A label that looks and acts like a web link. A click is handed to the action listeners if any
 * are added, otherwise the URL is opened in the browser.
 */
public class JLinkLabel extends JLabel {

    /**
     * Sent as the action command to the listeners, or opened in the browser; it may be null or
     * empty.
     */
    private String url;

    public JLinkLabel() {
        this("", "");
    }

    public JLinkLabel(String url, String text) {
        super(text);
        this.url = url;
        Color link = UIManager.getColor("Component.linkColor");
        setForeground(link != null ? link : MileNixColor.linkText);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A disabled label ignores clicks but still underlines on hover.
                if (isEnabled()) {
                    open();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                setUnderlined(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setUnderlined(false);
            }
        });
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    private void open() {
        ActionListener[] listeners = listenerList.getListeners(ActionListener.class);
        // When listeners exist they alone get the click and no browser opens.
        if (listeners.length > 0) {
            ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, url);
            for (ActionListener l : listeners) {
                l.actionPerformed(ae);
            }
        } else if (url != null && !url.isEmpty()) {
            try {
                BrowserLauncher.openURL(url);
            } catch (Exception ex) {
                System.err.println(ex);
            }
        }
    }

    /**
     * Derives a new font from the current one, keeping its other attributes.
     */
    private void setUnderlined(boolean underlined) {
        // -1 is the "no underline" value of the attribute.
        setFont(getFont().deriveFont(Map.of(TextAttribute.UNDERLINE, underlined ? TextAttribute.UNDERLINE_ON : -1)));
    }
}
