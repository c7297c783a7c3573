/*
 * Applies a filter list to an image in two stages, filters before scaling and filters after it,
 * through a FilterPipeline built from the list, and keeps each stage's image in the prescale and
 * postscale caches. setFilterList must be called before any apply or size method, since it creates
 * the pipeline. Subclasses read these caches to re-run one stage without repeating the other.
 */
package net.milenix.filterManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import se.dradedex.util.GraphicsUtilities;

/**
 * Class responsible for rendering the image and providing access to
 * it.
 */
class FilterRenderer {
    
    FilterList filterList;
    FilterPipeline pipeline; 
    
    BufferedImage bi;
    BufferedImage biOut;
    BufferedImage prescaleCache;
    BufferedImage postscaleCache;
    
    public FilterRenderer() {
    }
    
    
    public boolean hasFiltersInList(){
    	return filterList != null && filterList.getFilters().size()>0;
    }
    
    /**
     * Runs both stages back to back with no scaling between them, so the result stays at full
     * size.
     */
    public BufferedImage renderImage(BufferedImage bi) {
		BufferedImage biOutClone = applyPrescaleFilters(bi);
		biOutClone = applyPostscaleFilters(biOutClone);
		return biOutClone;    	
    }
	
	/**
	 * If the filter list has no postscale-only filters, it will return false
	 * @return
	 */
	protected boolean filterListHasPostscaleFilters(){
		// Only filters below the position count, so undone filters at or past it are ignored, and
		// null entries are skipped; a filter marked both prescale and postscale is counted only by
		// filterListHasPrescaleFilters.
		for(int i=0;i<filterList.getPosition();i++){
			MileNixImageFilter filter = filterList.getFilters().get(i);
			if(filter != null) {
					if (filter.isPostscale() && !filter.isPrescale())
						return true;
				
			}
		}
		return false;
	}


	/**
	 * If the filter list has no prescale filters, it will return false
	 * @return
	 */
	protected boolean filterListHasPrescaleFilters(){
		for(int i=0;i<filterList.getPosition();i++){
			MileNixImageFilter filter = filterList.getFilters().get(i);
			if(filter != null) {
					if (filter.isPrescale())
						return true;
				
			}
		}
		return false;
	}

    
	public BufferedImage applyPrescaleFilters(BufferedImage bi){
		return applyPrescaleFilters(bi, null);
	}

 
	public BufferedImage applyPostscaleFilters(BufferedImage bi){
		return applyPostscaleFilters(bi, null);
	}
 
	public BufferedImage applyPrescaleFilters(BufferedImage bi, MileNixImageFilter skipFilter){
		// The cache is set to the input first so it holds a usable image even when no prescale
		// filter is active; otherwise it is replaced by a copy of the filtered output.
		prescaleCache = bi;
		if (!filterListHasPrescaleFilters()) return bi;
			BufferedImage biOutClone = cloneBufferedImage(bi);  
			// Filters are matched by name, so every filter sharing skipFilter's name is left out,
			// not just that instance; a null skipFilter keeps all.
			biOutClone = pipeline.processPrescaleFilters(biOutClone, f-> 
						skipFilter==null || !f.getName().equals(skipFilter.getName()));
			prescaleCache = cloneBufferedImage(biOutClone);
			return biOutClone;
	}
	
	public BufferedImage applyPostscaleFilters(BufferedImage bi, MileNixImageFilter skipFilter){
		postscaleCache = bi;
		if (!filterListHasPostscaleFilters()) return bi;
			BufferedImage biOutClone = cloneBufferedImage(bi);  
			// Unlike the prescale stage, this cache keeps a copy of the input, the image before
			// postscale filters, so postscale changes can be re-run from it.
			postscaleCache = cloneBufferedImage(biOutClone);
			biOutClone = pipeline.processPostscaleFilters(biOutClone, f->
						skipFilter==null || !f.getName().equals(skipFilter.getName()));
			return biOutClone;
	}
	
  // ****************** Utilities *********************************
    public Dimension getPrescaleFilteredSize(Dimension dim){
    	return pipeline.getPrescaleFilteredSize(dim);
    }
    
    public Dimension getPostscaleFilteredSize(Dimension dim){
    	return pipeline.getPostscaleFilteredSize(dim);
    }
    	
    
    private static int count=0;
    public BufferedImage cloneBufferedImage(BufferedImage img){
    	count++;
		return GraphicsUtilities.duplicate(img);
    }



	public FilterList getFilterList() {
		return filterList;
	}



	public void setFilterList(FilterList filterList) {
		this.filterList = filterList;
		// A new pipeline is built on every call, tying it to the list just set.
		this.pipeline = new FilterPipeline(filterList);
	}

    
}
