package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.io.RenamedFile;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.StringCodec;

class FileCollection implements Serializable {

	private static final String COMMENTS_FILE_NAME = "comments.properties";

	private static final String META_FILE_NAME = "meta.properties";

	private static final String PROJECT_ROOT_DIR = "$PROJECT_ROOT_DIR";

	AlbumBean engine;
	File baseDir;

	Set<String> excluded = new HashSet<>();

	private static final Pattern tabDelim = Pattern.compile("\t");

	private FileCache fileCache = new FileCache();

	private boolean allowUpgrading = false;

	private boolean newFilesFound = false;

	private boolean dateAddedUpdated = false;

	private HashMap<String, File> allExisting;

	/******* Control files upgrade *********/
	/**
	 * Whether to move built-in control files from the regular directory into
	 * the .milenix directory
	 * 
	 * @return whether to move built-in control files into the .milenix directory
	 */
	public boolean isAllowUpgrading() {
		return allowUpgrading;
	}

	/**
	 * Whether to move built-in control files from the regular directory into
	 * the .milenix directory
	 * 
	 * @param allowUpgrading
	 *            whether to move built-in control files into the .milenix
	 *            directory
	 */
	public void setAllowUpgrading(boolean allowUpgrading) {
		this.allowUpgrading = allowUpgrading;
	}

	private boolean mileNixDirExists;

	private boolean mileNixDirCreated;

	private boolean controlFilesMoved;

	/**
	 * Create a FileCollection object
	 * 
	 * @param engine
	 *            AlbumBean object
	 * @param baseDir
	 *            the base directory
	 */
	public FileCollection(AlbumBean engine, File baseDir) {
		this.engine = engine;
		this.baseDir = baseDir;
	}

	/**
	 * The base directory
	 * 
	 * @return the base directory
	 */
	public File getBaseDir() {
		return baseDir;
	}

	private String resolveRelativeTarget(String targetPath, File rootImageDir) {
		if (targetPath.startsWith(FileCollection.PROJECT_ROOT_DIR)) {
			targetPath = targetPath.replace(
					FileCollection.PROJECT_ROOT_DIR, rootImageDir.getAbsolutePath());
		}
		return targetPath;
	}

	private File getFile(String[] cols, Map<String, File> existing) {
		String fileName = cols[0];
		if (cols.length > 1 && cols[1].length() > 0) {
			// File has target (is a LinkFile)
			String targetPath = cols[1];
			if (fileName.startsWith("-"))
				targetPath = targetPath + "-";
			// Separators stored by another platform are converted to the local one before the
			// target is resolved.
			if (Platform.isWindows() && targetPath.indexOf('/') != -1)
				targetPath = targetPath.replace('/', File.separatorChar);
			else
				if (targetPath.indexOf('\\') != -1)
					targetPath = targetPath.replace('\\', File.separatorChar);
			// Lookup is case-insensitive via lowercased keys, so an existing file on disk takes
			// priority over building a new link.
			File found = existing.get(fileName.toLowerCase());
			if (found != null)
				return found;
			return LinkFile.create(
					baseDir,
					fileName,
					fileCache.get(new File(resolveRelativeTarget(targetPath, engine.getRootImageDir()))));
		} else {
			File f = new CachedFile(fileName);
			// Relative names resolve inside baseDir; absolute names become links named after the
			// file and pointing at it.
			if (!f.isAbsolute()) {
				f = new CachedFile(baseDir, fileName);
				File found = existing.get(fileName.toLowerCase());
				if (found != null)
					f = found;
				return f;
			}
			return LinkFile.create(baseDir, f.getName(), fileCache.get(f));
		}
	}

	/**
	 * A list of files (in the directory as defined by baseDir) as specified in
	 * albumfiles.txt. Missing files are not included.
	 * 
	 * @param ff
	 *            a FileFilter object specifying which files should be listed
	 * @return a Collection listing the files. Files in albumfiles.txt that do
	 *         not exist are not included.
	 */
	public Collection<File> listFiles(FileFilter ff) {
		return listFiles(ff, false);
	}

	/**
	 * A list of files (in the directory as defined by baseDir) as specified in
	 * albumfiles.txt
	 * 
	 * @param ff
	 *            a FileFilter object specifying which files should be listed
	 * @param includeExcluded
	 *            whether the result should include excluded files
	 * @return a Collection listing files. Files in albumfiles.txt that do not
	 *         exist are not included.
	 */
	public Collection<File> listFiles(FileFilter ff, boolean includeExcluded) {
		return listFiles(ff, includeExcluded, false);
	}

	public Collection<File> listFiles(FileFilter ff,
			boolean includeExcluded,
			boolean includeMissing) {
		return listEntries(ff, includeExcluded, includeMissing, false).stream()
				.map(fe -> fe.file)
				.collect(Collectors.toList());
	}

	public Collection<FileEntry> listEntries(FileFilter ff,
			boolean includeExcluded,
			boolean includeMissing,
			boolean updateDateAdded) {
		// These flags describe only the latest call, so they are reset before each scan.
		newFilesFound = false;
		dateAddedUpdated = false;
		boolean isMac = Platform.isMac();
		try {
			// Rebuilt on every scan so isExcluded reflects the latest albumfiles.txt.
			excluded = new HashSet<String>();
			CachedFile[] all = CachedFile.listContent(baseDir);
			// Listing may return null for a missing directory; mapFiles and the content loop both
			// allow for null.
			if (all == null)
				MileNix.logger.warning("Missing directory " + baseDir);
			CachedFile[] content = CachedFile.filter(all, ff);
			allExisting = mapFiles(all);
			Map<String, FileEntry> list = new LinkedHashMap<String, FileEntry>();
			List<FileEntry> fullList = null;
			if (updateDateAdded) {
				fullList = new ArrayList<FileEntry>();
			}
			long now = new Date().getTime();
			try {
				File dotMileNixFolder = new File(baseDir, ".milenix");
				File albumfilesFile = getControlFiles(allExisting).get("albumfiles.txt");
				if (albumfilesFile == null)
					albumfilesFile = new File(dotMileNixFolder, "albumfiles.txt");
				String text;
				synchronized (FileCollection.class) {
					text = IO.readTextFile(albumfilesFile);
				}
				HashMap<String, File> existing = mapFiles(content);
				BufferedReader reader = new BufferedReader(new StringReader(text));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.length() != 0 && line.charAt(0) != '#') {
						// On macOS file names may arrive decomposed; normalizing to NFC makes them
						// match names from the directory listing.
						if (isMac && !Normalizer.isNormalized(line, Normalizer.Form.NFC)) {
							line = Normalizer.normalize(line, Normalizer.Form.NFC);
						}
						String[] cols = tabDelim.split(line);
						if (cols[0].length() == 0)
							continue;
						File f = getFile(cols, existing);
						FileEntry fe = new FileEntry(f);
						if (cols.length >= 3) {
							try {
								fe.whenAdded = ensureMillis(Long.parseLong(cols[2]));
							} catch (NumberFormatException ex) {
								;
							}
							if (cols.length >= 4) {
								try {
									// The camera date column is stored in seconds and kept here in
									// milliseconds.
									fe.cameraDate = Long.parseLong(cols[3]) * 1000;
								} catch (NumberFormatException ex) {
									;
								}
							}
						}
						if ("true".equals(System.getProperty("blockLinks", "false"))
								&& (f instanceof LinkFile))
							continue;
						boolean exists = LinkFile.exists(f, engine);
						// Only when the "-"-prefixed name does not exist is the row treated as an
						// exclusion; a real file whose name starts with "-" is listed as is.
						if (line.startsWith("-") && !exists) {
							// Re-parse without the leading "-" so the entry points at the actual
							// file or link target, and record it by name in the excluded set.
							cols = tabDelim.split(line.substring(1));
							f = getFile(cols, existing);
							fe.file = f;
							excluded.add(f.getName());
							fe.excluded = true;
							if (includeExcluded
									&& (includeMissing && (f instanceof LinkFile) || LinkFile.exists(f, engine))
									&& ff.accept(f))
								list.put(f.getName(), fe);
						} else {
							if ((includeMissing && (f instanceof LinkFile) || LinkFile.exists(f, engine))
									&& ff.accept(f))
								list.put(f.getName(), fe);
						}
						if (fullList != null)
							fullList.add(fe);
					}
				}
			} catch (NoSuchFileException |
					FileNotFoundException ex) {}
			// Files on disk but absent from albumfiles.txt are appended after the listed ones,
			// excluded from the start when the project excludes by default.
			if (content != null)
				for (File f : content) {
					FileEntry fe = list.get(f.getName());
					if (fe == null) {
						if (engine.isExcludeByDefault()) {
							excluded.add(f.getName());
							fe = new FileEntry(f);
							fe.excluded = true;
						}
						if (includeExcluded
								|| !excluded.contains(f.getName())) {
							if (fe == null) {
								fe = new FileEntry(f);
							}
							list.put(f.getName(), fe);
							if (fullList != null) {
								fullList.add(fe);
							}
							// Set only for files newly added to the result, so a new file that is
							// excluded and hidden does not count.
							newFilesFound = true;
						}
					}
				}
			// Every entry without an add time is stamped with the same time taken at the start of
			// the scan, then the whole list, including entries filtered out, is rewritten.
			if (updateDateAdded) {
				boolean updated = false;
				for (FileEntry fe : fullList) {
					if (fe.whenAdded == null) {
						fe.whenAdded = now;
						updated = true;
					}
				}
				if (updated) {
					try {
						if (MileNix.logger.isLoggable(Level.FINER))
							System.out.println("Updating dateAdded to " + ControlFiles.albumfiles(baseDir));
						saveEntries(fullList, engine, ControlFiles.albumfiles(baseDir));
						dateAddedUpdated = true;
					} catch (IOException ex) {
						// A write failure leaves dateAddedUpdated false; the listing is still
						// returned.
						System.err.println("Can't write to " + ControlFiles.albumfiles(baseDir));
					}
				}
			}
			return list.values();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * All files in the current directory, not just those in albumfile.txt.
	 * 
	 * @return All files in the current directory
	 */
	public Map<String, File> getAllExisting() {
		return allExisting;
	}

	/**
	 * After calling listFiles this method indicates whether files were found in
	 * the current directory not listed in albumfile
	 * 
	 * @return whether files were found in the current directory not listed in
	 *         albumfile.txt
	 */
	public boolean isNewFilesFound() {
		return newFilesFound;
	}

	/**
	 * After calling listFiles this method indicates whether dateAdded was
	 * updated in albumfile
	 * 
	 * @return whether dateAdded was updated in albumfile
	 */
	public boolean isDateAddedUpdated() {
		return dateAddedUpdated;
	}

	/**
	 * Removes every tab at the end of the builder, stopping at the first other character.
	 */
	private static void trimTrailingTabs(StringBuilder sb) {
		int i;
		for (i = sb.length() - 1; i >= 0; i--)
			if (sb.charAt(i) != '\t') {
				i++;
				break;
			}
		sb.delete(i, sb.length());
	}

	/**
	 * Saves the file entries into albumfiles.txt, overwriting the old content
	 * 
	 * @param entries
	 *            collection of FileEntry objects
	 * @param engine
	 *            the AlbumBean object defining the current project
	 * @param targetFile
	 *            the name of the albumfiles.txt file
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public static void saveEntries(Collection<FileEntry> entries, AlbumBean engine, File targetFile) throws IOException {
		StringBuilder content = new StringBuilder();
		content.append("# This file is created by mileNix. It sets custom file filtering and ordering for this image directory.\r\n"
				+
				"# Files not listed here are added to the end of the album\r\n" +
				"# Rows beginning with \"-\" indicate excluded files.\r\n" +
				"# Rows can have up to 3 tab separated columns according to this scheme:\r\n" +
				"# File name | Target path (for links) | When added (seconds since epoch)\r\n" +
				"# Note: The target path can reference files and directories in other locations and thereby\r\n" +
				"# allows you to compile albums consisting of files from several different locations.\r\n" +
				"\r\n");
		for (FileEntry fe : entries) {
			if (fe.excluded)
				content.append('-');
			File file = fe.file;
			// A renamed file is saved under its target's name, so the stored name matches the file
			// on disk.
			if (file instanceof RenamedFile)
				file = ((RenamedFile) file).getTarget();
			content.append(file.getName()); // Always write the LinkFile name
											// without the extra -
			content.append('\t');
			if (file instanceof LinkFile) {
				File target = ((LinkFile) file).getTarget();
				File projectRootDir = engine.getCurrentProject().getRootFolder().getFile();
				// Links inside the project root are stored relative to a placeholder so the album
				// still resolves after the project folder moves; resolveRelativeTarget expands it
				// on read.
				if (IO.isSubdirectoryOf(target, projectRootDir) || target.equals(projectRootDir)) {
					content.append(FileCollection.PROJECT_ROOT_DIR)
							.append('/')
							.append(projectRootDir.toPath().relativize(target.toPath()));
				} else {
					content.append(((LinkFile) file).serializeTarget());
				}
			}
			content.append('\t');
			// Times are written in seconds; zero and null leave the column empty so the reader
			// later treats the entry as having no date.
			if (fe.whenAdded != null && fe.whenAdded != 0)
				content.append(fe.whenAdded / 1000);
			content.append('\t');
			if (fe.cameraDate != null && fe.cameraDate != 0)
				content.append(fe.cameraDate / 1000);
			// Empty trailing columns are dropped, so a plain unexcluded file is written as just
			// its name.
			trimTrailingTabs(content);
			content.append("\r\n");
		}
		String textEncoding = engine.isWriteUTF8() ? "UTF-8" : engine.getTextEncoding();
		String s = content.toString();
		// Falls back to UTF-8 whenever the configured encoding cannot represent every character of
		// the content.
		if (!textEncoding.equals("UTF-8")) {
			if (!StringCodec.isEncodable(s, textEncoding))
				textEncoding = "UTF-8";
		}
		// Reads and writes of albumfiles.txt lock on the class so a concurrent reader never sees a
		// partly written file.
		synchronized (FileCollection.class) {
			// The result of mkdir is ignored; when the directory already exists the write proceeds
			// into it.
			targetFile.getParentFile().mkdir();
			IO.writeTextFile(s, targetFile, textEncoding);
		}
	}

	/**
	 * Checks whether a file is excluded in albumfile.txt
	 * 
	 * @param f
	 *            file to test
	 * @return Returns <code>true</code> if the file is contained in
	 *         albumfile.txt with a preceding '-' column; otherwise
	 *         <code>false</code>
	 */
	public boolean isExcluded(File f) {
		return excluded.contains(f.getName());
	}

	private Long ensureMillis(long whenAdded) {
		// Values above 100000000000 are taken as milliseconds, smaller ones as seconds, since the
		// file stores seconds: 1700000000 becomes 1700000000000, while 1700000000000 passes
		// unchanged.
		if (whenAdded > 100000000000L)
			// Already in millis
			return whenAdded;
		return whenAdded * 1000;
	}

	private HashMap<String, File> mapFiles(File[] content) {
		HashMap<String, File> map = new HashMap<String, File>();
		if (content != null)
			for (File f : content)
				map.put(f.getName().toLowerCase(), f);
		return map;
	}

	private Map<String, File> getControlFiles(Map<String, File> allMap) {
		File mileNixDir = new File(baseDir, ".milenix");
		CachedFile[] controlFiles = CachedFile.listFiles(mileNixDir);
		Map<String, File> controlMap = mapFiles(controlFiles);
		// With upgrading on, control files still in baseDir are moved into .milenix, and the folder
		// is marked hidden on DOS-style file systems; other file systems raise an error that is
		// logged and ignored.
		if (allowUpgrading) {
			mileNixDirExists = controlFiles != null;
			mileNixDirCreated = false;
			controlFilesMoved = false;
			moveIfMissing("albumfiles.txt", allMap, controlMap);
			moveIfMissing(FileCollection.META_FILE_NAME, allMap, controlMap);
			moveIfMissing(FileCollection.COMMENTS_FILE_NAME, allMap, controlMap);
			if (mileNixDirCreated || controlFilesMoved)
				try {
					Files.setAttribute(mileNixDir.toPath(), "dos:hidden", Boolean.TRUE);
				} catch (IOException | UnsupportedOperationException | IllegalArgumentException | SecurityException | ClassCastException ex) {
					MileNix.logger.fine("For " + mileNixDir + ": " + ex.toString());
				}
		} else {
			// Without upgrading, an albumfiles.txt left in baseDir is still used when .milenix has
			// none.
			File albumFiles = allMap.get("albumfiles.txt");
			if (!controlMap.containsKey("albumfiles.txt") && albumFiles != null)
				controlMap.put("albumfiles.txt", albumFiles);
		}
		return controlMap;
	}

	private void moveIfMissing(String fileName, Map<String, File> fromMap, Map<String, File> toMap) {
		File from = fromMap.get(fileName);
		if (!toMap.containsKey(fileName) && from != null) {
			File mileNixDir = new File(baseDir, ".milenix");
			File to = new File(mileNixDir, fileName);
			// mkdir is tried at most once per upgrade pass.
			if (!mileNixDirExists && !mileNixDirCreated) {
				mileNixDirCreated = mileNixDir.mkdir();
			}
			// If the rename fails, the file is used where it lies.
			if (from.renameTo(to)) {
				controlFilesMoved = true;
				toMap.put(fileName, to);
				if (MileNix.logger.isLoggable(Level.FINE))
					System.out.println("Moved " + from + " to " + to);
			} else
				toMap.put(fileName, from);
		}
	}

	/**
	 * An entry of albumfiles.txt: a file, when it was added, its camera date
	 * and whether it is excluded
	 */
	static class FileEntry {
		File file;
		Long whenAdded; // milliseconds
		Long cameraDate; // milliseconds
		boolean excluded;

		public FileEntry(File file) {
			this.file = file;
		}

		public FileEntry(File file, Long whenAdded, Long cameraDate, boolean excluded) {
			this.file = file;
			this.whenAdded = whenAdded;
			this.cameraDate = cameraDate;
			this.excluded = excluded;
		}
	}

	/**
	 * Lists each parent directory once and hands back the CachedFile equal to the requested file,
	 * so many links into one folder share one listing; files not found are returned unchanged.
	 */
	private static class FileCache {
		private final Map<File, Map<File, CachedFile>> cache = new HashMap<File, Map<File, CachedFile>>();

		public File get(File f) {
			File dir = f.getParentFile();
			// A file with no parent cannot be cached and is returned as is.
			if (dir == null)
				return f;
			Map<File, CachedFile> dirCache = cache.get(dir);
			if (dirCache == null) {
				dirCache = new HashMap<File, CachedFile>();
				CachedFile[] files = CachedFile.listFiles(dir);
				if (files != null) {
					for (CachedFile cf : files) {
						dirCache.put(cf, cf);
					}
				}
				cache.put(dir, dirCache);
			}
			File ret = dirCache.get(f);
			return ret != null ? ret : f;
		}
	}
}
