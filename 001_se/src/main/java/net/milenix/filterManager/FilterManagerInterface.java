package net.milenix.filterManager;

import java.awt.Cursor;
import java.awt.image.BufferedImage;

/**
 * What a filter under edit may ask of its FilterManager.
 */
public interface FilterManagerInterface {

	/**
	 * Shows the image in the editor, e.g. a preview.
	 */
	public void setGUIImage(BufferedImage bi);

	/**
	 * Applies the filter list to an image in unchanged, original state.
	 */
	public BufferedImage renderImage(BufferedImage bi);

	public void setCursor(Cursor cursor);

	public Cursor getCursor();
}
