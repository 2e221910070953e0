/*
 * Builds a typeface from a font file in the app's assets, under the fonts folder.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads a typeface.
 */

public final class FontLoader {
	
	public static Typeface loadTypeface(final Context aContext, final String aName) {
		
		return Typeface.createFromAsset(aContext.getAssets(), "fonts/" + aName);
		
	}
	
	
}
