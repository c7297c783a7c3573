package net.milenix.remotefs;

import java.util.Date;

/**
 * An entry of an FTP folder listing. Its full path is its name.
 */
public class FtpFile implements RemoteFile {

    private final String name;
    private final long size;
    private final Date date;
    private final boolean directory;

    /**
     * A symbolic link is kept as the plain entry the server lists; what it points to is not
     * followed.
     */
    public FtpFile(String name, long size, Date date, boolean directory, boolean symbolicLink) {
        this.name = name;
        this.size = size;
        this.date = date;
        this.directory = directory;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullPath() {
        return name;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public Date getModificationDate() {
        return date;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }
}
