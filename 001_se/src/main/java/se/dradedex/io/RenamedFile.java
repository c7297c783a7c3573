package se.dradedex.io;

import java.io.File;

/**
 * A file that is to be added to a folder under another name, e.g. to keep both when the folder
 * already holds a file of the same name. Its name is the new one, its path and getTarget() are the
 * file's own.
 */
public class RenamedFile extends LinkFile {

	public RenamedFile(String name, File target) {
		super(target.getParentFile(), name, target);
	}
}
