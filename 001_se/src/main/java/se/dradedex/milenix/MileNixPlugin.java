package se.dradedex.milenix;

/**
 * Implemented by plug-ins and by skins' main classes.
 */
public interface MileNixPlugin {

    /**
     * Called once the program is up, with the context the plug-in may use.
     */
    void init(PluginContext context);

    /**
     * Called when the program is about to exit; false keeps it running.
     */
    default boolean onExit() {
        return true;
    }
}
