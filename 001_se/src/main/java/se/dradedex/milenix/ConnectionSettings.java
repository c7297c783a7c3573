package se.dradedex.milenix;

/**
 * The connection of a place to publish to: protocol, server and login, the remote folder that is
 * the web site's root and the web address of that folder. An AccountProfile keeps them for its
 * account; an UploadBean takes them from one to upload.
 */
public class ConnectionSettings {

    protected TransferProtocol protocol = TransferProtocol.ftp;
    protected String ftpServer = "";
    protected int ftpPort = 21;
    protected String ftpUser = "";
    protected String ftpPassword = "";
    protected boolean passiveMode = true;
    protected boolean ftpForceUTF8;
    protected String ftpWebRootDirectory = "";
    protected String webRootURL = "";

    public TransferProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(TransferProtocol protocol) {
        this.protocol = protocol;
    }

    public String getFtpServer() {
        return ftpServer;
    }

    public void setFtpServer(String ftpServer) {
        this.ftpServer = ftpServer;
    }

    public int getFtpPort() {
        return ftpPort;
    }

    public void setFtpPort(int ftpPort) {
        this.ftpPort = ftpPort;
    }

    public String getFtpUser() {
        return ftpUser;
    }

    public void setFtpUser(String ftpUser) {
        this.ftpUser = ftpUser;
    }

    public String getFtpPassword() {
        return ftpPassword;
    }

    public void setFtpPassword(String ftpPassword) {
        this.ftpPassword = ftpPassword;
    }

    public boolean isPassiveMode() {
        return passiveMode;
    }

    public void setPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

    public boolean isFtpForceUTF8() {
        return ftpForceUTF8;
    }

    public void setFtpForceUTF8(boolean ftpForceUTF8) {
        this.ftpForceUTF8 = ftpForceUTF8;
    }

    /**
     * The remote folder that is the web site's root; empty, or "VALUE_UNSET" where a profile's isn't
     * chosen yet, for the login folder
     */
    public String getFtpWebRootDirectory() {
        return ftpWebRootDirectory;
    }

    public void setFtpWebRootDirectory(String ftpWebRootDirectory) {
        this.ftpWebRootDirectory = ftpWebRootDirectory;
    }

    /** The web address of the web root directory */
    public String getWebRootURL() {
        return webRootURL;
    }

    public void setWebRootURL(String webRootURL) {
        this.webRootURL = webRootURL;
    }
}
