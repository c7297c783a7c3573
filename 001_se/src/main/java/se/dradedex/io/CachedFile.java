/*
 * Wraps a file path so that its directory flag, symbolic-link flag, modification time, length and
 * existence are read from disk at most once and then served from fields, where null in a field
 * means the value has not been read yet. Directory listings come from CachedFileSupport, which
 * builds each entry from attributes read during a single walk, so those getters need no further
 * disk access. clear() drops every cached value so the next call reads from disk again. Turning
 * caching off makes lastModified, length and exists read from disk on every call.
 */
package se.dradedex.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

public class CachedFile extends File implements Cached {

	private Boolean directory;
	private Boolean symbolicLink;
	private Long lastMod;
	private Long length;
	private Boolean exists;
	private boolean cacheing = true;
	
	public CachedFile(File parent, String child) {
		super(parent, child);
	}

	public CachedFile(String parent, String child) {
		super(parent, child);
	}

	public CachedFile(String pathname) {
		super(pathname);
	}

	public CachedFile(File f) {
		super(f.getParentFile(), f.getName());
	}
	
	/**
	 * Used for listing results: the directory flag, modification time and length already read
	 * during the walk are stored, and the entry is marked as existing, so those getters return at
	 * once.
	 */
	CachedFile(File f, boolean directory, boolean symbolicLink, long lastMod, long length) {
		super(f.getParentFile(), f.getName());
		this.directory = directory;
		this.lastMod = lastMod;
		this.length = length;
		this.exists = true;
	}
	
	public void clear(){
		directory = null;
		symbolicLink = null;
		lastMod = null;
		length = null;
		exists = null;
	}
	
	public boolean isCacheing() {
		return cacheing;
	}

	public void setCacheing(boolean on) {
		cacheing = on;
	}

	
	
	@Override
	public boolean isDirectory() {
		if (directory == null) {
			directory = super.isDirectory();
		}
		return directory;
	}
	
	public boolean isSymbolicLink(){
		if (symbolicLink == null) {
			symbolicLink = CachedFileSupport.isSymbolicLink(this);
		}
		return symbolicLink;
	}

	@Override
	public long lastModified() {
		if (!cacheing) {
			return super.lastModified();
		}
		if (lastMod == null) {
			lastMod = super.lastModified();
		}
		return lastMod;
	}

	@Override
	public boolean setLastModified(long time) {
		// The cached time changes only when the change on disk succeeded, so a failed call keeps
		// the old cached value.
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
		if (length == null) {
			length = super.length();
		}
		return (long) length;
	}

	@Override
	public boolean exists() {
		if (!cacheing) {
			return super.exists();
		}
		if (exists == null) {
			exists = super.exists();
		}
		return exists;
	}
	
	@Override
	public File toFile() {
		return new File(getParentFile(), getName());
	}

	@Override
	public CachedFile[] listFiles(){
		return listFiles(this);
	}

	@Override
	public CachedFile[] listFiles(FileFilter filter){
		return listFiles(this, filter);
	}
	
	public static CachedFile[] listFiles(File dir){
		return listFiles(dir, (FileFilter)null);
	}
	
	/**
	 * Unlike listContent, a read failure is turned into a null result, which matches how
	 * File.listFiles reports errors.
	 */
	public static CachedFile[] listFiles(File file, FileFilter filter){
		try {
			return filter(CachedFileSupport.listContent(file), filter);
		} catch (IOException e) {
			return null;
		}
	}
	
	public CachedFile[] listContent() throws IOException {
		return listContent(this);
	}

	public CachedFile[] listContent(FileFilter filter) throws IOException {
		return listContent(this, filter);
	}
	
	public static CachedFile[] listContent(File dir) throws IOException{
		return listContent(dir, (FileFilter)null);
	}
	
	public static CachedFile[] listContent(File file, FileFilter filter) throws IOException{
		return filter(CachedFileSupport.listContent(file), filter);
	}

	/**
	 * Maps each entry's name to its entry in sorted name order; if the listing fails, the map is
	 * empty.
	 */
	public static TreeMap<String,CachedFile> map(File dir){
		TreeMap<String,CachedFile> theMap = new TreeMap<String,CachedFile>();
		CachedFile[] contents = listFiles(dir);
		if (contents != null){
			for (CachedFile f : contents) {
				theMap.put(f.getName(), f);
			}
		}
		return theMap;
	}
	
	private File[] standardListFiles() {
		return super.listFiles();
	}

	/**
	 * Returns null for null input. With no filter and an array that is already a CachedFile array,
	 * it returns that same array; otherwise it copies the accepted entries into a new array.
	 */
	public static CachedFile[] filter(File[] allFiles, FileFilter filter) {
		if (allFiles == null){
			return null;
		}
		if (filter == null && allFiles instanceof CachedFile[]){
			return (CachedFile[])allFiles;
		}
		ArrayList<File> files = new ArrayList<File>();
		for (File f : allFiles) {
			if (filter == null || filter.accept(f)){
				files.add(f);
			}
		}
		return files.toArray(new CachedFile[files.size()]);
	}
	
}
