package net.milenix.browser;

/**
 * Makes the embedded web browsers of the program.
 */
public class Browsers {

    private Browsers() {
    }

    /**
     * A new web browser component.
     */
    public static WebBrowser create() {
        return new JxBrowser();
    }
}
