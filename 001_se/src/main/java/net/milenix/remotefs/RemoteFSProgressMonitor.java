package net.milenix.remotefs;

/**
 * Follows the transfer of one file. The count is the running total of bytes of that file.
 */
public interface RemoteFSProgressMonitor {

    void bytesTransferred(long bytes);
}
