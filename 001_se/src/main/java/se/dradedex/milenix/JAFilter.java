package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * An image filter of the album engine, added by skins and scripts for a processing stage. The
 * engine gives each image its own copy of the filter (by clone(), or a new instance with the bean
 * properties copied), so a filter may keep state while it renders.
 */
public interface JAFilter {

    /**
     * Filters an image.
     *
     * @param im the image to filter
     * @param vars the variables of the image, including "stage", "scale" and "engine"
     * @return the filtered image, which may be im itself
     */
    public BufferedImage filter(BufferedImage im, Map vars);
}
