/*
 * Represents a file or folder in an album and lists a folder's children, caching them behind soft
 * references. The list is rebuilt when the garbage collector clears it or the folder changes.
 * getChildren builds the list from the folder's file collection, filters it, turns off raw files
 * that duplicate a JPEG, and either orders it or keeps it unordered. getNameMap indexes that list
 * by key, and setChildren and invalidate replace or drop both caches.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.milenix.jlibraw.LibRawImageReaderSpi;
import net.milenix.util.UnorderedArrayList;

import se.dradedex.io.LinkFile;
import se.dradedex.io.RenamedFile;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;

public class FileAlbumObject extends AlbumObjectImpl {
	protected transient SoftReference<List<AlbumObject>> children;
	protected transient SoftReference<NameMap> nameMap;

	protected FileAlbumObject(File file, AlbumObject parent, AlbumObjectFactory factory) {
		super(file, parent, factory);
	}

	@Override
	public List<AlbumObject> getChildren() throws UncheckedIOException {
		return getChildren(!factory.isIgnoreOrdering());
	}

	@Override
	public List<AlbumObject> getChildren(boolean ordered) throws UncheckedIOException {
		// Use recently refreshed cached children; otherwise recompute them when
		// there are none or the folder has been modified since the last refresh.
		boolean oldChildren = false;
		List<AlbumObject> children = this.children != null? this.children.get(): null;
		// The cache is trusted for 5000 ms after the last refresh, unless an ordered list is
		// wanted and the cached one is unordered.
		if (children != null && System.currentTimeMillis() - getLastRefreshed() < 5000 && 
				(!ordered || !(children instanceof UnorderedArrayList)))
			return children;		// Trust the cached value
		FileCollection fc = null;
		long lastModified = getLastModified();
		// Rebuilds only for folders: when nothing is cached, or when the modification time is
		// after the last refresh but not in the future.
		if (isFolder() &&
			(children == null ||	// No current data
			lastModified > getLastRefreshed() && lastModified < System.currentTimeMillis())) {	// Source updated
			synchronized (this) {
				children = this.children != null? this.children.get(): null;
				// Checked again under the lock, since another thread may already have rebuilt the
				// list.
				if (children == null || lastModified > getLastRefreshed()) {
					if (children != null)
						oldChildren = true;
					fc = new FileCollection(factory.engine, file);
					fc.setAllowUpgrading(true);
					Collection<FileCollection.FileEntry> entries = fc.listEntries(factory.getFileFilter(),
							factory.isIncludeExcluded(), factory.isIncludeMissing(), factory.isForAlbumMaking());
					markAsClean();
					FileNamerContext context = new FileNamerContext(this);
					List<AlbumObject> accepted = new ArrayList<>();
					AlbumObjectFilter filter = factory.getFilter();
					for (FileCollection.FileEntry fe: entries) {
						AlbumObjectImpl ao = null;
						// On a refresh, existing child objects are reused by name, so only new
						// files get new objects.
						if (oldChildren)
							ao = (AlbumObjectImpl) getChild(fe.file.getName());
						if (ao == null)
							ao = (AlbumObjectImpl) factory.createInstance(fe.file, context);
						// Only turns inclusion off; an entry not marked excluded leaves the
						// object's current flag alone.
						if (fe.excluded)
							ao.included = !fe.excluded;
						if (ao.getName().equals(factory.engine.getResourceDirectory()))
							try { ao.setHidden(true); } catch (IOException ex) { }
						if (fe.whenAdded != null)
							ao.whenAdded = fe.whenAdded;
						ao.cameraDate = fe.cameraDate;
						if (!filter.test(ao))
							continue;
						accepted.add(ao);
					}
					if (excludeDuplicates(accepted))
						firePropertyChange("duplicatesExcluded", false, true);
					if (ordered) {
						children = new ArrayList<>();
						AlbumObjectOrderer orderer = new AlbumObjectOrderer(this);
						children.addAll(orderer.sort(accepted));
					} else {
						children = new UnorderedArrayList<>();
						children.addAll(accepted);
					}
					setRep(null);	// Compute it again
					this.children = new SoftReference<>(children);
					nameMap = null;
					if (fc.isNewFilesFound() && factory.isForAlbumMaking()) {
						updateRepresentingIcon();
					}
				}
			}
		}
		// A cached unordered list is sorted on demand and cached in its place.
		if (children instanceof UnorderedArrayList && ordered) {
			children = this.orderer.sort(children);
			this.children = new SoftReference<>(children);
		}
		// Thumbnail files are attached only when this call rescanned the folder, and outside the
		// lock.
		if (fc != null)
			importThmAsAttachment(fc.getAllExisting());
		return children;
	}

	@Override
	public void setChildren(List<AlbumObject> children) throws IOException {
		this.children = new SoftReference<>(children);		
		nameMap = null;
		setRep(null);	// Compute it again
		// Persists the list in the album files control file, saving each child's added and camera
		// dates and marking children that are not included as excluded.
		FileCollection.saveEntries(children.stream().map((AlbumObject ao) -> new FileCollection.FileEntry(ao.getFile(), ao.getWhenAdded(),
						((AlbumObjectImpl)ao).cameraDate, !ao.isIncluded())).collect(Collectors.toList()),
				factory.engine, ControlFiles.albumfiles(file));		
		markAsClean();
		firePropertyChange("children", null, children);
		updateRepresentingIcon();
	}
	
	@Override
	protected NameMap getNameMap() {
		NameMap map = nameMap != null? nameMap.get(): null;
		if (map == null && isFolder())
			synchronized (this) {
				map = nameMap != null? nameMap.get(): null;
				if (map == null) {
					map = new NameMap();
					List<AlbumObject> cachedChildren = children != null? children.get(): null;
					// Order does not matter for a lookup map, so an unordered list is fetched when
					// the cache has been cleared.
					if (cachedChildren == null)
						cachedChildren = getChildren(false);
					for (AlbumObject ao: cachedChildren)
						map.put(ao.getKey(), ao);
					nameMap = new SoftReference<>(map);
				}
			}
		return map;
	}

	@Override
	public void invalidate() {
		super.invalidate();
		children = null;
		nameMap = null;
		firePropertyChange("invalidated", null, null);
	}

	private boolean excludeDuplicates(Collection<AlbumObject> chldrn) {
		AlbumObject[] sorted = chldrn.toArray(AlbumObject[]::new);
		// The case-insensitive sort puts files with the same base name next to each other.
		Arrays.sort(sorted, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
		boolean duplicatatesExcluded = false;
		String lastBase = null;
		AlbumObject lastAO = null;
		AlbumObject lastRaw = null;
		for (AlbumObject ao: sorted) {
			if (!ao.isFolder()) {
				String ext = IO.extensionOf(ao.getFile());
				if (!IO.baseName(ao.getName()).equals(lastBase))
					lastRaw = null;
				// lastRaw is the raw file in the current base-name group: a file that is not JPEG
				// and whose extension LibRaw supports.
				if (!FileFilters.isJPEGImage(ao.getFile()) && LibRawImageReaderSpi.isFormatSupported(ext))
					lastRaw = ao;
				String base = IO.baseName(ao.getName());
				if (base.equals(lastBase)) {
					// Trace: IMG_1.CR2 then IMG_1.jpg, assuming LibRaw supports CR2, sets lastRaw
					// to the CR2. At the jpg the bases match and other is the jpg, so if both are
					// included the CR2 is excluded. When the raw file comes second, other is the
					// earlier file.
					AlbumObject other = lastRaw == ao? lastAO: ao;
					// If this or the previous object isn't included, do nothing. Otherwise exclude the raw
					if (other != null && other.isIncluded())
						if (lastRaw != null && lastRaw.isIncluded()) {
							((AlbumObjectImpl)lastRaw).included = false;
							duplicatatesExcluded = true;
						}
				}
				lastBase = base;
				lastAO = ao;
			}
		}
		return duplicatatesExcluded;
	}

	static FileAlbumObject createInstance(File file, AlbumObject parent, AlbumObjectFactory factory) {
		if (file instanceof LinkFile && !(file instanceof RenamedFile))
			return LinkAlbumObject.createInstance(file, parent, factory);
		else
			return new FileAlbumObject(file, parent, factory);
	}

	private void importThmAsAttachment(Map<String, File> allExisting) {
		for (File f: allExisting.values())
			if (IO.isThumbFile(f)) {
				String base = IO.baseName(f);
				AlbumObject ao = getMatchingAO(base);
				if (ao != null) {
					File destDir = Attachments.getAttachmentsDir(ao.getFile());
					destDir.mkdirs();
					File destFile = new File(destDir, base + ".jpg");
					if (!f.renameTo(destFile)) {
						System.err.println("Error attaching thm file " + f);
					} else {
						ao.getAttachments().set(destFile, Attachments.Type.IMAGE);
						System.out.println("Attached thm file to " + ao);
					}
				}
			}
	}

	/**
	 * Matches by base name, so the first child in list order whose base name equals the given
	 * base name wins.
	 */
	private AlbumObject getMatchingAO(String baseName) {
		for (AlbumObject ao: getChildren())
			if (IO.baseName(ao.getName()).equals(baseName))
				return ao;
		return null;
	}
}
