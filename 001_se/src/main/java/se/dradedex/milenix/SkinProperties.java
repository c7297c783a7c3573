package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import se.dradedex.util.VersionNumber;

/**
 * The properties of a skin, read from skin.properties in its folder (none if the file is
 * missing). Besides free keys such as mainClass, icon, skinFamily, scriptLanguage, slideModel,
 * skinModel, supportsFolderThumbs or disabledControls, it answers the skin's capabilities.
 */
public class SkinProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final String skinName;

    public SkinProperties(File skinDir) {
        skinName = skinDir != null ? skinDir.getName() : "";
        File file = new File(skinDir, "skin.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                load(in);
            } catch (IOException ex) {
                System.err.println("Can't read " + file + ": " + ex);
            }
        }
    }

    /**
     * True if the key is set to true.
     */
    public boolean isSet(String key) {
        return Boolean.parseBoolean(getProperty(key, "").trim());
    }

    private boolean isSet(String key, boolean defaultValue) {
        return getProperty(key) == null ? defaultValue : isSet(key);
    }

    /** The skin's version; 0 if it has none. */
    public VersionNumber getVersion() {
        return new VersionNumber(getProperty("version", "0"));
    }

    public boolean isSupportsVariants() {
        return isSet("supportsVariants");
    }

    public boolean isFullSiteSupport() {
        return isSet("fullSiteSupport");
    }

    public boolean isMakeWebLocationSlides() {
        return isSet("makeWebLocationSlides");
    }

    public boolean isMakeDeepJSONData() {
        return isSet("makeDeepJSONData");
    }

    public boolean isSeparateDescription() {
        return isSet("separateDescription");
    }

    public boolean isSupportsInternalLinking() {
        return isSet("supportsInternalLinking");
    }

    public boolean isEditableThemeImageSize() {
        return isSet("editableThemeImageSize");
    }

    public boolean isEnableThumbnailLayout() {
        return isSet("enableThumbnailLayout", true);
    }

    public boolean isAutoWidgetInjection() {
        return isSet("autoWidgetInjection", true);
    }

    /** The skin variable holding the theme image size. */
    public String getThemeImageSizeName() {
        return getProperty("themeImageSizeName", "themeImageSize");
    }

    /**
     * The skin's entry in the maker's skin repository: skin.properties in the skin's folder below
     * the skins address.
     */
    public RepositoryProperties getRepositoryProperties() throws IOException {
        RepositoryProperties rp = new RepositoryProperties(skinName);
        URLConnection connection = new URL(MileNixSite.getInstance().getSkinsUrl() + "/"
                + skinName.replace(" ", "%20") + "/skin.properties").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            rp.load(in);
        }
        return rp;
    }

    /**
     * What the skin repository tells of a skin: version, lastUpdated (milliseconds),
     * skinPage and requiredMilenixVersion.
     */
    public static class RepositoryProperties extends Properties {

        private static final long serialVersionUID = 1L;

        private final String skinName;

        RepositoryProperties(String skinName) {
            this.skinName = skinName;
        }

        public VersionNumber getCurrentVersion() {
            return new VersionNumber(getProperty("version", "0"));
        }

        public String getFormattedLastUpdated() {
            String lastUpdated = getProperty("lastUpdated", "");
            try {
                return DateFormat.getDateInstance().format(new Date(Long.parseLong(lastUpdated.trim())));
            } catch (NumberFormatException ex) {
                return lastUpdated;
            }
        }

        /** The skin's page, URL-encoded. */
        public String getSkinPage() {
            return getProperty("skinPage", MileNixSite.getInstance().getSkinsUrl() + "/" + skinName.replace(" ", "%20"));
        }

        /** The version the newest skin needs, or null. */
        public VersionNumber getRequiredMileNixVersion() {
            String v = getProperty("requiredMilenixVersion");
            return v != null ? new VersionNumber(v) : null;
        }
    }
}
