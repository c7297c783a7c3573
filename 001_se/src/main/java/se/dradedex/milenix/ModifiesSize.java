package se.dradedex.milenix;

import java.awt.Dimension;
import java.util.Map;

/**
 * Implemented by filters that change the size of the images they filter, so the engine can tell
 * the final image sizes without rendering.
 */
public interface ModifiesSize {

    /**
     * The size the filter gives an image of the given size.
     *
     * @param size the size before the filter
     * @param vars the variables of the image, including "stage" and "scale"
     */
    public Dimension getModifiedSize(Dimension size, Map vars);
}
