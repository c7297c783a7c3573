package net.milenix.remotefs;

/**
 * The connection settings that every RemoteFS keeps: port, UTF-8, passive mode and the progress
 * monitor. They are only stored here; each file system reads them when it connects or transfers.
 */
public abstract class AbstractRemoteFS implements RemoteFS {

    protected int port;
    protected boolean forceUTF8;
    protected boolean passive;
    protected RemoteFSProgressMonitor monitor;

    @Override
    public void setPort(int port) {
        // It takes effect on the next connect(), so changing it while connected does nothing to
        // the current session.
        this.port = port;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setForceUTF8(boolean force) {
        this.forceUTF8 = force;
    }

    @Override
    public boolean isForceUTF8() {
        return forceUTF8;
    }

    @Override
    public void setPassiveMode(boolean passive) {
        this.passive = passive;
    }

    @Override
    public boolean isPassiveMode() {
        return passive;
    }

    @Override
    public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
        this.monitor = monitor;
    }
}
