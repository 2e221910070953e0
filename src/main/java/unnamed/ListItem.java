package unnamed;

import android.graphics.Bitmap;

/**
 * Defines a simple list item.
 */

public final class ListItem implements Comparable {

	/** Reference to an icon. */
	Bitmap icon = null;
	/** List item text. */
	String label = "";		         
	/** Type of this item. */  
	int type;	             
	
	/**
	 * Default constructor.
	 */
	public ListItem() {}

	/**
	 * Create a new list item using supplied field values.
	 */
	public static ListItem create(String aLabel, Bitmap icon, int type) {
		
		// Fields are assigned directly without checks, so a null label or icon is kept as given.
		ListItem objNew = new ListItem();

		objNew.icon = icon;
		objNew.label = aLabel;
		objNew.type = type;
		
		return objNew;
		
	}

	/**
	 * All items compare as equal.
	 */
	@Override
	public final int compareTo(Object aObj) {
		
		// Every pair compares equal, and Collections.sort is stable, so sorting leaves items in
		// the order they were added.
		return 0;
	}

}
