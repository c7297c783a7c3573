package net.milenix.remotefs;

import se.dradedex.milenix.TransferProtocol;

/**
 * A RemoteFS whose protocol is chosen before connecting; the work is handed to the file system of
 * that protocol.
 */
public interface RemoteFSDelegate extends RemoteFS {

    void setProtocol(TransferProtocol protocol) throws RemoteFSException;

    /** Set for uploads to the maker's hosting, whose disk space is metered. */
    void setTrackDiskSpaceUsage(boolean track);
}
