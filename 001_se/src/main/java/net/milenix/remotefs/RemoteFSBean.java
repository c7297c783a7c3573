package net.milenix.remotefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.milenix.remotefs.commons.ftp.CommonsFtpAdapter;
import net.milenix.remotefs.commons.ftp.CommonsFtpsAdapter;
import net.milenix.remotefs.sftp.JschSftpAdapter;

import se.dradedex.milenix.TransferProtocol;

/**
 * The remote file system of the upload and download: the settings are kept here until connect(),
 * which makes the file system of the chosen protocol (FTP or FTPS through Commons Net, SFTP through
 * JSch) and hands it every later command.
 */
public class RemoteFSBean implements RemoteFSDelegate {

    private TransferProtocol protocol = TransferProtocol.ftp;
    private int port = 21;
    private boolean forceUTF8;
    private boolean passive = true;
    private boolean trackDiskSpaceUsage;
    private RemoteFSProgressMonitor monitor;
    private RemoteFS fs;

    public static RemoteFSBean createInstance() {
        return new RemoteFSBean();
    }

    @Override
    public void setProtocol(TransferProtocol protocol) throws RemoteFSException {
        this.protocol = protocol;
    }

    /**
     * Kept with the connection's settings; the usage itself is metered by the maker's hosting.
     */
    @Override
    public void setTrackDiskSpaceUsage(boolean track) {
        trackDiskSpaceUsage = track;
    }

    @Override
    public void setPort(int port) throws RemoteFSException {
        this.port = port;
    }

    @Override
    public int getPort() throws RemoteFSException {
        return port;
    }

    @Override
    public void setForceUTF8(boolean force) throws RemoteFSException {
        forceUTF8 = force;
    }

    @Override
    public boolean isForceUTF8() throws RemoteFSException {
        return forceUTF8;
    }

    @Override
    public void setPassiveMode(boolean passive) throws RemoteFSException {
        this.passive = passive;
    }

    @Override
    public boolean isPassiveMode() throws RemoteFSException {
        return passive;
    }

    @Override
    public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
        this.monitor = monitor;
        if (fs != null) {
            fs.setProgressMonitor(monitor);
        }
    }

    @Override
    public void connect(String server, String user, String password) throws IOException, RemoteFSException {
        switch (protocol) {
            case ftp:
                fs = new CommonsFtpAdapter();
                break;
            case ftpes:
            case commons_ftps:
                fs = new CommonsFtpsAdapter(protocol);
                break;
            case sftp:
                fs = new JschSftpAdapter();
                break;
            default:
                throw new RemoteFSException("Transfer protocol " + protocol + " is not supported");
        }
        fs.setPort(port);
        fs.setForceUTF8(forceUTF8);
        fs.setPassiveMode(passive);
        fs.setProgressMonitor(monitor);
        fs.connect(server, user, password);
    }

    private RemoteFS fs() throws RemoteFSException {
        if (fs == null) {
            throw new RemoteFSException("Not connected");
        }
        return fs;
    }

    @Override
    public void abortConnect() throws RemoteFSException, IOException {
        if (fs != null) {
            fs.abortConnect();
        }
    }

    @Override
    public void disconnect() throws IOException, RemoteFSException {
        fs().disconnect();
    }

    @Override
    public boolean isConnected() throws RemoteFSException {
        return fs != null && fs.isConnected();
    }

    @Override
    public String getDirectory() throws RemoteFSException, IOException {
        return fs().getDirectory();
    }

    @Override
    public void setDirectory(String directory) throws RemoteFSException, IOException {
        fs().setDirectory(directory);
    }

    @Override
    public void toParentDirectory() throws RemoteFSException, IOException {
        fs().toParentDirectory();
    }

    @Override
    public void createDirectory(String name) throws IOException, RemoteFSException {
        fs().createDirectory(name);
    }

    @Override
    public void removeDirectory(String name) throws IOException, RemoteFSException {
        fs().removeDirectory(name);
    }

    @Override
    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        return fs().getFiles();
    }

    @Override
    public void noop() throws IOException, RemoteFSException {
        fs().noop();
    }

    @Override
    public void putFile(File file) throws IOException, RemoteFSException {
        fs().putFile(file);
    }

    @Override
    public void putFile(File file, String path) throws IOException, RemoteFSException {
        fs().putFile(file, path);
    }

    @Override
    public void put(InputStream in, String path) throws IOException, RemoteFSException {
        fs().put(in, path);
    }

    @Override
    public void get(String path, OutputStream out) throws IOException, RemoteFSException {
        fs().get(path, out);
    }

    @Override
    public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
        fs().getUnmonitored(path, out);
    }

    @Override
    public void removeFile(String filename) throws IOException, RemoteFSException {
        fs().removeFile(filename);
    }

    @Override
    public void rename(String from, String to) throws IOException, RemoteFSException {
        fs().rename(from, to);
    }

    @Override
    public boolean exists(String path) throws IOException, RemoteFSException {
        return fs().exists(path);
    }

    @Override
    public boolean existsDirectory(String path) throws IOException, RemoteFSException {
        return fs().existsDirectory(path);
    }
}
