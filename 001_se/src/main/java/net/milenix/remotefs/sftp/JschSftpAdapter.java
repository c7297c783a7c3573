package net.milenix.remotefs.sftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import net.milenix.remotefs.FtpFile;
import net.milenix.remotefs.AbstractRemoteFS;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFile;

/**
 * Adapts a JSch SFTP channel to RemoteFS. A command the server refuses is turned into a
 * RemoteFSException carrying the path or name involved and the server's message; a broken
 * connection is an IOException. Of the settings it reads the port alone: SFTP file names are UTF-8
 * already and its data goes over the one connection, so UTF-8 and passive mode are only stored.
 */
public class JschSftpAdapter extends AbstractRemoteFS {

    private final JSch jsch = new JSch();
    private Session session;
    private ChannelSftp channel;

    public JschSftpAdapter() {
        // The SSH port, until the caller sets another
        port = 22;
    }

    @Override
    public String getDirectory() throws RemoteFSException, IOException {
        try {
            return channel.pwd();
        } catch (SftpException e) {
            throw failure("Couldn't get the current directory", e);
        }
    }

    @Override
    public void setDirectory(String directory) throws RemoteFSException, IOException {
        try {
            channel.cd(directory);
        } catch (SftpException e) {
            throw failure("Couldn't change to directory " + directory, e);
        }
    }

    @Override
    public void toParentDirectory() throws RemoteFSException, IOException {
        try {
            channel.cd("..");
        } catch (SftpException e) {
            throw failure("Couldn't change to parent directory", e);
        }
    }

    @Override
    public void createDirectory(String name) throws IOException, RemoteFSException {
        try {
            channel.mkdir(name);
        } catch (SftpException e) {
            throw failure("Couldn't create directory " + name, e);
        }
    }

    @Override
    public void removeDirectory(String name) throws IOException, RemoteFSException {
        try {
            channel.rmdir(name);
        } catch (SftpException e) {
            throw failure("Couldn't remove directory " + name, e);
        }
    }

    @Override
    public void connect(String server, String user, String password) throws IOException, RemoteFSException {
        // The server's host key is accepted as it comes, as the FTP adapters accept the server;
        // no known hosts file is read or written.
        try {
            session = jsch.getSession(user, server, port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect();
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
        } catch (JSchException e) {
            session.disconnect();
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            // A refused login comes here with the server's reason
            throw new RemoteFSException("Couldn't log in to " + server + " as " + user + ": " + e.getMessage());
        }
    }

    @Override
    public void abortConnect() throws RemoteFSException, IOException {
        // Closes the socket; it can be used while a connect is still in progress.
        if (session != null) {
            session.disconnect();
        }
    }

    @Override
    public void disconnect() throws IOException, RemoteFSException {
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    @Override
    public boolean isConnected() throws RemoteFSException {
        return channel != null && channel.isConnected();
    }

    @Override
    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        try {
            // The entries "." and ".." are left out, as an FTP listing has none.
            return channel.ls(".").stream()
                    .filter(e -> !e.getFilename().equals(".") && !e.getFilename().equals(".."))
                    .map(e -> new FtpFile(e.getFilename(), e.getAttrs().getSize(),
                            new Date(e.getAttrs().getMTime() * 1000L), e.getAttrs().isDir(), e.getAttrs().isLink()))
                    .toArray(RemoteFile[]::new);
        } catch (SftpException e) {
            throw failure("Couldn't list the current directory", e);
        }
    }

    @Override
    public void noop() throws IOException, RemoteFSException {
        try {
            session.sendKeepAliveMsg();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void putFile(File file) throws IOException, RemoteFSException {
        // The file is stored under its bare name, so it lands in the current remote directory.
        putFile(file, file.getName());
    }

    @Override
    public void putFile(File file, String path) throws IOException, RemoteFSException {
        // The try block closes the local file even when the store fails.
        try (InputStream input = new FileInputStream(file)) {
            put(input, path);
        }
    }

    @Override
    public void put(InputStream in, String path) throws IOException, RemoteFSException {
        // The caller's stream is not closed here.
        try {
            channel.put(in, path, new Progress());
        } catch (SftpException e) {
            throw failure("Couldn't put " + path, e);
        }
    }

    @Override
    public void get(String path, OutputStream out) throws IOException, RemoteFSException {
        try {
            channel.get(path, out, new Progress());
        } catch (SftpException e) {
            throw failure("Couldn't get " + path, e);
        }
    }

    @Override
    public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
        try {
            channel.get(path, out);
        } catch (SftpException e) {
            throw failure("Couldn't get " + path, e);
        }
    }

    @Override
    public void removeFile(String filename) throws IOException, RemoteFSException {
        try {
            channel.rm(filename);
        } catch (SftpException e) {
            throw failure("Couldn't remove " + filename, e);
        }
    }

    @Override
    public void rename(String from, String to) throws IOException, RemoteFSException {
        try {
            channel.rename(from, to);
        } catch (SftpException e) {
            throw failure("Error renaming " + from + " to " + to, e);
        }
    }

    @Override
    public boolean exists(String path) throws IOException, RemoteFSException {
        SftpATTRS attrs = stat(path);
        return attrs != null && !attrs.isDir();
    }

    @Override
    public boolean existsDirectory(String path) throws IOException, RemoteFSException {
        SftpATTRS attrs = stat(path);
        return attrs != null && attrs.isDir();
    }

    /**
     * The attributes of the path, null where the server has nothing there.
     */
    private SftpATTRS stat(String path) throws IOException, RemoteFSException {
        try {
            return channel.stat(path);
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return null;
            }
            throw failure("Couldn't look up " + path, e);
        }
    }

    /**
     * A refused command as a RemoteFSException; the failure of the connection under it is
     * thrown as it is.
     */
    private RemoteFSException failure(String what, SftpException e) throws IOException {
        if (e.getCause() instanceof IOException) {
            throw (IOException) e.getCause();
        }
        return new RemoteFSException(what + ": " + e.getMessage());
    }

    /**
     * Tells the progress monitor the running total of bytes of one transfer.
     */
    private class Progress implements SftpProgressMonitor {

        private long bytesTransferred;

        @Override
        public void init(int op, String src, String dest, long max) {
        }

        @Override
        public boolean count(long count) {
            bytesTransferred += count;
            if (monitor != null) {
                monitor.bytesTransferred(bytesTransferred);
            }
            return true;
        }

        @Override
        public void end() {
        }
    }
}
