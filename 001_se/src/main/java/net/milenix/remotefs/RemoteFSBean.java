/*
 * Passes every RemoteFS call on to the file system of one transfer protocol. The settings setters
 * and getters always go to the current adapter, connected or not. setProtocol() replaces that
 * adapter with one for the new protocol and carries over the port, UTF-8, passive mode and
 * monitor. connect() fixes the adapter of that moment as the one that all later commands reach, so
 * the protocol and settings must be chosen before it. Commands before any connect() fail with "Not
 * connected".
 */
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
 * The remote file system of the upload and download: setProtocol() makes the file system of the
 * chosen protocol (FTP or FTPS through Commons Net, SFTP through JSch), which keeps the settings
 * given to this bean; connect() connects it and hands it every later command.
 */
public class RemoteFSBean implements RemoteFSDelegate {

    /** The file system of the chosen protocol; it keeps the settings */
    private AbstractRemoteFS adapter = new CommonsFtpAdapter();
    /** The adapter, once connect() was called */
    private RemoteFS fs;

    public static RemoteFSBean createInstance() {
        return new RemoteFSBean();
    }

    /**
     * These defaults are the FTP port 21, the server's own encoding and passive mode. They pass on
     * to any adapter that setProtocol() makes, so after a switch to SFTP the port is still 21
     * unless the caller sets another.
     */
    public RemoteFSBean() {
        adapter.setPort(21);
        adapter.setForceUTF8(false);
        adapter.setPassiveMode(true);
    }

    /**
     * Makes the file system of the protocol; it takes over the settings given so far.
     */
    @Override
    public void setProtocol(TransferProtocol protocol) throws RemoteFSException {
        AbstractRemoteFS next;
        // A protocol without a case throws and leaves the current adapter and its settings as they
        // were.
        switch (protocol) {
            case ftp:
                next = new CommonsFtpAdapter();
                break;
            case ftpes:
            case commons_ftps:
                next = new CommonsFtpsAdapter(protocol);
                break;
            case sftp:
                next = new JschSftpAdapter();
                break;
            default:
                throw new RemoteFSException("Transfer protocol " + protocol + " is not supported");
        }
        // Copying from the old adapter means the setters may be called before or after
        // setProtocol(). The copied port replaces the new adapter's own starting port, such as the
        // 22 of the SFTP adapter.
        next.setPort(adapter.getPort());
        next.setForceUTF8(adapter.isForceUTF8());
        next.setPassiveMode(adapter.isPassiveMode());
        // The monitor is read from the protected field, which this package can reach, as no getter
        // exists for it.
        next.setProgressMonitor(adapter.monitor);
        // fs is left as it is, so a session already open keeps running on the old adapter and the
        // new one serves from the next connect().
        adapter = next;
    }

    /**
     * Does nothing: the maker's hosting meters the disk space used itself. The callers still tell
     * whether an upload goes there, so the setter stays.
     */
    @Override
    public void setTrackDiskSpaceUsage(boolean track) {
    }

    @Override
    public void setPort(int port) throws RemoteFSException {
        // This reaches the adapter, not fs, so on a connected bean it only changes the next
        // connection.
        adapter.setPort(port);
    }

    @Override
    public int getPort() throws RemoteFSException {
        return adapter.getPort();
    }

    @Override
    public void setForceUTF8(boolean force) throws RemoteFSException {
        adapter.setForceUTF8(force);
    }

    @Override
    public boolean isForceUTF8() throws RemoteFSException {
        return adapter.isForceUTF8();
    }

    @Override
    public void setPassiveMode(boolean passive) throws RemoteFSException {
        adapter.setPassiveMode(passive);
    }

    @Override
    public boolean isPassiveMode() throws RemoteFSException {
        return adapter.isPassiveMode();
    }

    @Override
    public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
        adapter.setProgressMonitor(monitor);
    }

    @Override
    public void connect(String server, String user, String password) throws IOException, RemoteFSException {
        // fs is set before connecting so that abortConnect() can reach the adapter while connect()
        // is still blocked. If connect() throws, fs stays set, and later commands go to that
        // adapter instead of failing with "Not connected".
        fs = adapter;
        fs.connect(server, user, password);
    }

    private RemoteFS fs() throws RemoteFSException {
        // fs is null only until the first connect() and is never reset, so after disconnect()
        // commands still reach the old adapter.
        if (fs == null) {
            throw new RemoteFSException("Not connected");
        }
        return fs;
    }

    @Override
    public void abortConnect() throws RemoteFSException, IOException {
        // Before any connect() there is nothing to abort, so this does nothing instead of
        // throwing.
        if (fs != null) {
            fs.abortConnect();
        }
    }

    @Override
    public void disconnect() throws IOException, RemoteFSException {
        // Unlike abortConnect(), this throws "Not connected" if connect() was never called.
        fs().disconnect();
    }

    @Override
    public boolean isConnected() throws RemoteFSException {
        // This answers false rather than throwing when connect() was never called.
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
