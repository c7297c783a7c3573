package se.dradedex.milenix;

/**
 * Makes the page elements of one album object, for skin scripts. Got from
 * {@link AlbumObject#elements()}.
 */
public class ElementFactory {

    private final AlbumObject ao;

    public ElementFactory(AlbumObject ao) {
        this.ao = ao;
    }
}
