package unnamed;

import java.util.Vector;

/**
 * Score processing utility class.
 */

public final class ScoreUtil {

	/**
	 * Parse a single line containing serialized score data.
	 */
	public static ScoreRecord parseLine(final String strLine) {
		
		// Expects tileCount;score;name. Fewer fields throw ArrayIndexOutOfBoundsException, and a
		// non-numeric tile count or score throws NumberFormatException.
		String[] data = strLine.split(";");
		return parseEntry(data, 0);
		
	}

	/**
	 * Parse data from content data array. 
	 */
	public static ScoreRecord parseEntry(final String[] data, final int index) {
		
		ScoreRecord record = new ScoreRecord();
		
		record.tileCount = Integer.parseInt(data[index]);
		record.score = Integer.parseInt(data[index + 1]);
		// The name cannot contain ';', because the line was split on it.
		record.name = data[index + 2];

		return record;
	}

	/**
	 * Simple insertion sort for the objects.
	 */
	public static void sortEntries(final Vector aItems, final int aType) {

		// Sorts in descending order; items with equal keys keep their order, and an unknown aType
		// leaves the list unchanged.
		ScoreRecord tempObj1, tempObj2;

		final int aSize = aItems.size();

	    int index, index2, insertIndex;
	    
	    for (index = 1; index < aSize; ++index) {
	    	insertIndex = -1;
    		tempObj1 = (ScoreRecord) aItems.elementAt(index);
		    
	    	for (index2 = index - 1; index2 >= 0; --index2) {
	    		tempObj2 = (ScoreRecord) aItems.elementAt(index2);
	        
		    	switch (aType) {
		    
		    	case 1:  // by tile count
		    		if (tempObj2.tileCount < tempObj1.tileCount) {
		    			// Ends as the lowest earlier position with a smaller key, which is where
		    			// the item is inserted.
		    			insertIndex = index2;
		    		}
		    		break;
		    
		    	case 2:  // by score
		    		if (tempObj2.score < tempObj1.score) {
		    			insertIndex = index2;
		    		}
		    		break;
		    
		        default:
		            break;
		    	}
	    	}

	    	if (insertIndex >= 0) {
	    		aItems.insertElementAt(tempObj1, insertIndex);
	    		// The insert moved the original item to index + 1.
	    		aItems.removeElementAt(index + 1);  
	    	}
	    }	    

	  }
	 	  
	
}
