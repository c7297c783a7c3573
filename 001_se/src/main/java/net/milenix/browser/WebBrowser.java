package net.milenix.browser;

import java.util.function.Consumer;

/**
 * An embedded web browser. The implementations are Swing components, to be put in a panel as
 * they are (see {@link Browsers#create()}).
 */
public interface WebBrowser {

    /**
     * Loads the page of the address.
     */
    public void loadURL(String url);

    /**
     * Loads the current page again.
     */
    public void reload();

    /**
     * Goes to the page before in the history, if any.
     */
    public void goBack();

    /**
     * Goes to the page after in the history, if any.
     */
    public void goForward();

    /**
     * Tells the listener the address of each page shown, on the event thread.
     */
    public void onLocationChanged(Consumer<String> listener);

    /**
     * Unloads the page and frees the browser; it is not used after this.
     */
    public void dispose();
}
