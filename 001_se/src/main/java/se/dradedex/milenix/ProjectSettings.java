package se.dradedex.milenix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import se.dradedex.util.BeanBinder;

/**
 * A snapshot of a project's settings: the ordinary settings, with the user variables as "user."
 * keys, in main and the skin variables in skin. Kept in the album root's properties (through
 * XMLEncoder, hence the public fields and constructor) to tell what changed since the last make.
 */
public class ProjectSettings {

    /** The settings that shape generated images. */
    private static final List<String> IMAGE_KEYS = Arrays.asList("imageSize", "thumbSize", "folderThumbSize",
            "scalingMethod", "sharpenPercent", "qualityPercent", "highThumbnailCompressionQuality", "progressiveMode",
            "keepMetaData", "filters", "thumbScale", "imageScale", "qualityPercentWebP", "qualityPercentAVIF", "speedAVIF",
            "smoothScalingType", "creator", "rights", "rightsURL");

    public Properties main = new Properties();
    public Map skin = new HashMap();

    public ProjectSettings() {
    }

    /**
     * The current settings of the engine.
     */
    public ProjectSettings(AlbumBean engine) {
        try {
            main = BeanBinder.getProperties(engine);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        main.remove("class");
        main.remove("skinVariables");
        main.remove("userVariables");
        main.remove("currentProject");    // the open project, not a setting
        ((Map<?, ?>) engine.getUserVariables()).forEach((k, v) -> main.setProperty("user." + k, String.valueOf(v)));
        skin = new HashMap(engine.getSkinVariables());
    }

    /**
     * Equal if every setting and skin variable of either is equal in the other; a missing value
     * counts as an empty one.
     */
    public boolean unionEquals(ProjectSettings other) {
        return unionEquals(main, other.main) && unionEquals(skin, other.skin);
    }

    private static boolean unionEquals(Map<?, ?> a, Map<?, ?> b) {
        Set<Object> keys = new HashSet<>(a.keySet());
        keys.addAll(b.keySet());
        for (Object key : keys) {
            if (!Objects.equals(text(a.get(key)), text(b.get(key)))) {
                return false;
            }
        }
        return true;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The settings that shape generated images.
     */
    public Map<String, String> imageRelated() {
        Map<String, String> settings = new HashMap<>();
        for (String key : IMAGE_KEYS) {
            settings.put(key, main.getProperty(key, ""));
        }
        return settings;
    }

    /**
     * Writes the settings as a project file, skin variables prefixed "skin.".
     */
    public void save(File projectFile) throws IOException {
        Properties props = new Properties();
        main.forEach((k, v) -> props.setProperty(k.toString(), text(v)));
        ((Map<?, ?>) skin).forEach((k, v) -> props.setProperty("skin." + k, text(v)));
        try (OutputStream out = new FileOutputStream(projectFile)) {
            props.store(out, "MileNix Project");
        }
    }
}
