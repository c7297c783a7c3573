package se.dradedex.milenix;

import java.io.File;

/**
 * The little configuration needed before Config can be read: where the user's config folder is.
 * A test may point configDir elsewhere before Config is first used.
 */
public class MiniConfig {

    private static final MiniConfig miniConfig = new MiniConfig();

    /** The user's config folder, .milenix in the home folder. */
    public File configDir = new File(System.getProperty("user.home"), ".milenix");

    public static MiniConfig getMiniConfig() {
        return miniConfig;
    }
}
