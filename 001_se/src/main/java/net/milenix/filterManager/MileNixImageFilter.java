package net.milenix.filterManager;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import javax.swing.JPanel;

import se.dradedex.util.GraphicsUtilities;

/**
 * Base of the filters a user applies to an image in the editor. A filter is a bean: its settings
 * are bean properties, so it is stored with the album object's FilterList and bound to its
 * controls by BeanBinder. Prescale filters work on the full-size image, postscale filters on the
 * image scaled for display or output.
 *
 * While a filter is edited it gets the mouse and key events of the image component, with mouse
 * coordinates in image pixels; the listener methods here do nothing, a filter overrides those it
 * needs.
 */
public abstract class MileNixImageFilter implements Serializable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {

	private static final long serialVersionUID = 1L;

	/** The manager while the filter is edited */
	protected transient FilterManagerInterface filterManager;
	/** The image the filter is previewed on while edited */
	protected transient BufferedImage previewImage;
	/** The filter's settings controls, made by init() */
	protected transient JPanel controls;

	/**
	 * Describing texts of a filter.
	 */
	public static class FilterProperties implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String name;
		private final String shortName;

		public FilterProperties(String name, String shortName) {
			this.name = name;
			this.shortName = shortName;
		}

		public String getName() {
			return name;
		}

		/** The name used in menus and undo texts */
		public String getShortName() {
			return shortName;
		}
	}

	/**
	 * The describing texts of this filter.
	 */
	public abstract FilterProperties getProperties();

	/**
	 * Applies the filter to the image and returns the result, which may be the given image.
	 */
	public abstract BufferedImage renderImage(BufferedImage bi);

	/**
	 * True if the filter works on the full-size image, before scaling.
	 */
	public abstract boolean isPrescale();

	/**
	 * True if the filter works on the scaled image.
	 */
	public abstract boolean isPostscale();

	/**
	 * Prepares a newly added filter for editing: sets the default settings and makes the controls
	 * returned by getControls.
	 */
	public abstract void init();

	/**
	 * The name of the filter. Filters with equal names are taken for the same filter.
	 */
	public String getName() {
		return getProperties().getName();
	}

	public JPanel getControls() {
		return controls;
	}

	public void setFilterManager(FilterManagerInterface filterManager) {
		this.filterManager = filterManager;
	}

	/**
	 * Sets the image to preview the filter on and shows the first preview.
	 */
	public void setPreviewImage(BufferedImage previewImage) {
		this.previewImage = previewImage;
		updatePreview();
	}

	/**
	 * Shows the preview image with the current settings applied. Called again whenever a setting
	 * changes.
	 */
	protected void updatePreview() {
		if (filterManager != null && previewImage != null) {
			filterManager.setGUIImage(renderImage(GraphicsUtilities.duplicate(previewImage)));
		}
	}

	/**
	 * Releases what the filter holds for editing.
	 */
	public void dispose() {
		previewImage = null;
		controls = null;
		filterManager = null;
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
	}
}
