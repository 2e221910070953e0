package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import java.util.Random;

/**
 * Rain effect.
 */

public final class RainEffect {

	/** Array containing the image index of each rain drop. */
	private static final int[] rowImage = new int[25];
	/** Array containing wave phase of each drop. */
	private static final int[] rowPhase = new int[25];
	/** Array containing the x-coordinates for each drop. */
	private static final int[] rowX = new int[25];
	/** Array containing the y-coordinates for each drop. */
	private static final int[] rowY = new int[25];
	/** Internal random number generator. */
	private static final Random random = new Random(System.currentTimeMillis());
	/** Animation x-offsets. */
	private static final int[] wobble = new int[] {
		0, -1, -2, -2, -3, -3, -3, -2, -2, -1, 0, 1, 2, 2, 3, 3, 3, 2, 2, 1
	};

	/** Area of the game grid. */
	private static int width;
	/** Area of the game grid. */
	private static int height;
	
	/** Array of target obstacles to avoid. */
	private static  Rect[] obstacles;
	/** Array of raindrop images. */
	private static Bitmap[] dropImages;

	/** Reference to the shared paint object. */
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Update the rain effect.
	 */
	public static void update() {
		// Find the uppermost obstacle
		int hitY = height;
		
		// hitY becomes the smallest obstacle top, or height if there are no obstacles; only drops
		// at or below it are tested against each obstacle.
		for (int row = obstacles.length - 1; row >= 0; --row) {
			hitY = Math.min(hitY, obstacles[row].top);
		}

		drops:
		for (int row = 24; row >= 0; --row) {
			if (rowY[row] >= hitY) {
				// Drift the drop sideways while it is inside an obstacle
				for (int col = obstacles.length - 1; col >= 0; --col) {
					if (contains(obstacles[col].left, 
								 obstacles[col].top, 
								 obstacles[col].right, 
								 obstacles[col].bottom, 
								 rowX[row], 
								 rowY[row])) {
						// Inside an obstacle the phase stays fixed, except that a zero offset is
						// stepped past so the drop keeps drifting sideways instead of stalling.
						if ((wobble[rowPhase[row]] == 0) && (++rowPhase[row] >= wobble.length)) {
							rowPhase[row] = 0;
						}

						rowX[row] -= wobble[rowPhase[row]];

						// Skips the phase advance and vertical move, so the drop stays at this y
						// until it drifts out of the obstacle.
						continue drops;
					}
				}
			}

			if (++rowPhase[row] >= wobble.length) {
				rowPhase[row] = 0;
			} 

			rowY[row] -= 2;

			// Wrapping keeps the overshoot: with height 400, y -1 becomes 399.
			if (rowY[row] < 0) {
				rowY[row] += height;
				rowX[row] = random.nextInt(width);
				// Image index is 0 to 3, so dropImages needs at least four entries.
				rowImage[row] = random.nextInt(4);
			}
		}
	}


	/**
	 * Initialize the rain effect.
	 */
	public static void init(final int w, final int h, final Rect[] target, final Bitmap[] images) {

		// w and h must be positive, because Random.nextInt throws otherwise; call this before
		// update() or draw().
		width = w;
		height = h;
		obstacles = target;
		dropImages = images;

		for (int i = 24; i >= 0; --i) {
			rowY[i] = random.nextInt(height);
			rowX[i] = random.nextInt(width);
			// The starting phase is 0 to 18; index 19 is reached only by advancing.
			rowPhase[i] = random.nextInt(wobble.length - 1);
			rowImage[i] = random.nextInt(4);
		}

		paint.setARGB(100, 0, 0, 0);
		
	}

	/**
	 * Draw the rain effect.
	 */
	public static void draw(final Canvas canvas) {
		
		// REPLACE discards any earlier clip and keeps a 5 by 7 pixel margin.
		canvas.clipRect(5, 7, width - 5, height - 7, Region.Op.REPLACE);

		for (int i = 24; i >= 0; --i) {
			// rowX holds the base position; the wobble offset is added only when drawing.
			canvas.drawBitmap(dropImages[rowImage[i]], rowX[i] + wobble[rowPhase[i]], rowY[i], paint); 
		}
		
		
	}

	/**
	 * Set location of the obstacles to avoid.
	 */
	public static void setObstacles(final Rect[] target) {
		
		// The array is kept by reference, so later changes to its Rects affect update().
		obstacles = target;
		
	}

	/** 
	 * Simple utility method to test if a point is inside the given
	 * boundaries.
	 */
	public static boolean contains(final int x1, final int y1, 
			final int x2, final int y2, 
			final int x, final int y) {
		
		// All four edges count as inside.
		return ((x >= x1) && (x <= x2) && (y >= y1) && (y <= y2));
	
	}
	
}
