package se.dradedex.milenix.event;

import java.awt.image.BufferedImage;
import java.util.EventListener;

/**
 * Told when the image shown in the edit panel has changed, e.g. after it was loaded or filtered.
 */
public interface ImageListener extends EventListener {

    public void imageUpdated(BufferedImage image);
}
