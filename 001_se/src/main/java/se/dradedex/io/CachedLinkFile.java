/*
 * A link entry that copies its target's directory flag, modification time and length when it is
 * built and reports existence as true, so reading them needs no disk access. With caching off,
 * modification time, length and existence are read from this object's own path, which is the
 * target's path.
 */
package se.dradedex.io;

import java.io.File;

public class CachedLinkFile extends LinkFile implements Cached {

	private final Boolean directory;
	private Long lastMod;
	private final Long length;
	private final Boolean exists;
	private boolean cacheing = true;

	public CachedLinkFile(File parent, String name, CachedFile target) {
		super(parent, name, target);
		directory = target.isDirectory();
		lastMod = target.lastModified();
		length = target.length();
		exists = true;
	}
	
	@Override
	public boolean isCacheing() {
		return cacheing;
	}

	@Override
	public void setCacheing(boolean on) {
		cacheing = on;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}


	@Override
	public long lastModified() {
		if (!cacheing) {
			return super.lastModified();
		}
		return lastMod;
	}

	@Override
	public boolean setLastModified(long time) {
		boolean ok = super.setLastModified(time);
		if (ok) {
			lastMod = time;
		}
		return ok;
	}

	@Override
	public long length() {
		if (!cacheing) {
			return super.length();
		}
		return (long) length;
	}

	@Override
	public boolean exists() {
		if (!cacheing) {
			return super.exists();
		}
		return exists;
	}

	@Override
	public File toFile() {
		// Returns an uncached LinkFile with the same link location and target.
		return new LinkFile(link.getParentFile(), link.getName(), target);
	}

}
