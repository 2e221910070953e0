package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import java.util.Random;

/**
 * Bounce game.
 */

public final class BounceGame {
	
	/** Internal random number generator. */
	private static final Random random = new Random(System.currentTimeMillis());

	/**
	 * State of the area where the box is moving towards target location.
	 */
	private static final int STATE_INTRO = 1;

	/**
	 * State of the area where the box bounces around inside the play area.
	 */
	private static final int STATE_PLAY = 2;

	/**
	 * State of the area where the box is moved by the input speed.
	 */
	private static final int STATE_PAUSE = 3;

	/**
	 * State of the area that follows the pause state, where the box is
	 * pushed towards the edges.
	 */
	private static final int STATE_OUTRO = 4;	

	/**
	 * Amount of time (game loop cycles) to wait before the box starts moving
	 * towards the given target ({@link #targetX}, {@link #targetY}).
	 */
	private static int introDuration = 250;

	/**
	 * Duration (in game loop cycles) of the play state.
	 */
	private static int playDuration = 200;

	/**
	 * Duration (in game loop cycles) of the pause state.
	 */
	private static int pauseDuration = 150;

	/**
	 * Animation time cycle for the outcome animation once the user "kicks" 
	 * the box.
	 */
	public static int bounceTicks = 50;	

	/** Actual width of the level area. */
	private static int width;

	/** Actual height of the level area. */
	private static int height;

	/** Position of the box on the x-axis (pixels). */
	private static int ballX;

	/** Position of the box on the y-axis (pixels). */
	private static int ballY;

	/**
	 * Displacement of the box on the x-axis per cycle in the outro state.
	 */
	private static int dx;

	/**
	 * Displacement of the box on the y-axis per cycle in the outro state.
	 */
	private static int dy;

	/** 
	 * Timer for the pause state of the game. 
	 */
	public static int pauseTimer = -1;

	/**
	 * Timer for the outro state of the game.
	 */
	public static int bounceTimer;

	/**
	 * Timer for the intro state of the game. 
	 */
	private static int introTimer = -1;

	/**
	 * Timer for the play state of the game.
	 */
	private static int playTimer = -1;
	
	/** Current state of the game. */
	private static int state;

	/** Left edge of the play area in pixels. */
	private static int areaX;

	/** Top edge of the play area in pixels. */
	private static int areaY;

	/** Width of the game play area in pixels. */
	private static int areaWidth;

	/** Height of the game play area in pixels. */
	private static int areaHeight;

	/** Axis indicator for testing x hit detection while performing the kick. */
	private static boolean hitX;

	/** Axis indicator for testing y hit detection while performing the kick. */
	private static boolean hitY;	

	/** Target position for the 'intro' phase of the game. */
	private static int targetX;

	/** Target position for the 'intro' phase of the game. */
	private static int targetY;
	
	/** Images for the edges and the wave strips. */
	private static Bitmap bottomEdge,
						  leftEdge,
						  rightEdge,
						  topEdge,
						  horizontalStrip,
						  verticalStrip;

	/** If true, the box moves left during the play state. */ 
	private static boolean movingLeft;

	/** If true, the box moves down during the play state. */
	private static boolean movingDown;

	/** If the input on the x-axis is currently inverted. */
	private static boolean flipX;

	/** If the input on the y-axis is currently inverted. */	
	private static boolean flipY;

	/** 
	 * Index into the wave offsets for the strip animation. */
	private static int waveIndex;

	/** Array of amplitude offsets for one wave (one full cycle). */
	private static int[] wave = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		1, 1, 2, 2, 3, 3, 2, 2, 1, 1
	};

	/**
	 * Array of displacement values for the box in the outro state.
	 */
	private static int[] kickOffsets = {-2, -3, 2, 3};

	/**
	 * Used for the strips in the outro.
	 */
	private static Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Used for the strips during the pause; its colour is set in init().
	 */
	private static Paint flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * mask is -1 for negative values and 0 otherwise: for -5, (-5 ^ -1) - (-1) = 4 + 1 = 5.
	 * Integer.MIN_VALUE stays negative.
	 */
	private static int abs(final int value) {
		final int mask = value >> 31;
		return (value ^ mask) - mask;
	}

	/**
	 * Initialize the game component.
	 */
	public static void init(final int w, final int h, final Bitmap left,
			final Bitmap right, final Bitmap top, final Bitmap bottom, final Bitmap horizontal, final Bitmap vertical) {

		// White at alpha 0x99 (153 of 255).
		flashPaint.setColor(0x99FFFFFF);

		width = w;
		height = h;

		movingLeft = false;
		movingDown = true;		
		hitX = hitY = true;

		// Argument order differs from field order.
		bottomEdge = bottom;	
		leftEdge = left;	
		rightEdge = right;	
		topEdge = top;	
		horizontalStrip = horizontal;	
		verticalStrip = vertical;			

		reset();
	}


	/**
	 * Reset the parameters of this game area.
	 */
	public static void reset() {		
		
		state = STATE_INTRO;
		introTimer = introDuration;

		// Same position as the outro lower clamps, x 30 and y 7.
		ballX = 30;
		ballY = 7;
		waveIndex = 0;

		flipX = false;
		flipY = false;
	}


	/**
	 * Set the dimensions of the actual game area.
	 */
	public static void setArea(final int ax, final int ay, final int w,	final int h, final int level) {
		
		areaX = ax;
		areaY = ay;
		areaWidth = w;
		areaHeight = h;	

		// areaWidth and areaHeight must be positive, because nextInt throws otherwise; the target
		// falls inside the area.
		targetX = areaX + random.nextInt(areaWidth);
		targetY = areaY + random.nextInt(areaHeight);	
		
		// Level 3 gives 230 cycles of play.
		playDuration = 200 + level*10;

	}


	/**
	 * Update the game state.
	 */
	public static void update(final float xSpeed, final float ySpeed) {

		switch (state) {

		case STATE_INTRO:
			// Waits introDuration cycles, then moves at most 2 pixels per axis per cycle, so the
			// box lands exactly on the target.
			if (--introTimer < 0) {
				if (ballX > targetX)
					ballX -= Math.min(ballX - targetX, 2);
				else if (targetX > ballX)
					ballX += Math.min(targetX - ballX, 2);

				if (ballY > targetY)
					ballY -= Math.min(ballY - targetY, 2);
				else if (targetY > ballY)
					ballY += Math.min(targetY - ballY, 2);

				if ((ballX == targetX) && (ballY == targetY)) {
					// Forward the game to play stage
					state = STATE_PLAY;	
					playTimer = playDuration;	
				}
			}	
			break;

		case STATE_PLAY:
			if (--playTimer < 0) {
				// Forward the game to pause stage
				state = STATE_PAUSE;
				pauseTimer = pauseDuration;
				flipX = false;
				flipY = false;
				break;
			}
			
			// Example with areaX 0 and areaWidth 200: the box turns left above x 170 and right
			// below x 2.
			if (ballX > areaX + areaWidth - 16 - 14)
				movingLeft = true;

			if (ballX < areaX + 16 - 14)
				movingLeft = false;

			if (ballY > areaY + areaHeight - 16 - 12)
				movingDown = false;

			if (ballY < areaY + 16 - 12)
				movingDown = true;

			// Bounds are checked before moving, so the box may pass a bound by up to 4 pixels
			// before turning.
			if (movingLeft)
				ballX -= 4;
			else
				ballX += 4;

			if (movingDown)
				ballY += 4;
			else
				ballY -= 4;

			break;

		case STATE_PAUSE:
			if (--pauseTimer < 0) {
				// Forward the game to outro stage
				state = STATE_OUTRO;
				bounceTimer = bounceTicks;
				dx = kickOffsets[random.nextInt(kickOffsets.length)];
				dy = kickOffsets[random.nextInt(kickOffsets.length)];

				// The outro ends only after both axes have touched a screen edge.
				hitX = hitY = false;

				// Grid cell in 33-pixel units: ballX 80 and areaX 10 give (80 + 14 - 10) / 33 = 2.
				cellX = ((ballX + 14 - areaX) / 33);
				cellY =((ballY + 12 - areaY) / 33);

				break;
			}

			// Check if the ball is colliding with the outside walls
			if (ballX > areaX + areaWidth - 16 - 14) {
				// Each wall hit toggles inversion on that axis and clamps the box back inside.
				flipX = !flipX;
				ballX = areaX + areaWidth - 16 - 14;
			}

			if (ballX < areaX + 16 - 14) {
				flipX = !flipX;
				ballX = areaX + 16 - 14;
			}

			if (ballY > areaY + areaHeight - 16 - 12) {
				flipY = !flipY;
				ballY = areaY + areaHeight - 16 - 12;
			}

			if (ballY < areaY + 16 - 12) {
				flipY = !flipY;
				ballY = areaY + 16 - 12;
			}

			// When inverted, a negative speed is truncated to int before abs, and a positive one
			// is negated: -2.7 becomes 2.
			float inX = flipX ? (xSpeed < 0 ? abs((int) xSpeed) : -xSpeed) : (xSpeed);
			float inY = flipY ? (ySpeed < 0 ? abs((int) ySpeed) : -ySpeed) : (ySpeed);

			ballX += inX * 2.0f;
			// Compound assignment truncates to int; positive ySpeed moves the box up.
			ballY -= inY * 2.0f;	  

			break;

		case STATE_OUTRO:
			// For bounceTicks cycles only the wave animates; the box moves once the timer reaches
			// 0.
			if (--bounceTimer > 0) {
				// Advance the fluctuator
				waveIndex = (++waveIndex >= wave.length) ? 0 : waveIndex;
				break;
			}

			ballX += dx;
			ballY += dy;

			// x is held between 30 and width - 55, and y between 7 and height - 35; width 480
			// allows x up to 425.
			if (ballX < 30) {
				ballX = 30;
				hitX = true;
			}

			if (ballY < 7) {
				ballY = 7;
				hitY = true;
			}

			if (ballX > width - 50 - 5) {
				ballX = width - 50 - 5;
				hitX = true;
			}

			if (ballY > height - 28 - 7) {
				ballY = height - 28 - 7;
				hitY = true;
			}

			// The hit flags are cleared only when the pause ends, so hits on different cycles
			// count together.
			if (hitX && hitY) {

				state = STATE_INTRO;
				introTimer = introDuration;

				targetX = areaX + random.nextInt(areaWidth);
				targetY = areaY + random.nextInt(areaHeight);

				waveIndex = 0;
			}

			break;

		default:
			break;		

		}


	}

	/**
	 * Draw the area.
	 */
	public static void draw(final Canvas c) {

		// REPLACE resets the per-tile clips left over from the previous draw.
		c.clipRect(0, 0, width, height, Region.Op.REPLACE);

		// Edge bars follow the box: left and right at ballY, top and bottom at ballX.
		c.drawBitmap(leftEdge, 5, ballY, null);
		c.drawBitmap(rightEdge, width - 25 - 5, ballY, null);
		c.drawBitmap(topEdge, ballX, 7, null);
		c.drawBitmap(bottomEdge, ballX, height - 25 - 7, null);


		// Strips show during the pause and during the wave part of the outro.
		if ((state == STATE_OUTRO && bounceTimer > 0) || state == STATE_PAUSE) {

			int y = ballY - 4 + 14;

			for (int i = 32; i < width - 32; i+= 16) {

				// Each 16-pixel tile is clipped, so the strip shifted by wave * 16 (48 pixels for
				// 3) shows only inside its tile.
				c.clipRect(i, y, i + 16, y + 8, Region.Op.REPLACE);
				c.drawBitmap(horizontalStrip, i - (wave[waveIndex] <<4), y, (state == STATE_PAUSE ? flashPaint : normalPaint)); 
			}

			int x = ballX - 4 + 14;

			for (int i = 32; i < height - 32; i += 16) {

				c.clipRect(x, i, x + 8, i + 16, Region.Op.REPLACE);
				c.drawBitmap(verticalStrip, x, i - (wave[waveIndex] <<4), (state == STATE_PAUSE ? flashPaint : normalPaint));
			}

		}


	}

	/**
	 * Grid cell position indicators.
	 */
	public static int cellX, cellY;


}
