package se.dradedex.io;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;
import java.util.TreeMap;

/**
 * A folder looked up through a chain: the user's own folder first, then the program's (the
 * background) folder. A name found in the user's folder hides the same name in the program's.
 */
public class ChainedDirectory {

	protected final File directory;
	protected final File backgroundDirectory;

	public ChainedDirectory(File directory, File backgroundDirectory) {
		this.directory = directory;
		this.backgroundDirectory = backgroundDirectory;
	}

	/**
	 * The user's own folder.
	 */
	public File getDirectory() {
		return directory;
	}

	/**
	 * The program's folder, looked in when the user's folder does not have a name.
	 */
	public File getBackgroundDirectory() {
		return backgroundDirectory;
	}

	/**
	 * The first existing file of that name along the chain; if none exists, the file in the
	 * user's folder (or the program's, without a user folder).
	 */
	public File getFile(String name) {
		File own = directory != null ? new File(directory, name) : null;
		if (own != null && own.exists()) {
			return own;
		}
		File background = backgroundDirectory != null ? new File(backgroundDirectory, name) : null;
		if (background != null && background.exists() || own == null) {
			return background;
		}
		return own;
	}

	/**
	 * The files of all folders of the chain that the filter accepts, sorted by name, each name
	 * once: the user's file before the program's.
	 */
	public File[] listFiles(FileFilter filter) {
		return listFileMap(filter).values().toArray(new File[0]);
	}

	protected Map<String, File> listFileMap(FileFilter filter) {
		Map<String, File> files = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (File dir : new File[] { backgroundDirectory, directory }) {
			File[] list = dir != null ? dir.listFiles(filter) : null;
			if (list != null) {
				for (File f : list) {
					files.put(f.getName(), f);
				}
			}
		}
		return files;
	}
}
