package se.dradedex.milenix;

/**
 * Starts the JavaFX toolkit, which the JFXPanel users need, once.
 */
public class JavaFXInit {

    private static boolean initialized;

    private JavaFXInit() {
    }

    public static synchronized void ensureInitialzed() {
        if (!initialized) {
            try {
                javafx.application.Platform.startup(() -> { });
            } catch (IllegalStateException ex) {
                // Already started
            }
            javafx.application.Platform.setImplicitExit(false);
            initialized = true;
        }
    }
}
