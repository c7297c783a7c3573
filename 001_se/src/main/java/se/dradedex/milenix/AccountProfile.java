package se.dradedex.milenix;

import java.net.URI;
import java.util.Properties;

import se.dradedex.util.annotations.Unbound;

/**
 * One place to publish to, under a name: its connection settings, whose web root directory is
 * "VALUE_UNSET" until chosen. Its property names are those of UploadBean, so a profile's
 * properties set up an upload.
 */
public class AccountProfile extends ConnectionSettings {

    /** The web root directory of a profile that hasn't got one yet */
    static final String VALUE_UNSET = "VALUE_UNSET";

    private String name = "";

    public AccountProfile() {
        this("");
    }

    public AccountProfile(String name) {
        this.name = name;
        ftpWebRootDirectory = VALUE_UNSET;
    }

    public String getName() {
        return name;
    }

    /**
     * Names the profile after its login, such as "anna@ftp.example.com".
     */
    public void setName() {
        name = ftpUser + "@" + ftpServer;
    }

    /**
     * Whether this is an account of the maker's hosting: its server lies in the domain of the
     * maker's site.
     */
    public boolean isMyjalbum() {
        String host = URI.create(MileNixSite.getInstance().getHomeUrl()).getHost();
        if (host == null || ftpServer == null) {
            return false;
        }
        host = host.startsWith("www.") ? host.substring(4) : host;
        String server = ftpServer.toLowerCase();
        return server.equals(host) || server.endsWith("." + host);
    }

    /**
     * The id by which the maker's pages know this account's user.
     */
    @Unbound
    public String getCid() {
        return AccountManager.getCid(ftpUser, ftpPassword);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Writes the profile to the properties, each key after the prefix.
     */
    void store(Properties props, String prefix) {
        props.setProperty(prefix + "name", name);
        props.setProperty(prefix + "protocol", protocol.name());
        props.setProperty(prefix + "ftpServer", ftpServer);
        props.setProperty(prefix + "ftpPort", Integer.toString(ftpPort));
        props.setProperty(prefix + "ftpUser", ftpUser);
        props.setProperty(prefix + "ftpPassword", ftpPassword);
        props.setProperty(prefix + "passiveMode", Boolean.toString(passiveMode));
        props.setProperty(prefix + "ftpForceUTF8", Boolean.toString(ftpForceUTF8));
        props.setProperty(prefix + "ftpWebRootDirectory", ftpWebRootDirectory);
        props.setProperty(prefix + "webRootURL", webRootURL);
    }

    /**
     * Reads a profile that store() wrote; missing keys keep their defaults.
     */
    static AccountProfile load(Properties props, String prefix) {
        AccountProfile ap = new AccountProfile(props.getProperty(prefix + "name", ""));
        ap.protocol = TransferProtocol.valueOf(props.getProperty(prefix + "protocol", ap.protocol.name()));
        ap.ftpServer = props.getProperty(prefix + "ftpServer", ap.ftpServer);
        ap.ftpPort = Integer.parseInt(props.getProperty(prefix + "ftpPort", Integer.toString(ap.ftpPort)));
        ap.ftpUser = props.getProperty(prefix + "ftpUser", ap.ftpUser);
        ap.ftpPassword = props.getProperty(prefix + "ftpPassword", ap.ftpPassword);
        ap.passiveMode = Boolean.parseBoolean(props.getProperty(prefix + "passiveMode", Boolean.toString(ap.passiveMode)));
        ap.ftpForceUTF8 = Boolean.parseBoolean(props.getProperty(prefix + "ftpForceUTF8", Boolean.toString(ap.ftpForceUTF8)));
        ap.ftpWebRootDirectory = props.getProperty(prefix + "ftpWebRootDirectory", ap.ftpWebRootDirectory);
        ap.webRootURL = props.getProperty(prefix + "webRootURL", ap.webRootURL);
        return ap;
    }
}
