package se.dradedex.milenix.io;

import java.io.File;

/**
 * A folder that exists only in memory, such as a folder that a view makes. It is a directory that
 * exists, has no files and is never written.
 */
public class VirtualDirectory extends File {

    private final long created = System.currentTimeMillis();

    public VirtualDirectory(File parent, String name) {
        super(parent, name);
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public boolean isFile() {
        return false;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public long lastModified() {
        return created;
    }

    @Override
    public File[] listFiles() {
        return new File[0];
    }
}
