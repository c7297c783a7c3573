package net.milenix.filterManager;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterList implements Serializable {

	private static final long serialVersionUID = 779419071601057783L;
	
	public static final int VERSION_NUMBER = 1;
	
	int position = 0;
	List<MileNixImageFilter> filters;
	int versionNumber = 0;
	

	public FilterList() {
		filters = new ArrayList<>();
	}
	
	
	/**
	 * Gets the position describing the undo state in the filtering list,
	 * limited to the number of filters in the list.
	 * @return
	 */
	public int getPosition() {
		// Position can exceed the list size, for example after setFilters with a shorter list.
		// Position 5 with 3 filters reports 3.
		return position <= filters.size() ? position : filters.size();
	}

	public void setPosition(int position) {
		this.position = position;
	}


	
	/**
	 * Finds if the filter you are trying to add is already added or not.
	 * If a filter of the same class is found before the current position
	 * of the filtering list the reference to the existing filter is returned.
	 * May return null!
	 * @param filter
	 */
	public MileNixImageFilter findExisting(MileNixImageFilter filter){
		// Searches only the active filters before the position, not undone ones. Classes must
		// match exactly, so a subclass does not match.
		for (int i=0;i<getPosition();i++){
			if (filters.get(i).getClass().equals(filter.getClass()))
				return filters.get(i);
		}
		return null;
	}


	public List<MileNixImageFilter> getFilters() {
		return filters;
	}


	public void setFilters(List<MileNixImageFilter> filters) {
		this.filters = filters;
	}

	
	public void disposeAll(){
		for (MileNixImageFilter f: filters)
			f.dispose();
		
	}
	
	/**
	 * Removes the undone filters from the filter list
	 */
	public void dropUndone() {
		// Uses the raw position, not getPosition(). With position 2 and 5 filters, indexes 4, 3
		// and 2 are removed. Nothing is removed when position is at or past the size.
		for(int i = filters.size()-1; i >= position; i--) {
			filters.remove(i);
		}
		
	}
	public int getVersionNumber() {
		return versionNumber;
	}
	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}	
	
	public static FilterList clone(FilterList fl) {
		if(fl == null) {
			return null;
		}
		XMLDecoder d;
		ByteArrayOutputStream  bos = new ByteArrayOutputStream();
		try(
			XMLEncoder e = new XMLEncoder(new BufferedOutputStream(bos));) {
			// The encoder must be closed before the bytes are read, because the XML is only
			// complete on close. Only bean properties are copied.
			e.writeObject(fl);
		}
		d = new XMLDecoder(new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray())));
		fl = (FilterList) d.readObject();
		d.close();
		
		return fl;
	}
	
}
