package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Text wrapping utility.
 */

public final class TextWrapper {

	/** Text buffer. */
	private static char[] buffer = new char[38];
	
	/**
	 * Print wrapped text. 
	 * 
	 * @return index to continue printing from, or -1 if the whole text was printed.
	 */
	public static int drawWrapped(final Canvas canvas, 
			final Paint paint, 
			final String text, 
			int firstIndex, 
			final int lastIndex, 
			int y, 
			final int maxWidth, 
			final int maxHeight, 
			final int step) {

		// The static buffer is shared, so calls must not overlap.
		int index = 0;  // pointer to the text buffer
		int lastSpacePos = 0;  // position of the last space in text
		
		final int length = text.length();
		// With y 100 and step 20, lines are drawn at y 120 to 220, six in all.
		final int textAreaHeight = y + 140;
		y += step;
	
		for (; firstIndex < length; ++firstIndex) {
			char ch = text.charAt(firstIndex);
			if ((index == 0) && (ch == ' ')) {continue;}  // skip whitespace at the beginning of new line
			
			buffer[index] = ch;
			// Measures the characters before index, not including ch.
			int tw = (int)(paint.measureText(buffer, 0, index));

			// A '#' forces a line break, and so does the last character of the text.
			if ((tw < maxWidth) && (ch != '#') && (firstIndex < length - 1)) {
				if (ch == ' ') {
					lastSpacePos = index;
				}

				// The 38-character buffer ends a line even when the width would allow more.
				if (index < buffer.length - 1) {
					++index;
					continue;
				}
			}

			// Current line is full
			if (ch == '#') {
				lastSpacePos = index;
			} else if ((tw < maxWidth) && (index != buffer.length - 1)) {
				lastSpacePos = index + 1;
			} else if (lastSpacePos == 0) {
				// A word with no space in the line is split after the characters that fit.
				lastSpacePos = index - 1;
				--firstIndex;
			}

			canvas.drawText(buffer, 0, lastSpacePos, 20, y, paint);
			
			// Adjust text index to end of previous word
			if (index > lastSpacePos) {
				// Steps back so the next line starts just after the character at lastSpacePos.
				firstIndex -= index - lastSpacePos;
			}
			
			index = 0;
			lastSpacePos = 0;

			y += step;

			if (y >= textAreaHeight) {
				++firstIndex;  // the loop's own step, which break skips
				break;  // no more space on available on display
				}
		}

		// The returned index is meant to be passed back as firstIndex.
		return (firstIndex >= length) ? -1 : firstIndex;
	
	}
	
}
