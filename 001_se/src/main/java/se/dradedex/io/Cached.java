package se.dradedex.io;

import java.io.File;

/**
 * A File that keeps the attributes it has read from disk. With cacheing off, every call reads the
 * disk again.
 */
public interface Cached {

	boolean isCacheing();

	void setCacheing(boolean on);

	/**
	 * A plain File for the same path, without the kept values.
	 */
	File toFile();
}
