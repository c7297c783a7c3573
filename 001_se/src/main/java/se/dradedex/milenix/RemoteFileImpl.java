package se.dradedex.milenix;

import java.util.Date;

import net.milenix.remotefs.RemoteFile;

/**
 * A remote file known by its path, as listed in an album's manifest or in an inbox listing. Two
 * files are equal when their full paths are.
 */
public class RemoteFileImpl implements RemoteFile {

    private String fullPath;
    private final long size;
    private final long date;
    private boolean directory;

    /**
     * @param date the modification time in milliseconds
     */
    public RemoteFileImpl(String fullPath, long size, long date) {
        this.fullPath = fullPath;
        this.size = size;
        this.date = date;
    }

    /**
     * A file known only by its path, for looking up others in a sorted set.
     */
    public RemoteFileImpl(String fullPath) {
        this(fullPath, 0, 0);
    }

    public RemoteFileImpl(RemoteFile other) {
        this(other.getFullPath(), other.size(), other.getModificationDate().getTime());
        directory = other.isDirectory();
    }

    @Override
    public String getName() {
        return fullPath.substring(fullPath.lastIndexOf('/') + 1);
    }

    @Override
    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public Date getModificationDate() {
        return new Date(date);
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RemoteFile && fullPath.equals(((RemoteFile) obj).getFullPath());
    }

    @Override
    public int hashCode() {
        return fullPath.hashCode();
    }

    @Override
    public String toString() {
        return fullPath;
    }
}
