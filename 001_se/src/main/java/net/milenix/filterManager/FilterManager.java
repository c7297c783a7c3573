package net.milenix.filterManager;

import java.awt.Cursor;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.dradedex.util.BeanBinder;

public class FilterManager extends FilterRenderer implements FilterManagerInterface{
	
	FilterManagerFriend friend;

	FilterManagerUI filterManagerUI;

	MileNixImageFilter newFilter;
	boolean alreadyUsed = false; // set when the added filter is already in the list

	
	/**
	 * With a null friend no UI is built. Only rendering without scaling works then, since scaling,
	 * cursor and UI calls go through friend or filterManagerUI.
	 */
	public FilterManager(FilterManagerFriend friend) {
		this.friend = friend;
		if(friend != null) {
			filterManagerUI = new FilterManagerUI(this);
		}
		
	}

	
	/**
	 * Sets the image to process. Initializes, if necessary, the 
	 * contained FilterList for managing filters and undo/redo.
	 * 
	 * Applies the predone filters to the image and returns 
	 * the result. 
	 * 
	 * @param bi
	 * @param filterList
	 */
	public BufferedImage setImage(BufferedImage bi, FilterList filterList) {
		// A new list is stamped with the current VERSION_NUMBER. A list passed in keeps its own
		// version.
		if (filterList==null){
			
			setFilterList(new FilterList());
			getFilterList().setVersionNumber(FilterList.VERSION_NUMBER);
			
		}else {
			setFilterList(filterList);
		}
		this.bi = bi;
		
		// Rendering with scaling fills prescaleCache and postscaleCache, which undo, redo and
		// preview rely on.
		biOut = renderImage(this.bi, true);
		return biOut;
	}
	
	
	public BufferedImage getImage() {
		return bi;
	}
	
	
	
	public MileNixImageFilter addFilter(MileNixImageFilter filter) {
		// Filters that are neither prescale nor postscale are returned as passed, without init or
		// UI.
		if (filter.isPrescale() ||(filter.isPostscale())){
			
			// already used in list?
			MileNixImageFilter existing = getFilterList().findExisting(filter);
			alreadyUsed = existing!=null;
			// Reusing the existing instance keeps applyFilter from appending a second filter of
			// the same class.
			newFilter = existing!=null ? existing: filter;
			
            if (!alreadyUsed){
			newFilter.init();
            } else {
                // bind the properties of the existing filter once again into the control in the ui
                JComponent controls = newFilter.getControls();
                if (controls!=null){
                    BeanBinder.getProperties(newFilter, controls);
                }
            }
			
			newFilter.setFilterManager(this);
			
			final BufferedImage filterInputImage;
			// An existing filter is skipped by name, so the preview input excludes its current
			// effect.
			if (newFilter.isPrescale() && filterListHasPostscaleFilters())
			{
				// apply prefilters
				 if (alreadyUsed){
					 filterInputImage = renderImage(cloneBufferedImage(bi), false, newFilter);
				 }else{
					 filterInputImage = renderImage(cloneBufferedImage(bi), false);
				 } 
			 
			}
			else 
			{
			 // if it's already used, render the list without it
			 if (alreadyUsed){
				 filterInputImage = renderImage(cloneBufferedImage(bi),false,newFilter);
			 }else{				 
				 // Shares the current output image rather than a copy.
				 filterInputImage = biOut;
			 }
			 
			}
				filterManagerUI.loadFilterInfoPanel(newFilter);
				newFilter.setPreviewImage(filterInputImage);
				return newFilter;
		}
		return filter;
	}

	
	@Override
	public void setGUIImage(BufferedImage bi) {
		friend.setImage(bi);
	}
	
	@Override
	public BufferedImage renderImage(BufferedImage bi) {
		return renderImage(bi, false);
	};
	
	/**
	 * Applies the filter list to the given image. Image must be in  
	 * unchanged, original state. Copy is not produced automatically.
	 * @param bi The image to apply filters
	 * @param scaleImage Should the image be scaled for screen display
	 * @return
	 */
	public BufferedImage renderImage(BufferedImage bi,boolean scaleImage){
		// Order is prescale, then scaling, then postscale. The caches are updated as a side
		// effect.
		BufferedImage biOutClone = applyPrescaleFilters(bi);
		if (scaleImage)
		{
			biOutClone = scaleImage(biOutClone);
		}
		biOutClone = applyPostscaleFilters(biOutClone);
		return biOutClone;
	}
    
    /**
     * Applies the filter list to the given image. Image must be in  
     * unchanged, original state. Copy is not produced automatically.
     * @param bi The image to apply filters
     * @param scaleImage Should the image be scaled for screen display
     * @param skipFilter Should this filter be skipped
     * @return
     */
    public BufferedImage renderImage(BufferedImage bi,boolean scaleImage, MileNixImageFilter skipFilter){
        BufferedImage biOutClone = applyPrescaleFilters(bi, skipFilter);
        if (scaleImage)
        {
            biOutClone = scaleImage(biOutClone);
        }
        biOutClone = applyPostscaleFilters(biOutClone, skipFilter);
        return biOutClone;
    }	
	
	/**
	 * Used to process a filter under modifications.
	 * @param bi the original unchanged image
	 * @return
	 */
	public BufferedImage renderImageWithoutPrescale(BufferedImage bi){
		BufferedImage biOutClone = cloneBufferedImage(bi);
		biOutClone = applyPostscaleFilters(biOutClone);
		return biOutClone;
	}
	
	

	
	/**
	 * Scales the given image through the friend and stores a copy
	 * of the scaled image as the postscale cache.
	 * @param bi
	 * @return
	 */
	protected  BufferedImage scaleImage(BufferedImage bi){
		BufferedImage out = friend.scaleImage(bi);
		postscaleCache = cloneBufferedImage(out);
		return out;
	}		
	
	
	/**
	 * Determines if an undo can be done.
	 * @return
	 */
	public boolean isUndoPossible(){
		return getFilterList() != null && getFilterList().getPosition()>0;
	}
	
	
	/**
	 * Undoes once, if the position allows it.
	 */
	public  BufferedImage undo()
	{
		// Position is decremented first, so the filter at the new position is the one being
		// undone. Position 3 undoes index 2.
		if (getFilterList().getPosition()>0){
			getFilterList().setPosition(getFilterList().getPosition() -1);
			MileNixImageFilter undoneFilter = getFilterList().getFilters().get(getFilterList().getPosition());
			// A filter that is neither prescale nor postscale leaves biOut unchanged.
			if (undoneFilter.isPrescale())
			{
				// A prescale effect cannot be peeled off, so the whole chain is rerun from the
				// original image.
				biOut = applyPrescaleFilters(bi);
				biOut = scaleImage(biOut);
				biOut = applyPostscaleFilters(biOut);
			}else if (undoneFilter.isPostscale() && !undoneFilter.isPrescale())
			{
				biOut = applyPostscaleFilters(postscaleCache);
			}
		}
		return biOut;
	}

	

	/**
	 * Determines if a redo can be done.
	 * @return
	 */
	public boolean isRedoPossible(){
		return getFilterList() != null && getFilterList().getFilters().size()>getFilterList().getPosition();
	}
	
	
	/**
	 * Redoes once, if there are undone filters.
	 */
	public  BufferedImage redo(){
		if (getFilterList().getFilters().size()>getFilterList().getPosition()){
			getFilterList().setPosition(getFilterList().getPosition() +1);
			// After the increment, position-1 is the redone filter. Position 2 becomes 3, which
			// redoes index 2.
			MileNixImageFilter redoneFilter = getFilterList().getFilters().get(getFilterList().getPosition()-1);
			if (redoneFilter.isPrescale())
			{
				// Only the redone filter is applied, on top of prescaleCache. This assumes the
				// cache holds the output of the filters before it.
				biOut = redoneFilter.renderImage(cloneBufferedImage(prescaleCache));
				prescaleCache = cloneBufferedImage(biOut);
				biOut = scaleImage(biOut);
				biOut = applyPostscaleFilters(biOut);
			}else if (redoneFilter.isPostscale() && !redoneFilter.isPrescale())
			{
				biOut = applyPostscaleFilters(cloneBufferedImage(postscaleCache));
			}
		}
		return biOut;
	}

	
	/**
	 * Called from the ui.
	 * @return
	 */
	protected BufferedImage renderPreview(){
		BufferedImage previewImage = cloneBufferedImage(bi);
		if (newFilter.isPrescale())
		{
			previewImage = newFilter.renderImage(cloneBufferedImage(prescaleCache));
			previewImage = friend.scaleImage(previewImage);
			previewImage = applyPostscaleFilters(previewImage);
		}else if (newFilter.isPostscale() && !newFilter.isPrescale())
		{
			previewImage = newFilter.renderImage(cloneBufferedImage(biOut));
		}else {
			previewImage = biOut;
		}
		return previewImage;
	}
	
	
	public JPanel getFilterControls(){
		return newFilter.getControls();
	}
	public JPanel getFilterManagerControls(){
		return filterManagerUI;
	}
	
	/**
	 * Set the cursor
	 */
	@Override
	public void setCursor(Cursor cursor){
		friend.getImageComponent().setCursor(cursor);
	}
	
	/**
	 * Get the cursor
	 */
	@Override
	public Cursor getCursor(){
		return friend.getImageComponent().getCursor();
	}
		
	/**
	 * Called from the ui.
	 */
	protected void applyFilter(){
    	// Dropping the undone filters first makes a new filter replace the redo history, so
    	// position again equals the list size.
    	getFilterList().dropUndone();
    	if (!alreadyUsed){
    		getFilterList().getFilters().add(newFilter);
    		getFilterList().setPosition(getFilterList().getPosition() +1);
    	}
		// A filter marked both prescale and postscale takes the postscale branch here, while undo
		// and redo treat it as prescale.
		if (newFilter.isPrescale() && !newFilter.isPostscale())
		{
			if (alreadyUsed){
				// The existing filter was changed in place, so the prescale chain is rerun from
				// the original.
				biOut = applyPrescaleFilters(bi);
			}else{
				biOut = newFilter.renderImage(cloneBufferedImage(prescaleCache));
			}
			prescaleCache = cloneBufferedImage(biOut);
			biOut = scaleImage(biOut);
			biOut = applyPostscaleFilters(biOut);
		}else if (newFilter.isPostscale())
		{
			if (alreadyUsed){
				biOut = renderImageWithoutPrescale(cloneBufferedImage(postscaleCache));
			}else{
			biOut = newFilter.renderImage(cloneBufferedImage(biOut));
			}
		}
		// true reports the filter as applied. cancel() passes false with the unchanged biOut.
		friend.filterMenuClosed(biOut, true);
	}
	
	
	public void cancel() {
		friend.filterMenuClosed(biOut, false);
	}


	public MileNixImageFilter getNewFilter() {
		return newFilter;
	}



	
}
