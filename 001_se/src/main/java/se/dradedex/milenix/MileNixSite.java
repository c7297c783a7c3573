package se.dradedex.milenix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;

/**
 * The maker's web addresses. They all lie below a base address, the system property
 * "milenix.siteUrl" (default http://vendor.example). The site's current facts, such as the newest
 * client version, come from getTrueInstance, which reads the attributes of the {@code <site>}
 * element of the base address's client.xml; a fact of the same name as an address replaces it.
 */
public class MileNixSite {

    private static MileNixSite instance;
    private static MileNixSite trueInstance;

    private final String base = System.getProperty("milenix.siteUrl", "http://vendor.example").replaceAll("/+$", "");
    private final Element facts;

    private MileNixSite(Element facts) {
        this.facts = facts;
    }

    /**
     * The site's addresses; once the site's facts have been read, those too.
     */
    public static synchronized MileNixSite getInstance() {
        if (trueInstance != null) {
            return trueInstance;
        }
        if (instance == null) {
            instance = new MileNixSite(null);
        }
        return instance;
    }

    /**
     * The site with its current facts, read from the site (once per run).
     */
    public static synchronized MileNixSite getTrueInstance() throws IOException, ElementException {
        if (trueInstance == null) {
            String url = getInstance().base + "/client.xml";
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(bytes);
            }
            Element site = Elements.getElementByName("site", bytes.toString(StandardCharsets.UTF_8), false);
            if (site == null) {
                throw new IOException("No site facts at " + url);
            }
            trueInstance = new MileNixSite(site);
        }
        return trueInstance;
    }

    /**
     * The promotion for free albums, or "" when the site offers none or can't be reached.
     */
    public static String getPromotion() {
        try {
            return getTrueInstance().get("promotion", "");
        } catch (IOException | ElementException ex) {
            return "";
        }
    }

    private String get(String fact, String defaultValue) {
        return facts != null ? facts.getAttribute(fact, defaultValue) : defaultValue;
    }

    public String getHomeUrl() {
        return get("homeUrl", base);
    }

    public String getHelpUrl() {
        return get("helpUrl", base + "/help");
    }

    public String getSkinsUrl() {
        return get("skinsUrl", base + "/skins");
    }

    public String getUpgradeUrl() {
        return get("upgradeUrl", base + "/upgrade");
    }

    public String getPricingUrl() {
        return get("pricingUrl", base + "/pricing");
    }

    public String getSupportingUrl() {
        return get("supportingUrl", base + "/supporting");
    }

    public String getGiveAwayHostingUrl() {
        return get("giveAwayHostingUrl", base + "/give-away-hosting");
    }

    public String getMyMileNixUpgradeUrl() {
        return get("myMileNixUpgradeUrl", base + "/my/upgrade");
    }

    /** Ends with a slash; service names are appended. */
    public String getIntegrationUrl() {
        return get("integrationUrl", base + "/integration/");
    }

    /** A MessageFormat pattern; {0} is the image id. */
    public String getBuyImageUrl() {
        return get("buyImageUrl", base + "/buy-image/{0}");
    }

    /** The newest client version the site offers. */
    public String getClientVersion() {
        return get("clientVersion", AlbumBean.getInternalVersion());
    }

    /** The host of the accounts' hosting, reached over SFTP: the site's own host unless the site names one. */
    public String getHostingServer() {
        return get("hostingServer", URI.create(base).getHost());
    }

    public int getHostingPort() {
        return Integer.parseInt(get("hostingPort", "22"));
    }

    /** Code to run at start, or null. */
    public String getOnStartCodeUrl() {
        return get("onStartCodeUrl", null);
    }

    public String getOnStartCodeClassName() {
        return get("onStartCodeClass", null);
    }

    /**
     * The address of the "made with" link of albums, in the album's language.
     */
    public String getGeneratorUrl(Locale locale) {
        return getHomeUrl() + (locale != null ? "/?lang=" + locale.getLanguage() : "");
    }

    /**
     * The download address of a skin's .jaskin file.
     */
    public String getSkinDownloadUrl(String skin) {
        return getSkinsUrl() + "/" + skin.replace(" ", "%20") + ".jaskin";
    }
}
