package net.milenix.filterManager;

import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * The editor that hosts a FilterManager: it shows the images the manager renders, scales them for
 * the screen and is told when the filter menu closes.
 */
public interface FilterManagerFriend {

	/**
	 * Shows the given image in the editor.
	 */
	public void setImage(BufferedImage bi);

	/**
	 * Scales the image for display in the editor.
	 */
	public BufferedImage scaleImage(BufferedImage bi);

	/**
	 * Called when the filter controls close; saveBeforeClose is true when a filter was applied.
	 */
	public void filterMenuClosed(BufferedImage bi, boolean saveBeforeClose);

	/**
	 * The component that displays the image, and so takes the cursor.
	 */
	public JComponent getImageComponent();
}
