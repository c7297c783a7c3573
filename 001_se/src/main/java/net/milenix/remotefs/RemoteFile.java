package net.milenix.remotefs;

import java.util.Date;

/**
 * A file or folder of a remote file system. Files are ordered by their full path, so a sorted set
 * of them lists each folder's files together.
 */
public interface RemoteFile extends Comparable<RemoteFile> {

    /** The last part of the full path */
    String getName();

    /** The path below the folder that was listed, with '/' between the parts */
    String getFullPath();

    /** The size in bytes */
    long size();

    Date getModificationDate();

    boolean isDirectory();

    @Override
    default int compareTo(RemoteFile other) {
        return getFullPath().compareTo(other.getFullPath());
    }
}
