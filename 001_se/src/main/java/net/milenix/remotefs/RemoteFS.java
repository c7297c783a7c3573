package net.milenix.remotefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file system on a server, reached over one connection. Paths are relative to the current
 * remote directory unless they start with '/'. Port, UTF-8 and passive mode are set before
 * connect(). The progress monitor, when set, follows every monitored transfer.
 */
public interface RemoteFS {

    void setPort(int port) throws RemoteFSException;

    int getPort() throws RemoteFSException;

    /** Forces UTF-8 file names instead of asking the server for its encoding. */
    void setForceUTF8(boolean force) throws RemoteFSException;

    boolean isForceUTF8() throws RemoteFSException;

    void setPassiveMode(boolean passive) throws RemoteFSException;

    boolean isPassiveMode() throws RemoteFSException;

    String getDirectory() throws RemoteFSException, IOException;

    void setDirectory(String directory) throws RemoteFSException, IOException;

    void toParentDirectory() throws RemoteFSException, IOException;

    void createDirectory(String name) throws IOException, RemoteFSException;

    void removeDirectory(String name) throws IOException, RemoteFSException;

    void connect(String server, String user, String password) throws IOException, RemoteFSException;

    /** Drops a connection, also one still being made. */
    void abortConnect() throws RemoteFSException, IOException;

    void disconnect() throws IOException, RemoteFSException;

    boolean isConnected() throws RemoteFSException;

    /** The entries of the current remote directory */
    RemoteFile[] getFiles() throws IOException, RemoteFSException;

    /** Keeps the connection alive. */
    void noop() throws IOException, RemoteFSException;

    /** Stores the file under its own name in the current remote directory. */
    void putFile(File file) throws IOException, RemoteFSException;

    void putFile(File file, String path) throws IOException, RemoteFSException;

    /** Stores what the stream holds; the stream is left open. */
    void put(InputStream in, String path) throws IOException, RemoteFSException;

    void get(String path, OutputStream out) throws IOException, RemoteFSException;

    /** Like get(), without telling the progress monitor. */
    void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException;

    void removeFile(String filename) throws IOException, RemoteFSException;

    void rename(String from, String to) throws IOException, RemoteFSException;

    void setProgressMonitor(RemoteFSProgressMonitor monitor);

    /** Whether a file exists at the path */
    boolean exists(String path) throws IOException, RemoteFSException;

    boolean existsDirectory(String path) throws IOException, RemoteFSException;
}
