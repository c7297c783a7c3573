package se.dradedex.milenix.structure;

import se.dradedex.milenix.AlbumObject;

/**
 * Builds the structure of an album, or of a view, from a source folder: it fills an empty
 * virtual folder with the source's objects, arranged its own way (as they are, by date, by
 * keyword...). The transformer of a project is kept in its root folder's "transformer" property.
 */
public interface Transformer {

	/**
	 * Fills target with the objects found in source. Target is empty when this is called, and its
	 * children list is filled in place.
	 */
	public void transform(AlbumObject source, AlbumObject target);
}
