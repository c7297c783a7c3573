package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.milenix.remotefs.RemoteFSBean;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFile;

import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.IO;
import se.dradedex.util.annotations.Unbound;

/**
 * Uploads a made album to a web server. The bean properties hold the connection (those of an
 * AccountProfile) and where the album goes: the folder uploadPath below the web root directory.
 * A manifest stored with the album on the server lists what was uploaded, so a smart upload sends
 * only new and changed files; either way, files no longer in the album are removed from the
 * server. Progress is told to the transfer listeners in bytes.
 */
public class UploadBean extends ConnectionSettings {

    /** Bytes of the files transferred so far; transfer threads add to it */
    final AtomicLong processedBytes = new AtomicLong();

    private final List<TransferListener> listeners = new CopyOnWriteArrayList<>();
    private RemoteFSBean remoteFS;

    private boolean myjalbum;
    private String uploadPath = "";

    /**
     * The files of an album that are uploaded: all but the system's hidden files.
     */
    public static class UploadFileFilter implements FileFilter {
        @Override
        public boolean accept(File f) {
            return !IO.isSystemFile(f.getName());
        }
    }

    /**
     * An uploader for the albums of the engine; each upload names the engine whose album it sends.
     */
    public UploadBean(AlbumBean engine) {
    }

    /**
     * Takes the connection and web root of the profile.
     */
    public void setAccountProperties(AccountProfile account) {
        protocol = account.getProtocol();
        ftpServer = account.getFtpServer();
        ftpPort = account.getFtpPort();
        ftpUser = account.getFtpUser();
        ftpPassword = account.getFtpPassword();
        passiveMode = account.isPassiveMode();
        ftpForceUTF8 = account.isFtpForceUTF8();
        myjalbum = account.isMyjalbum();
        ftpWebRootDirectory = account.getFtpWebRootDirectory();
        webRootURL = account.getWebRootURL();
    }

    /** Whether the account is one of the maker's hosting */
    public boolean isMyjalbum() {
        return myjalbum;
    }

    /**
     * The album's folder below the web root; empty for the engine's remote directory, else the
     * name of the album's output folder
     */
    public String getUploadPath() {
        return uploadPath;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    /**
     * The folder below the web root that the engine's album goes to: the upload path, else the
     * engine's remote directory, else the name of the album's output folder
     */
    public String getAlbumPath(AlbumBean engine) {
        String remoteDirectory = engine.getRemoteDirectory();
        return !uploadPath.isEmpty() ? uploadPath
                : remoteDirectory.isEmpty() || AccountProfile.VALUE_UNSET.equals(remoteDirectory) ? engine.getOutputDir().getName() : remoteDirectory;
    }

    /** The connection, after connect() */
    @Unbound
    public RemoteFSBean getRemoteFS() {
        return remoteFS;
    }

    public void addTransferListener(TransferListener listener) {
        listeners.add(listener);
    }

    void fireFileProcessingStarted(ProgressEvent e) {
        listeners.forEach(l -> l.fileProcessingStarted(e));
    }

    void fireFileProcessingProgress(ProgressEvent e) {
        listeners.forEach(l -> l.fileProcessingProgress(e));
    }

    void fireFileProcessingFinished(ProgressEvent e) {
        listeners.forEach(l -> l.fileProcessingFinished(e));
    }

    public void connect() throws IOException, RemoteFSException {
        RemoteFSBean fs = RemoteFSBean.createInstance();
        fs.setProtocol(protocol);
        fs.setForceUTF8(ftpForceUTF8);
        fs.setPassiveMode(passiveMode);
        fs.setPort(ftpPort);
        fs.setTrackDiskSpaceUsage(myjalbum);
        fs.connect(ftpServer, ftpUser, ftpPassword);
        remoteFS = fs;
    }

    public void disconnect() throws IOException, RemoteFSException {
        if (remoteFS != null && remoteFS.isConnected()) {
            remoteFS.disconnect();
        }
        remoteFS = null;
    }

    /**
     * Uploads the engine's made album over the connection.
     *
     * @param fullUpdate true to send every file, false to send only files that differ from the
     *        manifest on the server in size or time
     */
    public void uploadAlbum(AlbumBean engine, boolean fullUpdate) throws IOException, RemoteFSException {
        File albumDir = engine.getOutputDir();
        if (remoteFS == null) {
            throw new RemoteFSException("Not connected");
        }
        if (!albumDir.isDirectory()) {
            throw new IOException("No album to upload in " + albumDir);
        }
        String webRoot = AccountProfile.VALUE_UNSET.equals(ftpWebRootDirectory) ? "" : ftpWebRootDirectory;
        String albumPath = getAlbumPath(engine);
        String remoteDir = IO.combinePaths(webRoot, albumPath);

        NavigableSet<RemoteFile> local = new TreeSet<>();
        listFiles(albumDir, "", local);
        NavigableSet<RemoteFile> uploaded;
        try {
            uploaded = new AlbumManifest(remoteFS, remoteDir).getContent();
        } catch (IOException | RemoteFSException ex) {
            uploaded = new TreeSet<>(); // first upload, or no readable manifest
        }
        List<RemoteFile> toSend = new ArrayList<>();
        long totalBytes = 0;
        for (RemoteFile rf : local) {
            RemoteFile old = uploaded.ceiling(rf);
            boolean same = old != null && old.equals(rf) && old.size() == rf.size()
                    && old.getModificationDate().getTime() / 1000 == rf.getModificationDate().getTime() / 1000;
            if (fullUpdate || !same) {
                toSend.add(rf);
                totalBytes += rf.size();
            }
        }

        ByteProgressEvent event = new ByteProgressEvent(this, totalBytes);
        processedBytes.set(0);
        remoteFS.setProgressMonitor(bytes -> {
            event.processed = processedBytes.get() + bytes;
            fireFileProcessingProgress(event);
        });
        Set<String> madeDirs = new HashSet<>();
        makeDirs(remoteDir, madeDirs);
        try {
            for (RemoteFile rf : toSend) {
                String path = IO.combinePaths(remoteDir, rf.getFullPath());
                makeDirs(path.substring(0, Math.max(0, path.lastIndexOf('/'))), madeDirs);
                File file = new File(albumDir, rf.getFullPath());
                event.update(file.getParentFile().getName(), file.getName(), processedBytes.get());
                fireFileProcessingStarted(event);
                if (event.isAborted()) {
                    throw new OperationAbortedException();
                }
                remoteFS.putFile(file, path);
                processedBytes.addAndGet(rf.size());
                fireFileProcessingFinished(event);
            }
        } finally {
            remoteFS.setProgressMonitor(null);
        }
        // Files uploaded before but gone from the album are removed; one that is already gone
        // from the server is no error.
        for (RemoteFile rf : uploaded) {
            if (!local.contains(rf)) {
                try {
                    remoteFS.removeFile(IO.combinePaths(remoteDir, rf.getFullPath()));
                } catch (RemoteFSException ex) {
                    MileNix.logger.fine(ex.getMessage());
                }
            }
        }
        new AlbumManifest(local).write(remoteFS, remoteDir);
        recordPublishing(engine, remoteDir, albumPath);
    }

    /**
     * Adds the album's files below the folder, with paths relative to the album folder.
     */
    private static void listFiles(File dir, String path, Set<RemoteFile> files) {
        File[] children = dir.listFiles(new UploadFileFilter());
        if (children == null) {
            return;
        }
        for (File f : children) {
            String childPath = IO.combinePaths(path, f.getName());
            if (f.isDirectory()) {
                listFiles(f, childPath, files);
            } else {
                files.add(new RemoteFileImpl(childPath, f.length(), f.lastModified()));
            }
        }
    }

    /**
     * Creates the remote folder and those above it that are missing.
     */
    private void makeDirs(String dir, Set<String> madeDirs) throws IOException, RemoteFSException {
        if (dir.isEmpty() || dir.equals("/") || madeDirs.contains(dir)) {
            return;
        }
        int slash = dir.lastIndexOf('/');
        makeDirs(slash > 0 ? dir.substring(0, slash) : "", madeDirs);
        if (!remoteFS.existsDirectory(dir)) {
            remoteFS.createDirectory(dir);
        }
        madeDirs.add(dir);
    }

    /**
     * Notes in the album's root folder where and when it was published.
     */
    private void recordPublishing(AlbumBean engine, String remoteDir, String albumPath) {
        AlbumProject project = engine.getCurrentProject();
        AlbumObject root = project != null ? project.getRootFolder() : null;
        if (root == null) {
            return;
        }
        AlbumObjectProperties props = root.getProperties();
        long now = new Date().getTime();
        props.put(AlbumObjectProperties.REMOTE_PATH, remoteDir);
        if (!webRootURL.isEmpty()) {
            props.put(AlbumObjectProperties.ALBUM_URL, IO.combinePaths(webRootURL, albumPath) + "/");
        }
        if (!props.containsKey(AlbumObjectProperties.FIRST_PUBLISHED_DATE)) {
            props.put(AlbumObjectProperties.FIRST_PUBLISHED_DATE, now);
        }
        props.put(AlbumObjectProperties.LAST_PUBLISHED_DATE, now);
        props.save();
    }
}
