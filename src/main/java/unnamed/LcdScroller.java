package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reproduction of an LCD scroller.
 */
public final class LcdScroller {
	
	/** Bitmap pixels for the local buffer. */
	private static boolean[] pixels = new boolean[520];// [65*8];
	
	/** Current offset of the text we are scrolling. */
	private static int textPos = 0;
	
    /** Index of the next y-axis value. */
    private static int waveIndex = 0;

    /** Current bit column of the active character. */
    private static int bitColumn = 0;

    /** If the text is scrolled in a wave pattern (or straight) . */
    private static boolean waving = false;

    /** Pre-calculated y-axis values. */
    private static int[] waveY;

    /** Active text to scroll on the screen. */
    private static String text;
    /** Font bitmaps. */
    private static byte[] fontData;

    /** Alphabet of the active font data. */
    private static String alphabet;

    /** Bitmap drawn for each lit dot. */
	private static Bitmap dotBitmap;
	
	
	/**
	 * Reset the scroller.
	 */
	public static void reset() {
        // pixels holds 8 rows of 65 columns, row by row.
        textPos = 0;
        bitColumn = 0; 
		for (int i = pixels.length - 1; i >= 0; --i) {
			pixels[i] = false;
		}        
        
        waving = false;
    }


	/**
	 * Initialize the wave.
	 * 
	 * @param offset
	 * @param amplitude
	 */
	private static void initWave(final int offset, final int amplitude) {
		int index = 0;

		// 45 entries, one per 8 degrees.
		waveY = new int[360 / 8];

		for (int i = 0; i < 360; i += 8) {
			// With offset 10 and amplitude 12 from load(), values range from -2 to 22.
			waveY[index] = (int)(offset + (amplitude * Math.sin(Math.toRadians(i))));
			++index;
		}
	}
	

	/**
	 * Draw the scrolling text.
	 * 
	 * @param x not used
	 * @param y not used
	 * @param c Canvas to use for the drawing
	 */
	public static void draw(final int x, final int y, final Canvas c) {

		int px = 0;

		// Base y of the drawn rows.
		int curY = 194;
		int curX = 0;
		int offset = waveIndex;
		
		if (waving) {
			curY += waveY[offset];
		} 
		
		// Starts at row 2 and stops before row 7, so only rows 2 to 6 of the 8 are drawn.
		for (int i = 65*2; i < pixels.length - 65; ++i) {
			if (pixels[i]) {
				c.drawBitmap(dotBitmap, curX, curY, null);
			}
			
			// Dots are 5 pixels apart, so a row spans 325 pixels.
			curX += 5;		

			if (++px < 65) {			
				continue;
			}
	
			// In wave mode each row takes the wave value 4 steps further along than the row above
			// it.
			offset+=4;
			if (offset >= waveY.length) {offset -= waveY.length;}
			curY = (waving) ? waveY[offset] + 194 : curY + 5;
			curX = 0;
			px = 0;
		}

	}


	/**
	 * Load font assets and initialize components needed for drawing. This must
	 * be called at least once before any other methods are used.
	 * 
	 * @param cntx App context (for resources)
	 * @param fontResId Raw resource id of the binary font data.
	 * @param scrollText Text to scroll.
	 * @param lcdDot Bitmap drawn for each lit dot.
	 * @param textColor not used.
	 * @param alphabet Font alphabet (used to define the glyphs). 
	 */
	public static void load(final Context cntx, final int fontResId, 
			String scrollText, 
			final Bitmap lcdDot, 
			final int textColor, 
			final String alphabet) {
		
		InputStream stream = null;

		dotBitmap = lcdDot;		
		text = scrollText;
		LcdScroller.alphabet = alphabet;

		stream = cntx.getResources().openRawResource(fontResId);

		byte[] chunk = new byte[128];

		ByteArrayOutputStream baos = null;

		if (stream != null) {
			try {
				baos = new ByteArrayOutputStream();
				// Skip the first 2 bytes
				stream.skip(2);
				// The 2 skipped bytes are not part of fontData; glyph n occupies bytes 8n to 8n +
				// 7.
				for (int i = 0; (i = stream.read(chunk, 0, chunk.length)) > 0; 
				) {
					baos.write(chunk, 0, i);
				}
	
				baos.flush();

				// If reading throws, fontData keeps its previous value, which is null on the first
				// load.
				fontData = baos.toByteArray();
			} catch (Exception e) {
				Log.e("SM_LcdScroller", "Font load error!", e);
			} finally {
				try {
					baos.close();
				} catch (Exception ex) {
				}
				
				try {
					stream.close();
				} catch (Exception ex) {
				}					
			}
		}	

		initWave(10, 12);
		
		// Clears the pixel buffer and text position for the new text.
		reset();
		
	}


	/**
	 * Move to next position in the text and update the pixel buffer.
	 */
	public static void step() {

		// Advance the text
		System.arraycopy(pixels, 1, pixels, 0, pixels.length - 1);

		// Add bits from the next char
		char c = text.charAt(textPos);
		
		// '#' toggles wave mode and is not drawn; it must be followed by another character.
		if (c == '#') {
			waving = !waving;
			c = text.charAt(++textPos);
		}
			
		// An unknown character gives -1 << 3 = -8, which fails the check, so the new column keeps
		// the shifted-in values.
		final int offset = alphabet.indexOf(c) << 3;

		if (offset >= 0) {
			// Row 7 maps to the last pixel, each earlier row 65 slots back; bit 7 - bitColumn
			// reads the glyph from the leftmost bit.
			for (int i = 7, index = pixels.length - 1; i >= 0; --i, index -= 65) {
				pixels[index] = (fontData[offset + i] & (1 << 7 - bitColumn)) > 0;
			}
		}

		// Each character takes 8 steps; the text wraps to the start.
		if (++bitColumn >= 8) {
			bitColumn = 0;
	
			if (++textPos >= text.length()) {textPos = 0;}
		}
		
		if (++waveIndex >= waveY.length) {waveIndex = 0;}
		
	}
	
}
