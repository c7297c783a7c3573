/*
 * Builds a stream of album objects from a list of children, leaving out views, internal links,
 * folders and web pages. Hidden objects are kept only when the first object's engine says to
 * include them in views, and an empty list yields an empty stream.
 */
package se.dradedex.milenix.structure;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.IncludeOption;
import se.dradedex.milenix.TreeCollection;

class Support {
	
	public static Stream<AlbumObject> toStream(List<AlbumObject> objects) {
		EnumSet incOpts = EnumSet.noneOf(IncludeOption.class);
		if (objects.size() > 0 && objects.get(0).getEngine().isIncludeHiddenObjectsInViews()) {
			incOpts = EnumSet.of(IncludeOption.HIDDEN);
		}
		return new TreeCollection(objects, incOpts).filter(ao -> !ao.isView() && !ao.isInternalLink()).stream()
				.filter(ao -> !ao.isFolder() && ao.getCategory() != Category.webPage);
	}

	public static Stream<AlbumObject> toStream(AlbumObject object) {
		return toStream(object.getChildren());
	}
}
