package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

/**
 * Text ticker output.
 */

public final class TextTicker {

	/** Text to scroll. */
	private static String text;
    /** Array of precomputed y-offsets. */
	private static int[] yOffsets = new int[90];
	/** Array containing x-offsets for each column. */
	private static int[] columnX;
	
	/** Sub-index of text sprites in the current text. */
	private static int textIndex = 0;
	/** Index of the first y-offset. */
	private static int yIndex = 0;
	/** Scrolling speed in pixels. */
	private static int speed;
	/** Amount of elements in the x-offsets array. */
	private static int columnCount;
	/** Width of the level area. */
	private static int width;
	/** Paint used for the sprites. */
	private static Paint paint;
	/** Helper buffer for string to char array conversions. */
	private static char[] charBuffer = new char[1];
	
	
	/**
	 * Perform a 'tick' for the ticker state, updating:
	 * - Sprite image of the next tile.
	 * - x, y -offsets of the sprites.
	 * 
	 */
	public static void tick() {
		// Update sprite text index
		yIndex = (++yIndex < yOffsets.length) ? yIndex : 0;

		// Update sprite x-offsets
		for (int i = columnCount - 1; i >= 0; --i) {
			// Every column moves left by speed pixels each tick.
			columnX[i] -= speed; 
		}

		// Scroll over for x-offsets of the text elements
		if (columnX[0] <= -20) {
			// Reset the index (first item)
			columnX[0] += (width + 20);
			// Moves the wrapped column to the end so columnX[0] stays leftmost. With width 480,
			// -20 becomes 480, 20 pixels past the last column at 460.
			int c = columnX[0];
			// Overlapping arraycopy within one array behaves as if copied through a temporary
			// array.
			System.arraycopy(columnX, 1, columnX, 0, columnX.length - 1);
			columnX[columnX.length - 1] = c;

			// Skip to next sprite image
			textIndex = (++textIndex < text.length()) ? textIndex : 0;
		}				
	}

	
	/** 
     * Initialize the text ticker.
     */
	public static void init(final int w, final int h, final Paint p) {		
		width = w;

		// Pre-compute sine for the y-offsets of the sprites
		int index = 0;
		speed = 4;
		paint = p;

		for (int i = 0; i < 360; i += 4) {
			// 90 entries at 4-degree steps, giving y values from 345 to 455.
			yOffsets[index++] = (int) (55 * Math.sin(Math.toRadians(i))) + 400;
		}

		// Initialize column offsets for moving blocks
		columnX = new int[columnCount = (width/20) + 1];
		// Columns start 20 pixels apart from x 0; width 480 gives 25 columns, the last at 480.
		for (int i = 0, x = 0; 
			 i < columnX.length; 
			 ++i, x += 20) {
			columnX[i] = x;
		}
	}


	/**
	 * Draw the ticker.
	 */
	public static void draw(final Canvas c) {		
		// Keeps a 5 by 7 pixel margin, with the bottom fixed at 473.
		c.clipRect(5, 7, width - 5, 473, Region.Op.REPLACE);
		int t = yIndex, g = textIndex;

		for (int i = 0; i < columnCount; ++i, ++t, ++g) {
			// Neighbouring columns use consecutive offsets, which gives the sine shape; both
			// indices wrap.
			t = (t < yOffsets.length) ? t : 0;
			g = (g < text.length()) ? g : 0;

			int x = columnX[i];
			int y = yOffsets[t];
			charBuffer[0] = text.charAt(g);			
			c.drawText(charBuffer, 0, 1, x, y, paint);
		}
	} 

	
	/**
	 * Set the ticker text.
	 */
	public static void setText(final String value) {
		// The text must be non-empty before draw() or tick(), which index into it.
		text = value;
		reset();
	}
	
	
	/**
	 * Reset the ticker.
	 */
	public static void reset() {
		// Column positions are left unchanged.
		yIndex = 0;
		textIndex = 0;
	}
	
}
