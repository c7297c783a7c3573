package se.dradedex.milenix.structure;

import java.util.ArrayList;
import java.util.List;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.VirtualFolder;

/**
 * Keeps the structure of the source but lets only the first objects in album order through: at
 * most limit included objects (folders not counted), through all levels. Folders are copied (real
 * folders as folders the engine takes for the real ones, virtual folders as virtual folders), so
 * the source tree itself is not changed. Excluded objects are kept as they are, since they are
 * not made anyway. A folder left empty by the limit is dropped.
 */
public class LimitTransformer implements Transformer {

	private final int limit;
	private int count;
	private boolean limited;

	public LimitTransformer(int limit) {
		this.limit = limit;
	}

	/**
	 * Returns a copy of root holding no more than the limit.
	 */
	public AlbumObject transform(AlbumObject root) {
		AlbumObject copy = copyOf(root, root.getParent());
		transform(root, copy);
		return copy;
	}

	@Override
	public void transform(AlbumObject source, AlbumObject target) {
		List<AlbumObject> children = target.getChildren();
		for (AlbumObject ao : source.getChildren()) {
			if (!ao.isIncluded()) {
				children.add(ao);
			} else if (ao.isFolder()) {
				AlbumObject folder = copyOf(ao, target);
				transform(ao, folder);
				if (count < limit || !folder.getChildren().isEmpty()) {
					children.add(folder);
				}
			} else if (count < limit) {
				count++;
				children.add(ao);
			} else {
				limited = true;
			}
		}
	}

	private static AlbumObject copyOf(AlbumObject folder, AlbumObject parent) {
		return folder instanceof VirtualFolder ? new VirtualFolder(folder.getFile(), parent, folder.getFactory())
				: new LimitedFolder(folder, parent);
	}

	/**
	 * A real folder with only the objects let through: its file, settings and output are those
	 * of the folder itself.
	 */
	private static class LimitedFolder extends AlbumObjectImpl {

		private List<AlbumObject> children = new ArrayList<>();

		LimitedFolder(AlbumObject folder, AlbumObject parent) {
			super(folder.getFile(), parent, folder.getFactory());
		}

		@Override
		public List<AlbumObject> getChildren() {
			return children;
		}

		@Override
		public void setChildren(List<AlbumObject> children) {
			this.children = children;
		}

		@Override
		protected NameMap getNameMap() {
			NameMap map = new NameMap() {
			};
			for (AlbumObject ao : children) {
				map.put(ao.getKey(), ao);
			}
			return map;
		}
	}

	/**
	 * True when any object was left out.
	 */
	public boolean isLimited() {
		return limited;
	}
}
