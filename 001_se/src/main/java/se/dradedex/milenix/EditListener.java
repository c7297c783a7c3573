package se.dradedex.milenix;

import java.util.EventListener;

/**
 * Told which album object the edit panel is editing. Custom edit UIs of skins and web pages
 * implement it to show the object's data.
 */
public interface EditListener extends EventListener {

    public void setAlbumObject(AlbumObject ao);
}
