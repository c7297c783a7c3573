/*
 * Adapts an Apache Commons Net FTPClient to the AbstractRemoteFS operations. Each call forwards to
 * the one client, and a false result from the client becomes a RemoteFSException naming the path.
 * The client holds the connection and the working directory, so connect must run before any
 * directory, listing or transfer call. Relative names resolve against whatever setDirectory last
 * chose. Uploads and monitored downloads pass through counting stream wrappers that report the
 * running byte total to the progress monitor, if one is set.
 */
package net.milenix.remotefs.commons.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

import net.milenix.remotefs.AbstractRemoteFS;
import net.milenix.remotefs.FtpFile;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFile;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class CommonsFtpAdapter extends AbstractRemoteFS {

    /**
     * The single client shared by every operation. Subclasses reach it through getClient, so a
     * subclass can pass in a specialised client and still use these methods.
     */
    private final FTPClient client;

    public CommonsFtpAdapter() {
        this(new FTPClient());
    }

    protected CommonsFtpAdapter(FTPClient client) {
        this.client = client;
    }

    protected FTPClient getClient() {
        return client;
    }

    /**
     * Forcing UTF-8 fixes the control-channel encoding at once. Otherwise autodetection is
     * enabled, which Commons Net applies only when a connection is made, so this must be called
     * before connect.
     */
    @Override
    public void setForceUTF8(boolean force) {
        this.forceUTF8 = force;
        if (forceUTF8) {
            client.setControlEncoding("UTF-8");
        }
        else {
            client.setAutodetectUTF8(true);
        }
    }

    @Override
    public String getDirectory() throws RemoteFSException, IOException {
        return client.printWorkingDirectory();
    }

    @Override
    public void setDirectory(String directory) throws RemoteFSException, IOException {
        boolean success = client.changeWorkingDirectory(directory);
        if (!success) {
            throw new RemoteFSException("Couldn't change to directory " + directory);
        }
    }

    @Override
    public void toParentDirectory() throws RemoteFSException, IOException {
        boolean success = client.changeToParentDirectory();
        if (!success) {
            throw new RemoteFSException("Couldn't change to parent directory ");
        }
    }

    @Override
    public void createDirectory(String name) throws IOException, RemoteFSException {
        boolean success = client.makeDirectory(name);
        if (!success) {
            throw new RemoteFSException("Couldn't create directory " + name);
        }
    }

    @Override
    public void removeDirectory(String name) throws IOException, RemoteFSException {
        boolean success = client.removeDirectory(name);
        if (!success)  {
            throw new RemoteFSException("Couldn't remove directory " + name);
        }
    }

    @Override
    public void connect(String server, String user, String password) throws IOException, RemoteFSException {
        // Order matters here. Connect and login come first, then the data connection mode, then
        // binary type. Binary type keeps uploaded images and other files from being altered by
        // ASCII line-ending conversion. A refused login fails the connect with the server's reply.
        client.connect(server, port);
        if (!client.login(user, password)) {
            String reply = client.getReplyString().trim();
            // The reply text is read before disconnecting so the server's refusal message
            // survives. The socket is then closed so a failed login leaves no open connection.
            client.disconnect();
            throw new RemoteFSException(reply);
        }
        // This class reads port and passive only inside connect, so both must be set before
        // calling it.
        if (passive) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }
        client.setFileType(FTPClient.BINARY_FILE_TYPE);
    }

    @Override
    public void abortConnect() throws RemoteFSException, IOException {
        client.disconnect();
    }

    @Override
    public void disconnect() throws IOException, RemoteFSException {
        // ABOR is sent first to stop any transfer still running, then the socket is closed;
        // abortConnect skips the ABOR and only closes.
        client.abort();
        client.disconnect();
    }

    @Override
    public boolean isConnected() throws RemoteFSException {
        return client.isConnected();
    }

    @Override
    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        // Lists the current working directory, converting each entry's timestamp from an Instant
        // to milliseconds for the Date.
        FTPFile[] files = client.listFiles();
        return Arrays.stream(files).map((FTPFile f) ->
                new FtpFile(f.getName(), f.getSize(), new Date(f.getTimestampInstant().toEpochMilli()), f.isDirectory(), f.isSymbolicLink())
        ).toArray(RemoteFile[]::new);
    }

    public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
        // Lists the named directory without changing the working directory. Here the Date comes
        // from the entry's Calendar timestamp rather than its Instant.
        FTPFile[] files = client.listFiles(dir);
        return Arrays.stream(files).map((FTPFile f) ->
            (RemoteFile) new FtpFile(f.getName(), f.getSize(), f.getTimestamp().getTime(), f.isDirectory(), f.isSymbolicLink())
        ).toArray(RemoteFile[]::new);
    }

    @Override
    public void noop() throws IOException, RemoteFSException {
        client.noop();
    }

    @Override
    public void putFile(File file) throws IOException, RemoteFSException {
        // try-with-resources closes the local file whether or not storeFile succeeds. The counting
        // wrapper reports progress as the client reads the file.
        try (InputStream input = new CountingInputStream(new FileInputStream(file))) {
            // Only the local file's name is sent, so the upload lands in the current remote
            // working directory.
            boolean success = client.storeFile(file.getName(), input);
            if (!success) {
                throw new RemoteFSException("Couldn't put " + file);
            }
        }
    }

    @Override
    public void putFile(File file, String path) throws IOException, RemoteFSException {
        try (InputStream input = new CountingInputStream(new FileInputStream(file))) {
            boolean success = client.storeFile(path, input);
            if (!success) {
                throw new RemoteFSException("Couldn't put " + path);
            }
        }
    }

    @Override
    public void put(InputStream in, String path) throws IOException, RemoteFSException {
        // The caller's stream is wrapped for progress but not closed here; closing it stays with
        // the caller.
        boolean success = client.storeFile(path, new CountingInputStream(in));
        if (!success) {
            throw new RemoteFSException("Couldn't put " + path);
        }
    }

    @Override
    public void get(String path, OutputStream out) throws IOException, RemoteFSException {
        boolean success = client.retrieveFile(path, new CountingOutputStream(out));
        if (!success) {
            throw new RemoteFSException("Couldn't get " + path);
        }
    }

    @Override
    public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
        // Same as get but writes straight to the stream, so no progress reaches the monitor.
        boolean success = client.retrieveFile(path, out);
        if (!success) {
            throw new RemoteFSException("Couldn't get " + path);
        }
    }

    @Override
    public void removeFile(String filename) throws IOException, RemoteFSException {
        boolean success = client.deleteFile(filename);
        if (!success) {
            throw new RemoteFSException("No such file: " + filename);
        }
    }

    @Override
    public void rename(String from, String to) throws IOException, RemoteFSException {
        boolean success = client.rename(from, to);
        if (!success) {
            throw new RemoteFSException("Error renaming " + from + " to " + to);
        }
    }

    @Override
    public boolean exists(String path) throws IOException, RemoteFSException {
        long size = client.size(path);  // We need to get size in order to get a possible error reply code
        int reply = client.getReplyCode();  // Get the error reply code
        // The path counts as existing when SIZE gets a 2xx reply such as 213. An error reply such
        // as 550 returns false, and the size value itself is not used.
        return FTPReply.isPositiveCompletion(reply);
    }

    @Override
    public boolean existsDirectory(String path) throws IOException, RemoteFSException {
        // Probes by changing into the path and, on success, changing back to the saved directory.
        // A failed change leaves the working directory where it was, so no restore is needed.
        String initDir = client.printWorkingDirectory();
        boolean res = client.changeWorkingDirectory(path);
        if (res) {
            client.changeWorkingDirectory(initDir);
        }
        return res;
    }

    /**
     * Passes the cumulative byte count of the current stream, not the size of the latest chunk.
     * With no monitor set, counting still happens but nothing is reported.
     */
    private void reportProgress(long bytesTransferred) {
        if (monitor != null) {
            monitor.bytesTransferred(bytesTransferred);
        }
    }

    /**
     * Counts bytes as the FTP client pulls them for an upload. Each instance starts at zero, so
     * totals are per transfer.
     */
    private class CountingInputStream extends FilterInputStream {

        private long bytesTransferred;

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = super.read(b, off, len);
            // -1 marks end of stream and is not counted. A read of 4096 bytes after 8192 raises
            // the total to 12288 and reports 12288.
            if (read != -1) {
                bytesTransferred += read;
                reportProgress(bytesTransferred);
            }
            return read;
        }

        public int read() throws IOException {
            int res = super.read();
            if (res != -1) {
                bytesTransferred++;
                reportProgress(bytesTransferred);
            }
            return res;
        }
    }

    /**
     * Counts bytes as the FTP client writes a download into the caller's stream, reporting the
     * running total after each write.
     */
    private class CountingOutputStream extends FilterOutputStream {

        private long bytesTransferred;

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public CountingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writing to out directly skips FilterOutputStream's default, which loops over
            // write(int) for each byte and would count every byte twice and report once per byte.
            out.write(b, off, len);
            bytesTransferred += len;
            reportProgress(bytesTransferred);
        }

        public void write(int b) throws IOException {
            super.write(b);
            bytesTransferred++;
            reportProgress(bytesTransferred);
        }
    }
}
