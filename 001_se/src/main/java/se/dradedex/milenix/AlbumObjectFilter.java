package se.dradedex.milenix;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Decides which album objects a folder lists. The factory's filter is asked for every child found
 * in a folder; an object it turns down is left out of the folder's children.
 */
public interface AlbumObjectFilter extends Predicate<AlbumObject>, Serializable {

    /**
     * The filter that lets every object through.
     */
    AlbumObjectFilter NO_FILTER = ao -> true;

}
