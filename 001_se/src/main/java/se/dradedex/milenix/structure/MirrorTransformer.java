package se.dradedex.milenix.structure;

import se.dradedex.milenix.AlbumObject;

/**
 * Keeps the structure of the source: the target gets the source's own objects, folders included,
 * in the same order. This is the default transformer of a project. All instances are equal, so a
 * stored one compares equal to {@link #instance}.
 */
public class MirrorTransformer implements Transformer {

	public static final Transformer instance = new MirrorTransformer();

	@Override
	public void transform(AlbumObject source, AlbumObject target) {
		target.getChildren().addAll(source.getChildren());
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
