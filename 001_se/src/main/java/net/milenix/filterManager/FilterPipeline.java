package net.milenix.filterManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.function.Predicate;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.ModifiesSize;

/**
 * Runs the active filters of a FilterList (those before its undo position) on an image, split
 * into the prescale filters, which work on the full-size image, and the postscale filters, which
 * work on the scaled one. A filter marked both prescale and postscale runs with the prescale ones.
 */
public class FilterPipeline {

	private final FilterList filterList;

	/**
	 * @param filterList the list to run, may be null for no filters
	 */
	public FilterPipeline(FilterList filterList) {
		this.filterList = filterList;
	}

	/**
	 * A pipeline of the filters the user applied to an album object in the editor.
	 */
	public FilterPipeline(AlbumObject ao) {
		this((FilterList) ao.getProperties().get("filterList"));
	}

	private static boolean isPrescale(MileNixImageFilter f) {
		return f.isPrescale();
	}

	private static boolean isPostscale(MileNixImageFilter f) {
		return f.isPostscale() && !f.isPrescale();
	}

	private BufferedImage process(BufferedImage bi, Predicate<MileNixImageFilter> stage, Predicate<MileNixImageFilter> accept) {
		if (filterList == null) {
			return bi;
		}
		for (int i = 0; i < filterList.getPosition(); i++) {
			MileNixImageFilter f = filterList.getFilters().get(i);
			if (f != null && stage.test(f) && accept.test(f)) {
				bi = f.renderImage(bi);
			}
		}
		return bi;
	}

	public BufferedImage processPrescaleFilters(BufferedImage bi) {
		return processPrescaleFilters(bi, f -> true);
	}

	/**
	 * Runs the prescale filters that the predicate accepts.
	 */
	public BufferedImage processPrescaleFilters(BufferedImage bi, Predicate<MileNixImageFilter> accept) {
		return process(bi, FilterPipeline::isPrescale, accept);
	}

	public BufferedImage processPostscaleFilters(BufferedImage bi) {
		return processPostscaleFilters(bi, f -> true);
	}

	/**
	 * Runs the postscale-only filters that the predicate accepts.
	 */
	public BufferedImage processPostscaleFilters(BufferedImage bi, Predicate<MileNixImageFilter> accept) {
		return process(bi, FilterPipeline::isPostscale, accept);
	}

	/**
	 * Runs all active filters, prescale first, on an image that is not scaled in between.
	 */
	public BufferedImage processFilters(BufferedImage bi) {
		return processPostscaleFilters(processPrescaleFilters(bi));
	}

	private Dimension filteredSize(Dimension dim, Predicate<MileNixImageFilter> stage) {
		if (filterList == null) {
			return dim;
		}
		for (int i = 0; i < filterList.getPosition(); i++) {
			MileNixImageFilter f = filterList.getFilters().get(i);
			// Only filters that change the geometry, such as cropping, report a size of their own
			if (f instanceof ModifiesSize && stage.test(f)) {
				dim = ((ModifiesSize) f).getModifiedSize(dim, Collections.emptyMap());
			}
		}
		return dim;
	}

	/**
	 * The size an image of the given size gets from the prescale filters.
	 */
	public Dimension getPrescaleFilteredSize(Dimension dim) {
		return filteredSize(dim, FilterPipeline::isPrescale);
	}

	/**
	 * The size an image of the given size gets from the postscale filters.
	 */
	public Dimension getPostscaleFilteredSize(Dimension dim) {
		return filteredSize(dim, FilterPipeline::isPostscale);
	}
}
