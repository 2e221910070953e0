/*
 * A single Android View runs the whole game: the constructor reads the display size, loads bitmaps
 * and stored settings and initialises the helper modules, and after that every onDraw call both
 * renders the current screen and runs that screen's logic. The screen shown and the logic branch
 * taken are chosen by screenState. onKeyUp and onTouchEvent only set flags in keyPressed, and the
 * logic step reads and clears them. onDraw then sleeps to keep roughly 33 ms frames and calls
 * invalidate, which schedules the next frame. All state is static, so the constructor must run
 * before the first draw.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Vector;

import se.jompe.gaming.android.R;

public final class GameView extends View
{
	// Screen states
	private static final int STATE_PLAYING_GAME = 0;
	private static final int STATE_OPTIONS = 1;
	private static final int STATE_MENU_SCROLL = 2;
	private static final int STATE_HISCORE = 3;
	private static final int STATE_HELP = 4;
	private static final int STATE_CREDITS = 5;
	private static final int STATE_NEW_HISCORE = 6;

	// Indices into keyPressed
	private static final int KEY_DOWN = 0;
	private static final int KEY_UP = 1;
	private static final int KEY_LEFT = 2;
	private static final int KEY_RIGHT = 3;
	private static final int KEY_FIRE = 4;

	// Characters allowed in the player name on the options screen
	private static final String NAME_CHARS = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Help text, used both as the ticker text and as the wrapped, paged text when textPage is not
	 * 2.
	 */
	private static final String TEXT_STORY = "                  EVIL 3D GAME PROGRAMMERS ARE TRYING TO WIPE OUT ALL TRACES OF CLASSIC GAMING. THEY HAVE BROKEN INTO THE IN SPACE SPRITE FACTORY AND HACKED THE WELDING ROBOTS. ALSO ALL GRAVITY IS LOST SO SPRITE BUILDING BLOCKS ARE FLYING ALL OVER THE PLACE. AS A TRUE OLD SCHOOL GAMER, IT IS UP TO YOU TO FIND THE TWO TAG TEAM SPRITES AND SEND THEM OUT TO BATTLE AGAINST THE NEW SCHOOL DORKS. THE HACKED ROBOTS WILL DO EVERYTHING TO KEEP YOUR TASK MORE COMPLICATED. THEY WILL FROM TIME TO TIME SCAN YOUR DECK FOR PAIRS TO DESTROY = FLIP BACK.YOU HAVE A FEW SECONDS ON YOU TO GUIDE THE BEAM TO A SAFE PLACE (NON FLIPPED CARD) BEFORE IT ZAPPS. ZAPPING ON A FOUND PAIR MAKES YOU LOOSE 3 PAIRS, SO BE CAREFULL. BEEING NON CAREFULL AND GUIDE THE ROBOTS OUTSIDE THE DECK AREA WILL REVERSE THE CONTROLS.                     TIP: IF YOU CAN TAKE MORE OLD SCHOOL, TOUCH THE BUCKET/SATELLITE BODY !";
	/**
	 * Credits text, chosen by textPage 2 in the wrapped view and set on the ticker when Credits is
	 * picked from the menu.
	 */
	private static final String TEXT_CREDITS = "                  CODING/GFX BY: ALEX MORGAN (A.K.A. PIXELFOX).";

	private static long frameCount = 0;
	/**
	 * Kept in portrait terms: the constructor swaps the display metrics when the device reports
	 * landscape, so screenWidth is the shorter side.
	 */
	private static int screenWidth;
	private static int screenHeight;

	private static Bitmap background;
	private static Bitmap cursorBitmap;
	private static int screenState = STATE_MENU_SCROLL;
	/**
	 * Holds ScoreRecord entries. HiscoreStore.load fills it at start-up and
	 * HiscoreStore.refreshEntries fills it later; drawing and the new-hiscore check both read it.
	 */
	private static final Vector scores = new Vector();
	/**
	 * Edited in place by both the options screen and the new-hiscore screen; loadPlayerName resets
	 * it from the store.
	 */
	private static final StringBuffer playerName = new StringBuffer();
	/**
	 * Character position being edited in playerName. On the options screen -1 means no name
	 * editing is active, and no text cursor is drawn.
	 */
	private static int nameCursor = 0;
	/**
	 * Position in NAME_CHARS of the character under the name cursor on the options screen.
	 */
	private static int charIndex = 0;
	private static boolean newHiScore = false;
	private static boolean onlineFlag = true;
	private static boolean scoresLoaded = false;
	static private boolean vibrateOn = true;
	static private boolean audioOn = true;
	/**
	 * Input latches. onKeyUp and onTouchEvent set them, and the logic step in onDraw clears them
	 * once handled, so a press becomes one action, taken on the next logic frame.
	 */
	private static boolean keyPressed[] = new boolean[] { false, false, false, false, false };
	private static final Path cursorPath = new Path();
	private static final Paint cursorPaint = new Paint();
	private static Bitmap logoBitmap;
	private static Bitmap explorerBitmap;
	private static final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Bitmap arrowUpBitmap;
	private static Bitmap arrowDownBitmap;

	// Menu
	private static int wheelOffset = 0;
	private static int touchDownX;
	private static int touchDownY;
	/**
	 * Selected entry of GameConstants.menuItems on the wheel. On the options screen it is reused
	 * as the selected option row (0 to 4), and savedMenuIndex keeps the wheel value.
	 */
	private static int menuIndex = 3;
	/**
	 * Points of an ellipse that buildWheel fills, one every 4 degrees (90 points). Menu labels are
	 * drawn at these points.
	 */
	private static int circleX[];
	private static int circleY[];

	/**
	 * Half the pixel width of each menu label, used to centre the label on its wheel point.
	 */
	private static int labelHalfWidths[];
	private static final Paint textPaint = new Paint();
	/**
	 * Number of wheel points between neighbouring menu items, equal to 90 divided by the item
	 * count.
	 */
	private static int step = 0;
	/**
	 * Bounds of the previous, current and next menu labels. These serve as rain obstacles and as
	 * tap targets on the menu.
	 */
	private static final Rect[] menuRects = new Rect[3];

	/**
	 * One rect per option row, sized to the row's current value text.
	 */
	private static final Rect[] optionRects = new Rect[5];
	/**
	 * Three rects per hiscore row (tile count, name, score).
	 */
	private static final Rect[] scoreRects = new Rect[15];
	private static final Rect[] backRect = new Rect[1];

	/**
	 * Wheel steps still to animate. A negative value rotates toward the next item and a positive
	 * one toward the previous item; each logic frame moves one step toward zero.
	 */
	private static int scrollDelta = 0;
	private static int charWidth;
	private static int lineHeight;

	// Board
	private static int gridCols;
	/**
	 * Largest board size that fits the screen at 32 px per cell, capped at 8. It is passed to
	 * MemoryBoard.configure.
	 */
	private static int gridRows;
	private static Context context;
	/**
	 * Dimensions of the board chosen in the options, taken from
	 * GameConstants.gridDimensions[gridSizeIndex].
	 */
	private static int gridWidth;
	private static int gridHeight;
	private static final Rect[] gridRect = new Rect[1];
	private static int gridSizeIndex = 0;
	/**
	 * Wheel index to restore when leaving the options screen, because the options screen
	 * overwrites menuIndex.
	 */
	private static int savedMenuIndex = 3;

	// Credits
	private static Paint smallTextPaint = new Paint();
	/**
	 * Character offset in the paged text at which the current page starts.
	 */
	private static int pageStart = 0;

	/**
	 * Which paged text is shown: 2 selects the credits text, any other value the help text.
	 */
	private static int textPage;
	/**
	 * Start offsets of the pages visited so far. Slot 0 stays 0 for the first page, and a 0 in a
	 * later slot marks it as unused.
	 */
	private static int[] pageStarts = new int[20];
	/**
	 * Toggled by tapping the help/credits screen; it switches between the scrolling ticker and the
	 * paged text.
	 */
	private static boolean showingTicker = false;

	private static Vibrator vibrator;
  private static final Paint bigTextPaint = new Paint();

	/**
	 * Whole second of BounceGame.pauseTimer on the previous frame. When it changes, the countdown
	 * digit is shown at full size again.
	 */
	private static int lastSecond = -1;

  /**
   * Offset returned by TextWrapper.drawWrapped for the page after this one. A negative value is
   * treated as "no further page", both for the down arrow and for paging.
   */
  private static int nextPageStart;

  /**
   * Order matters here. context has to be set before loadBitmap, textPaint has to be configured
   * before TextTicker.init and measureLabels, buildWheel and measureLabels have to run before
   * layoutMenu, and charWidth and lineHeight have to exist before the cursor path is built.
   */
  public GameView(Activity activity)
    {
      super(activity);
      
      // Save context
    	context = activity;
    	
    	// Vibrator
    	vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    	
      // Enable sensors
      AccelerometerReader.registerSensors(context);

      DisplayMetrics dm = new DisplayMetrics();
	 	  WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	 	  wm.getDefaultDisplay().getMetrics(dm);

	 	  // On a landscape reading, portrait orientation is requested and the two sizes are
	 	  // swapped, so the layout uses portrait dimensions before the rotation takes effect.
	 	  if (dm.widthPixels > dm.heightPixels)
	 	  {
	 	  	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	 	  		screenHeight = dm.widthPixels;
	      	screenWidth = dm.heightPixels;
	 	  } else {
	 		  screenHeight = dm.heightPixels;
	    	screenWidth = dm.widthPixels;
	 	  }
	 	  
      // Set View to be able to handle keyboard input
      setFocusable(true);
      setFocusableInTouchMode(true);

    	// Cells are 32 px (>> 5) after a 10 px margin. Example: a 320 px width gives 310 >> 5 = 9
    	// columns, capped to 8.
    	gridCols = (screenWidth - 10) >> 5;
    	if (gridCols > 8)
    		gridCols = 8;
    	// 110 px of height is left free for the non-board parts of the screen. A 480 px height
    	// gives 370 >> 5 = 11 rows, capped to 8.
    	gridRows = (screenHeight - 110) >> 5;
    	if (gridRows > 8)
    		gridRows = 8;
    	// The rect objects are created once here and only reset afterwards with set().
    	// RainEffect.init receives menuRects, and later calls swap in other arrays.
    	for (int i = menuRects.length - 1; i >= 0; i--)
    		menuRects[i] = new Rect();
    	for (int i = scoreRects.length - 1; i >= 0; i--)
    		scoreRects[i] = new Rect();
      for (int i = optionRects.length - 1; i >= 0; i--)
      	optionRects[i] = new Rect();
    		
      backRect[0] = new Rect();
      gridRect[0] = new Rect();
      
      // --- Load Resources ---
      // Cursor
  		cursorBitmap = loadBitmap(R.drawable.cursor);

  		// Arrows
  		arrowUpBitmap = loadBitmap(R.drawable.arrow_up);
  		arrowDownBitmap = loadBitmap(R.drawable.arrow_down);
  		
  		// Logo
  		explorerBitmap = loadBitmap(R.drawable.tune_explorer);
  		logoBitmap = loadBitmap(R.drawable.logo);
  		
      // Load scores and settings
  		HiscoreStore.load(context, scores);
  		gridSizeIndex = HiscoreStore.getGridSizeIndex();
  		onlineFlag = HiscoreStore.isHiscoreOnline();
  		
      // Init modules
  		BounceGame.init(screenWidth, screenHeight,
						loadBitmap(R.drawable.robot_left), 
						loadBitmap(R.drawable.robot_right), 
						loadBitmap(R.drawable.robot_up),
						loadBitmap(R.drawable.robot_down), 
						loadBitmap(R.drawable.laser_horizontal),
						loadBitmap(R.drawable.laser_vertical));
  		
  		Bitmap[] bubbles =
  			{ loadBitmap(R.drawable.bubble_0), 
  			loadBitmap(R.drawable.bubble_1),
  			loadBitmap(R.drawable.bubble_2), 
  			loadBitmap(R.drawable.bubble_3) };
  		
  		RainEffect.init(screenWidth, screenHeight, menuRects, bubbles);
  		
      textPaint.setAntiAlias(true);
			textPaint.setTypeface(FontLoader.loadTypeface(context, ""));
			textPaint.setTextSize(26.0F);
			
      smallTextPaint.setAntiAlias(true);
			smallTextPaint.setTypeface(FontLoader.loadTypeface(context, ""));
			smallTextPaint.setTextSize(18.0F);

			// The ticker uses textPaint, so this call has to come after the typeface and size are
			// set above.
			TextTicker.init(screenWidth, 4, textPaint);
			TextTicker.setText(TEXT_STORY);
      // Compute wheel geometry
      buildWheel(screenHeight - 230, screenWidth >> 1);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			// Hours 8 through 18 count as day, so 18:59 is day and 19:00 is night. The choice
			// picks the background, the card sheet and every text colour below.
			boolean isDay = cal.get(Calendar.HOUR_OF_DAY) >= 8 && cal.get(Calendar.HOUR_OF_DAY) <= 18;
			
      // Load and init visuals
			background = loadBitmap(isDay ? R.drawable.bg_day : R.drawable.bg_night);
			// Alpha 0x66 makes the large countdown digit drawn over the board translucent.
			bigTextPaint.setColor(isDay ? 0x66EDAE6F : 0x66C6D5F5);
			smallTextPaint.setColor(isDay ? 0xFFEDAE6F : 0xFFC6D5F5);
      textPaint.setColor(isDay ? 0xFFEDAE6F : 0xFFC6D5F5);
      cursorPaint.setColor(isDay? 0xCC9C6542 : 0xCC42649C);
      // The board receives the maximum column and row counts plus the day or night card sheet. The
      // size actually played is set later through setBoardSize in initGrid.
      MemoryBoard.configure(gridCols, gridRows, screenWidth, screenHeight, 
      			isDay ? loadBitmap(R.drawable.cards_day) : loadBitmap(R.drawable.cards_night));

      // Loads the menu scroller with a raw resource, a message, a day or night glyph bitmap and a
      // character set. It is stepped and drawn only in the menu state and reset whenever back
      // returns to the menu.
      LcdScroller.load(context, R.raw.funky_drummer_a, 
					"PIXELFOX PRESENTS: RETRO STRIKES BACK.  A TOTAL FAILURE TO MAKE SOMETHING REVOLUTIONARY! JUST A PLAIN OLD MEMORY GAME...           #...WITH A TWIST!            # ", 
      		isDay ? loadBitmap(R.drawable.bubble_4)
      		: loadBitmap(R.drawable.bubble_6), 
      				2,
						"@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\ufffd]~\ufffd !\"#$%&'()*+,-./0123456789:;<=>?");
      
      // Measure menu labels
      measureLabels();
      
      // Position menu items
      layoutMenu();

      // Copies the stored name into playerName so that the options screen and the new-hiscore
      // screen start from it.
      loadPlayerName();

      // Init memory board
      initGrid();

      // Create text cursor path
      cursorPath.addRect(0f, 0f, charWidth + 2, lineHeight + 2, Path.Direction.CCW);
      // The cursor is drawn as a stroked outline box, one character cell plus 2 px in each
      // direction.
      cursorPaint.setStrokeWidth(1f);
      cursorPaint.setStyle(Paint.Style.STROKE);
      cursorPaint.setAntiAlias(true);

      logoPaint.setColor(0xCCFFFFFF);

      bigTextPaint.setFakeBoldText(true);
      bigTextPaint.setAntiAlias(true);
			bigTextPaint.setTypeface(FontLoader.loadTypeface(context, ""));
			bigTextPaint.setTextSize(100);
			bigTextPaint.setDither(true);
      
      // The last argument is the value that xorChars builds. setGrid receives a 1-based grid
      // number, so index 0 is sent as 1.
      OnlineScoreClient.start(94, 17, xorChars());
      OnlineScoreClient.setGrid(gridSizeIndex + 1);

  		// Built once and reused. A tap on the audio explorer icon on the options screen shows it.
  		DialogHolder.dialog = 
  		new AlertDialog.Builder(context)
  		.setView(new FileBrowserView(context))
  		.setTitle("Select Audio File...")
  		.setPositiveButton(R.string.musicHandlerSelect, new ConfirmClickListener())
  		.setNegativeButton(R.string.musicHandlerCancel, new DismissClickListener())
  		.create();

			// These flags have to be read before startMusic, which decides from audioOn whether to
			// play or stop.
			audioOn = HiscoreStore.isAudioPlayFlag();
			vibrateOn = HiscoreStore.isVibrationFlag();

			// Start or stop music according to the audio setting
    	startMusic();
    	
    }

  /**
   * Depends on the static context that the constructor sets first.
   */
  private static Bitmap loadBitmap(int drawableId)
  {
    return BitmapFactory.decodeResource(context.getResources(), drawableId);
  }

  /**
   * Releases the music player and puts the menu back at item 3 with the wheel offset at 0. If
   * there are six menu items, step is 15, so at offset 0 item 3 sits on point 45, the middle slot
   * that layoutMenu uses. nameCursor -1 hides the options text cursor.
   */
  public static void resetGame()
  {
    MusicPlayer.release();
    menuIndex = 3;
    savedMenuIndex = 3;
    wheelOffset = 0;
    nameCursor = -1;

    screenState = STATE_MENU_SCROLL;
  }

  /**
   * x = screen centre + radiusX·sin and y = screenHeight/2 + centerY + (radiusX/2)·cos, which
   * gives an ellipse half as tall as it is wide. Example for 320x480 (radiusX 160, centerY 250):
   * angle 180 at index 45 gives (160, 410).
   */
  private static void buildWheel(int centerY, int radiusX)
  {
    circleX = new int[90];
    circleY = new int[90];

    int index = 0;

    for (int angle = 0; angle < 360; angle += 4)
    {
    	circleX[index] = (screenWidth >> 1)
				+ (int) (radiusX * Math.sin(Math.toRadians(angle)));
			circleY[index] = (screenHeight >> 1)
				+ centerY
				+ (int) ((radiusX >> 1) * Math.cos(Math.toRadians(angle)));
			index++;
    }

    // Items are spaced evenly around the 90 points. Six items give step 15.
    step = circleX.length / GameConstants.menuItems.length;
  }

  private static void clearInputs()
  {
  	keyPressed[KEY_DOWN] =
    	keyPressed[KEY_UP] =
    	keyPressed[KEY_LEFT] =
    	keyPressed[KEY_RIGHT] =
    	keyPressed[KEY_FIRE] = false;
  }

  /**
   * Clears the visited-page history and starts on the first page (offset 0) of the given text.
   */
  private static void startPages(int page) {
	    for (int i = pageStarts.length - 1; i >= 0; i--)
	  		pageStarts[i] = 0;
		textPage = page;
		pageStart = 0;
	}
	
	// Pages forward/back through the wrapped text, remembering visited offsets
	private static void turnPages() {
	    // Moves to the next page only when one exists, and records its offset in the first free
	    // history slot unless that offset is already recorded.
	    if (keyPressed[KEY_DOWN]) {
	    	if (nextPageStart >= 0) {
			    pageStart = nextPageStart;
			    for (int i = 1; i < pageStarts.length; i++) {
			      if (pageStarts[i] == pageStart) break;
			      if (pageStarts[i] == 0) {
			        pageStarts[i] = pageStart;
			        break;
			      }
			    }
	    	}
	    } else if (keyPressed[KEY_UP]) {
	      // Finds the current offset in the history and steps to the entry before it. Example:
	      // with history [0, 120, 250] and the page at 250, one press moves to 120.
	      if (pageStart > 0) {
	    	  for (int i = pageStarts.length - 1; i >= 1; i--) {
			      if (pageStarts[i] == pageStart) {
			        pageStart = pageStarts[i - 1];
			        break;
			      }
	    	  }
	      }
	    }

		// The ticker advances only while it is the view being shown.
		if (showingTicker) TextTicker.tick();

	    RainEffect.update();
	    clearInputs();
	}
	
  /**
   * lineHeight is the ascent magnitude plus the descent of textPaint. It sets the height of every
   * label, option and score rect.
   */
  private static void measureLabels()
  {
    labelHalfWidths = new int[GameConstants.menuItems.length];

    for (int i = labelHalfWidths.length - 1; i >= 0; i--)
      labelHalfWidths[i] = (int) textPaint
	  		.measureText(GameConstants.menuItems[i]) >> 1;

	lineHeight = (int) (Math.abs(textPaint.ascent()) + textPaint.descent());
	charWidth = (int) textPaint.measureText("");
  }

  // Places the three visible menu labels (previous, current, next) on the wheel
  private static void layoutMenu()
  {
    // Starts one item before the selection and covers previous, current and next. The range is at
    // most one past either end, so a single wrap is enough.
    int idx = menuIndex - 1;
    int pos = 30;

    for (int i = 0; i < 3; i++)
    {
	  if (idx < 0)
	  {
	    idx += GameConstants.menuItems.length;
	  }
	  else if (idx >= GameConstants.menuItems.length)
	  {
	    idx = 0;
	  }

	  int w = labelHalfWidths[idx];

	  int left = circleX[pos] - w;
	  int bottom = circleY[pos];
	  int top = bottom - lineHeight;

	  // Rects sit on wheel points 30, 45 and 60. With step 15 and the wheel at rest, these are the
	  // points where the previous, current and next labels are drawn, so the hit areas match the
	  // drawn text.
	  menuRects[i].set(left, top, left + (w << 1), bottom);

		// Moves to the wheel point of the next label.
		pos += 15;

		idx++;
    }
  }

  /**
   * The rows are 30 px apart, from screenHeight-160 down to screenHeight-40, matching where onDraw
   * writes the options text. Because the widths depend on the values shown, this is called again
   * after every change.
   */
  private static void layoutOptions()
  {
  	int cx = screenWidth >> 1;
  	
    optionRects[0].set(cx - 100, screenHeight - 160 - lineHeight, cx + 60 + charWidth * 3, screenHeight - 160);
    optionRects[1].set(cx - 100, screenHeight - 130 - lineHeight, cx + 30 + (int) textPaint.measureText(onlineFlag ? "ONLINE" : "OFFLINE"), screenHeight - 130);
    optionRects[2].set(cx - 100, screenHeight - 100 - lineHeight, cx + 30 + (int) textPaint.measureText(playerName.toString()), screenHeight - 100);
    optionRects[3].set(cx - 100, screenHeight - 70 - lineHeight, cx + 30 + (int) textPaint.measureText(vibrateOn ?  "" : "OFF"), screenHeight - 70);
    optionRects[4].set(cx - 100, screenHeight - 40 - lineHeight, cx + 30 + (int) textPaint.measureText(audioOn ?  "" : "OFF"), screenHeight - 40);
  }

  /**
   * The board is centred horizontally at 33 px per cell, and its top uses the same offset as its
   * left. Example: width 320 with 6 columns gives w 198, left 160-99 = 61, top 61.
   */
  private static void layoutGrid()
  {
  	// Center horizontally
    int w = gridWidth * 33;
    int h = gridHeight * 33;
    int left = (screenWidth >> 1) - (w >> 1);
    int top = left;

    gridRect[0].set(left, top, left + w, top + h);
  }

  /**
   * Applies gridSizeIndex to MemoryBoard and BounceGame. It runs at start-up and again when the
   * options screen is left. The bounce area is given 34 px per cell, while board layout uses 33.
   */
  private static void initGrid()
  {
    Log.d("", "Selected grid size:" + gridSizeIndex);
    gridHeight = GameConstants.gridDimensions[gridSizeIndex][1];
    gridWidth = GameConstants.gridDimensions[gridSizeIndex][0];
      Log.d("", "GridSize init: [" + gridWidth + "" + gridHeight + "]");
    	MemoryBoard.setBoardSize(gridWidth, gridHeight);
    	int left = (screenWidth >> 1) - ((gridWidth * 33) >> 1);
    	int top = left;
    	
    	// Set area for bounce logic
    	BounceGame.setArea(left, top, gridWidth * 34, gridHeight * 34, gridSizeIndex);
    	  
  }
  
  private static void loadPlayerName()
  {
    // playerName is final, so its contents are replaced in place rather than the object being
    // swapped.
    playerName.delete(0, playerName.length());
    playerName.append(HiscoreStore.getHiscoreName());
  }

  // XORs the code characters with the key characters
  private static String xorChars()
  {
  	char key[] =
  		new char[] {};
  	char code[] =
	 	new char[] {};
  	// The result has one character per code entry, each code character XORed with the key
  	// character at the same index. Key must therefore be at least as long as code.
  	char ret[] = new char[code.length];
  	for (int i = 0; i < code.length; i++) ret[i] = (char) (code[i] ^ key[i]);
  	return new String(ret);
  }
  /**
   * Points the file browser and the player at the stored audio path. It plays at volume 5 when
   * audio is on and stops the player otherwise. Any Throwable from play is only logged.
   */
  private static void startMusic() {
		FileBrowserView.setSelectedPath(HiscoreStore.getAudioFilePath());
		MusicPlayer.load(context, HiscoreStore.getAudioFilePath());
    if (audioOn) {
      MusicPlayer.setVolume(5);
      try {
      	MusicPlayer.play(true);
      } catch(Throwable t) {
        Log.e("", "MusicHandler start error!", t);
      }
    }
    else
  		MusicPlayer.stop();
	}

  /**
   * Each call draws the current screen, then runs one or more logic frames, then sleeps for what
   * remains of 33 ms and invalidates itself, so this method is the game loop.
   */
  @Override
  protected final void onDraw(Canvas c)
  {
    // Start time of this frame, later reused as the sleep length in milliseconds.
    long elapsed = System.currentTimeMillis();

    switch (screenState) {
		case STATE_MENU_SCROLL: {
			// Each state replaces the clip with the full screen first, because the menu leaves a
			// narrower clip behind.
			c.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.REPLACE);
			c.drawBitmap(background, 0, 0, null);

			// Wheel labels and rain are clipped 5 px from the sides and 7 px from the top and
			// bottom; the logo and the scroller are then drawn unclipped.
			c.clipRect(5f, 7f, screenWidth - 5, screenHeight - 7, Region.Op.REPLACE);
	
			for (int i = 0; i < GameConstants.menuItems.length; i++)
			{
				// Item i sits step·i points along the wheel, shifted by wheelOffset. Both values
				// are below 90, so one subtraction wraps the index.
				int index = wheelOffset + (step * i);
	
			    if (index >= circleX.length)
					index -= circleX.length;
	
			    int x = circleX[index] - labelHalfWidths[i];
			    int y = circleY[index];
			    c.drawText(GameConstants.menuItems[i], x, y, textPaint);
			}

			RainEffect.draw(c);

			c.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.REPLACE);
			
			c.drawBitmap(logoBitmap, 0, 100, logoPaint);

			LcdScroller.draw(0, 194, c);
			
	      break;
		}
	    case STATE_PLAYING_GAME: {
			c.clipRect(0f , 0f, screenWidth, screenHeight, Region.Op.REPLACE);
			c.drawBitmap(background, 0, 0, null);
	      
	      // Same left as layoutGrid. The board is drawn at (left, left) so that it lines up with
	      // gridRect and with touch hit tests.
	      int left = (screenWidth >> 1) - ((gridWidth * 33) >> 1);
	      
	  		// While the pause countdown runs, it shows lastSecond+1. Example: pauseTimer 75 gives
	  		// second 2 and draws "3". The size of the digit shrinks each frame in the logic step.
	  		if (BounceGame.pauseTimer >= 0) {
	    		String s = Integer.toString(lastSecond + 1);
	    		c.drawText(s, (screenWidth >> 1) - ((int) bigTextPaint.measureText(s) >> 1), screenHeight - 50, bigTextPaint);
	  		}
	
	  		MemoryBoard.drawBoard(c, left, left);
	
	      RainEffect.draw(c);
	      
			BounceGame.draw(c);
	      break;
		}
	    case STATE_OPTIONS: {
			c.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.REPLACE);
			c.drawBitmap(background, 0, 0, null);
	
	      int cx = screenWidth >> 1;
	      c.drawText("GRID SIZE:", cx - 100, screenHeight - 160, textPaint);
	      c.drawText(GameConstants.gridLabels[gridSizeIndex], cx + 60, screenHeight - 160, textPaint);
	      c.drawText("HISCORE:", cx - 100, screenHeight - 130, textPaint);
	      c.drawText(onlineFlag ? "ONLINE" : "OFFLINE", cx + 30, screenHeight - 130, textPaint);
	      c.drawText("RX NAME:", cx - 100, screenHeight - 100, textPaint);
	      c.drawText(playerName.toString(), cx + 30, screenHeight - 101, textPaint);
	      c.drawText("VIBRATE:", cx - 100, screenHeight - 70, textPaint);
	      c.drawText(vibrateOn ?  "" : "OFF", cx + 30, screenHeight - 70, textPaint);
	      c.drawText("AUDIO:", cx - 100, screenHeight - 40, textPaint);
	      c.drawText(audioOn ?  "" : "OFF", cx + 30, screenHeight - 40, textPaint);
	      
	      // Draw name cursor
	      if (nameCursor >= 0) {
	  	// The cursor box starts where the name text starts (cx+30), shifted by nameCursor
	  	// character widths, and 1 px to the left.
	  	int posx = cx + (nameCursor * charWidth + 30 - 1);
	    	c.save();
	    	// Raises the box so that its top sits one pixel above the text's ascent.
	    	c.translate(posx, screenHeight - 101 - (lineHeight - 1));
	    	c.drawPath(cursorPath, cursorPaint);
	    	c.restore();
			}
	      
	      // Draw arrow
	      c.drawBitmap(cursorBitmap, 20, screenHeight - 185 + (menuIndex * 30), null);
	      
	      // Draw audio explorer focus icon
    		c.drawBitmap(explorerBitmap, 246, screenHeight - 70, null);
	
	      RainEffect.draw(c);
	      break;
		}
	    case STATE_CREDITS:
	    case STATE_HELP: {
			c.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.REPLACE);
			c.drawBitmap(background, 0, 0, null);
			// The tap toggle decides whether the ticker or the current page is drawn.
			if (showingTicker)
				TextTicker.draw(c); 
			else {
		        // drawWrapped returns where the following page would start, and turnPages uses
		        // that value on the next down press.
		        nextPageStart =
		    	TextWrapper.drawWrapped(c, smallTextPaint,
		    	textPage == 2 ? TEXT_CREDITS : TEXT_STORY,
		    	pageStart,
		    	20, screenHeight - 180,
		    	screenWidth - 30,
		    	140,
		    	lineHeight);
		        
		        // Up and down arrows appear only when an earlier page or a following page exists.
		        if (pageStart > 0) c.drawBitmap(arrowUpBitmap, (screenWidth >> 1) - 7, screenHeight - 195, RainEffect.paint);
		        if (nextPageStart >= 0) c.drawBitmap(arrowDownBitmap, (screenWidth >> 1) - 7, screenHeight - 35, RainEffect.paint);
			}
			RainEffect.draw(c);
	      break;
		}
	    case STATE_HISCORE:
	    {
			c.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.REPLACE);
			c.drawBitmap(background, 0, 0, null);
	      
	      // The hiscore logic step fills scores on the first frame of this state. Until that
	      // finishes, only the loading text is drawn.
	      if (scoresLoaded)
	      {
		  // Rows start 180 px above the bottom and are 24 px apart, the same positions used to
		  // build scoreRects.
		  int y = screenHeight - 180;

			for (int i = 0; i < scores.size(); i++)
			{
			    ScoreRecord r = (ScoreRecord) scores.elementAt(i);
	
			    c.drawText(Integer.toString(r.tileCount), 20, y, textPaint);
			    c.drawText(r.name, 80, y, textPaint);
			    c.drawText(Integer.toString(r.score), 210, y, textPaint);
			    y += 24;
			}
	      }
	      else
	      {
			// Roughly centres the ten-character text by shifting left five character widths.
			c.drawText("LOADING...", (screenWidth >> 1) - (charWidth * 5), screenHeight - 100, textPaint);
	      }
	
	      RainEffect.draw(c);
	      break;
		}
	
	    case STATE_NEW_HISCORE:
	    {
			int score = MemoryBoard.getScore();
			c.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.REPLACE);
			c.drawBitmap(background, 0, 0, null);
			//draw score
	      int cx = screenWidth >> 1;
	      c.drawText("SCORE:", cx - 75, screenHeight - 100, textPaint);
	      c.drawText(Integer.toString(score), cx + 15, 380, textPaint);

			// Draw enter new hiscore name
			if (newHiScore) {
				c.drawText("HISCORE NAME:", cx - 100, screenHeight - 76, textPaint);
			  // Centres the name on the assumption that each character is charWidth wide. The
			  // cursor box is offset from there by nameCursor widths.
			  int posx = cx - ((charWidth * playerName.length()) >> 1);
		      int posy = screenHeight - 52;
	    	c.drawText(playerName.toString(), posx, posy, textPaint);
	  		posx = posx + (nameCursor * charWidth - 1);
	  		posy = posy - (lineHeight - 1);
			c.save();
			c.translate(posx, posy);
			c.drawPath(cursorPath, cursorPaint);
			c.restore();
			}
	
			RainEffect.draw(c);
	      break;
	    }
		}

	    // Runs one logic frame per pass and repeats only when the elapsed-time check below finds
	    // no time left in the frame.
	    while (true)
    	{
			switch (screenState)
			{
			case STATE_MENU_SCROLL:
			    // A scroll starts only when none is running, and the flag is cleared either way,
			    // so a press made during the animation is dropped. Example: step 15 gives a
			    // 15-frame rotation.
			    if (keyPressed[KEY_UP] || keyPressed[KEY_RIGHT])
			    {
					if (scrollDelta == 0)
				    	scrollDelta = -step;
	
					keyPressed[KEY_RIGHT] = keyPressed[KEY_UP] = false;
			    }
	
			    if (keyPressed[KEY_DOWN] || keyPressed[KEY_LEFT])
			    {
					if (scrollDelta == 0)
				    	scrollDelta = step;
	
					keyPressed[KEY_LEFT] = keyPressed[KEY_DOWN] = false;
			    }
	
			    if (keyPressed[KEY_FIRE])
			    {
			    	// Acts on the item that sits in the middle slot.
			    	switch (menuIndex)
				    {
					// Sets gridRect as the rain obstacle, fills it through layoutGrid, and starts
					// a fresh round with a shuffled board, a reset timer, reset bounce logic and
					// newHiScore cleared.
					case 0: // Play
				    	RainEffect.setObstacles(gridRect);
					    layoutGrid();
                		MemoryBoard.shuffleBoard();
					    newHiScore = false;
						MemoryBoard.resetTimer();
				   		BounceGame.reset();
					    screenState = STATE_PLAYING_GAME;
					    break;
				
					case 1: // Options
						// menuIndex becomes the option row, so the wheel index is saved here for
						// the back key to restore.
						savedMenuIndex = menuIndex;
						menuIndex = 0;
						nameCursor = -1;
				
					    RainEffect.setObstacles(optionRects);
					    layoutOptions();
		    			loadPlayerName();
					    screenState = STATE_OPTIONS;
					    break;
				
					// The ticker text and the page text are both set, so either view shows the
					// credits.
					case 2: // Credits
						TextTicker.setText(TEXT_CREDITS);
					    RainEffect.setObstacles(backRect);
					    screenState = STATE_CREDITS;
					    startPages(2);
					    break;
	
					case 3: // Help
						TextTicker.setText(TEXT_STORY);
					    RainEffect.setObstacles(backRect);
					    screenState = STATE_HELP;
					    startPages(1);
					    break;
				
					case 4: // Hiscores
				
					    RainEffect.setObstacles(scoreRects);
					    // Clearing the flag makes the hiscore logic step reload the list on the
					    // next frame.
					    scoresLoaded = false;
				
					    screenState = STATE_HISCORE;
					    break;
				
					case 5: { // Quit
				    	((Activity) context).finish();
					    break;
	
					}
		    	}
			    	
			    keyPressed[KEY_FIRE] = false;
			}

		    // Do scroll step
		    if (scrollDelta < 0)
		    {
		    	// Move one step
				if (--wheelOffset < 0)
					wheelOffset += circleX.length;
				// Each frame moves the wheel one point. When the count reaches zero, menuIndex
				// moves to the next item and the rects are rebuilt. Example: with step 15,
				// wheelOffset falls by 15, so item menuIndex+1 reaches the point menuIndex held.
				++scrollDelta;

				// Reposition menurects
				if (scrollDelta >= 0)
				{
					menuIndex++;

					if (menuIndex >= GameConstants.menuItems.length)
					{
					    menuIndex = 0;
					}

					layoutMenu();
				}
		    }

		    // Do scroll step
		    if (scrollDelta > 0)
		    {
		    	// Move one step the other way
				if (++wheelOffset >= circleX.length)
					wheelOffset -= circleX.length;
				// Mirror of the block above: the wheel turns the other way and menuIndex moves to
				// the previous item.
				--scrollDelta;

				// Reposition menurects
				if (scrollDelta <= 0)
				{
					menuIndex--;

					if (menuIndex < 0)
					{
					    menuIndex = GameConstants.menuItems.length - 1;
					}

					layoutMenu();
				}
		    }

		    RainEffect.update();
		    LcdScroller.step();
		    
		    break;
		    
	    case STATE_HISCORE:
	    	// Loads the list for the current grid's tile count once. If an exception occurs,
	    	// scoresLoaded is still set, which stops retries, and whatever the list holds is
	    	// drawn.
	    	if (!scoresLoaded) {
	    		try {
	    			int top = screenHeight - 180;
	    			int off = 0;
	    			
	    			scoresLoaded = HiscoreStore.refreshEntries(GameConstants.tileCounts[gridSizeIndex]);
	    			
	    			// Relayout
					if (scoresLoaded) {
						for (int i = 0; i < scores.size(); i++) {
					    ScoreRecord r = (ScoreRecord) scores.elementAt(i);
	
					    // Each rect matches the text drawn at x 20, 80 or 210 on the same row, as
					    // obstacles for the rain.
					    scoreRects[off++].set(20, top - lineHeight,
						    (int) textPaint.measureText(Integer.toString(r.tileCount))
						    	+ 20,
						    top);
						scoreRects[off++].set(80, top - lineHeight,
						    (int) textPaint.measureText(r.name)
						    	+ 80,
						    top);
						scoreRects[off++].set(210, top - lineHeight,
						    (int) textPaint.measureText(Integer.toString(r.score))
						    	+ 210,
						    top);
					    top += 24;
						}
					}
	    		}
	    		catch(Exception e) {
	    			Log.e("", "Error loading HiScore:" + e.getMessage(), e);
	    			scoresLoaded = true;
	    		}
			}

		    RainEffect.update();
		    clearInputs();

			break;
	
	    case STATE_OPTIONS:
			if (keyPressed[KEY_DOWN])
			{
			    if (nameCursor >= 0)
			    {
					// Steps the character under the cursor forward through NAME_CHARS. 'Z' (index
					// 36 of 37) wraps to space. A character missing from NAME_CHARS gives -1+1,
					// which is also space.
					int idx = NAME_CHARS.indexOf(playerName.charAt(nameCursor));
					idx++;
	
					if (idx >= NAME_CHARS.length())
					    idx = 0;
	
					charIndex = idx;
					playerName.setCharAt(nameCursor, NAME_CHARS.charAt(charIndex));
				}
			    else
			    {
					// With no name editing active, moves down the five option rows, wrapping from
					// 4 to 0.
					menuIndex++;
	
					if (menuIndex >= 5)
					    menuIndex = 0;
			    }
	
			    keyPressed[KEY_DOWN] = false;
			} else if (keyPressed[KEY_UP])
			{
		    if (nameCursor >= 0)
		    {
				// Reverse of the down case: space wraps to 'Z', and a missing character gives -2,
				// which also becomes 'Z'.
				int idx = NAME_CHARS.indexOf(playerName.charAt(nameCursor));
				idx--;
		
				if (idx < 0)
				    idx = NAME_CHARS.length() - 1;
		
				charIndex = idx;
				playerName.setCharAt(nameCursor, NAME_CHARS.charAt(charIndex));
		    }
		    else
		    {
				menuIndex--;
		
				if (menuIndex < 0)
				    menuIndex = 4;
		    }
		
				keyPressed[KEY_UP] = false;
			} else if (keyPressed[KEY_LEFT] || keyPressed[KEY_RIGHT])
			{
				switch (menuIndex)
				{
			    // Cycles through the grid sizes in tileCounts. The board itself changes only when
			    // the back key leaves this screen and initGrid runs.
			    case 0: // Grid size
					// Cycle gridsize
					if (keyPressed[KEY_LEFT])
					{
					    gridSizeIndex--;
		    
					    if (gridSizeIndex < 0)
							gridSizeIndex = GameConstants.tileCounts.length - 1;
					}
		    
					// Cycle gridsize
					if (keyPressed[KEY_RIGHT])
					{
					    gridSizeIndex++;
		    
					    if (gridSizeIndex >= GameConstants.tileCounts.length)
							gridSizeIndex = 0;
					}
		    
					layoutOptions();
					break;
		    
		    case 1: // Hiscore online/offline
		    	onlineFlag = ! onlineFlag;
	
		    	layoutOptions();

					break;

			    // Right moves the cursor to at most index 6, so names up to seven characters long.
			    // From -1, the first press starts editing at index 0.
			    case 2: // Hiscore name
					if (keyPressed[KEY_RIGHT])
					{
					    if (nameCursor < 6)
					    {
							nameCursor++;
		
							if (nameCursor >= playerName.length())
							    playerName.append("");
		
							int idx = NAME_CHARS.indexOf(playerName.charAt(nameCursor));
							charIndex = idx;
					    }
					}

					if (keyPressed[KEY_LEFT])
					{
					    if (nameCursor >= 0)
					    {
							// Left moves the cursor back. At -1 editing ends and up/down move
							// between rows again.
							nameCursor--;
		
							// Trailing spaces are trimmed only when the cursor has moved back to
							// index 2 or beyond and sits before the last character.
							if (	(nameCursor < (playerName.length() - 1)) && 
		    						(nameCursor >= 2) )
							    {
		  					// Trim trailing spaces
		    					int len = playerName.length() - 1;
			    		
		    					for( ; ((len >= 0) && (playerName.charAt(len) == ' ')); len--)
		      					playerName.deleteCharAt(len);
							}
			    		
					    }
					}
		    
					layoutOptions();
					break;

			    case 3: // Vibrate
					if (keyPressed[KEY_LEFT] || keyPressed[KEY_RIGHT])
					    vibrateOn = !vibrateOn;
		    
					layoutOptions();
					break;

			    case 4: // Audio
					if (keyPressed[KEY_LEFT] || keyPressed[KEY_RIGHT])
					{
						// Unlike the other settings, audio takes effect immediately: startMusic
						// plays or stops according to the new flag.
						audioOn = !audioOn;
						startMusic();
					}
					
					layoutOptions();
					break;
				}
		    
				keyPressed[KEY_RIGHT] = keyPressed[KEY_LEFT] = false;
			}
		    
			RainEffect.update();
			// Fire has no effect on the options screen; it is cleared so that it does not carry
			// over into another state.
			keyPressed[KEY_FIRE] = false;
			break;

	    case STATE_PLAYING_GAME:

			if (keyPressed[KEY_DOWN])
			{
				MemoryBoard.moveCursor(0, 1);
			    keyPressed[KEY_DOWN] = false;
			}

			if (keyPressed[KEY_UP])
			{
				MemoryBoard.moveCursor(0, -1);
			    keyPressed[KEY_UP] = false;
			}

			if (keyPressed[KEY_LEFT])
			{
				MemoryBoard.moveCursor(-1, 0);
			    keyPressed[KEY_LEFT] = false;
			}

			if (keyPressed[KEY_RIGHT])
			{
				MemoryBoard.moveCursor(1, 0);
			    keyPressed[KEY_RIGHT] = false;
			}

			if (keyPressed[KEY_FIRE])
			{
			    // selectCard returns the count of pairs found. When it reaches half the tile
			    // count, the board is complete. Example: 16 tiles finish at 8 pairs.
			    int nmatches = MemoryBoard.selectCard();
			    int tiles = GameConstants.tileCounts[gridSizeIndex];

			    // All done?
			    if (nmatches == (tiles >> 1))
			    {
					MemoryBoard.applyTimePenalty();

					loadPlayerName();
					nameCursor = 0;
						
					// Load stored list
			    	if (HiscoreStore.isLocalEmpty()) {
			    		// Fetches the stored list only when the local list is empty. A failure is
			    		// ignored, and the check then runs against whatever scores holds.
			    		try {
			    			HiscoreStore.refreshEntries(tiles);
			    		}
			    		catch(Exception e) { }
			    	}
					
					// Check for new hiscore
					int tileCount = gridHeight * gridWidth;
					int score = MemoryBoard.getScore();
					newHiScore = true;
		
					// Scans from the end. The first entry with the same tile count decides: this
					// is a new hiscore only if that entry scored lower. With no such entry it
					// stays true.
					for (int i = scores.size() - 1; i >= 0; i--)
					{
					    ScoreRecord r = (ScoreRecord) scores.elementAt(i);
		    
					    if (r.tileCount == tileCount)
					    {
							newHiScore = (r.score < score);
							break;
					    }
					}
		
					screenState = STATE_NEW_HISCORE;
					// Reposition rain effect
			      RainEffect.setObstacles(backRect);
					
			    }

			    keyPressed[KEY_FIRE] = false;
			}

		// At the moment the bounce timer reaches its tick count, the phone vibrates for 100 ms
		// when that is enabled. If the cell the bounce logic points at holds a found pair, three
		// pairs are flipped back at random.
		if (BounceGame.bounceTimer == BounceGame.bounceTicks)
		{
		    if (vibrateOn)
		    {
			vibrator.vibrate(100);
		    }
		    
		    if (MemoryBoard.hasPairAt(BounceGame.cellX, BounceGame.cellY))
				MemoryBoard.unmatchRandomPairs(3);
		}

			MemoryBoard.checkMismatchTimeout();
		      RainEffect.update();
				// Bounce motion is driven by the first two accelerometer values.
				BounceGame.update(
						AccelerometerReader.accelerometerValues[0],
						AccelerometerReader.accelerometerValues[1]);

				// 30 logic frames make about one second at 33 ms each. On a new second the digit
				// goes back to 100 px; on every other frame it shrinks by 3, so it reaches 13 px
				// after 29 frames.
				int sec = BounceGame.pauseTimer / 30;
				if (lastSecond != sec) {
					lastSecond = sec;
					bigTextPaint.setTextSize(100);
				} else if (BounceGame.pauseTimer > 0)
					bigTextPaint.setTextSize(bigTextPaint.getTextSize() - 3);
			break;

	    case STATE_CREDITS:
	    case STATE_HELP:
			turnPages();
		    break;
	    case STATE_NEW_HISCORE:
			// Down and up cycle the letter under the cursor between 'A' and 'Z'. Any character
			// below 'A', such as a space, becomes 'Z' on down.
			if (keyPressed[KEY_DOWN]) {
	    		char letter = (char) (playerName.charAt(nameCursor) - 1);
				if(letter < 'A') letter = 'Z';
			    playerName.setCharAt(nameCursor, letter);
			    keyPressed[KEY_DOWN] = false;
			}
	    
			if (keyPressed[KEY_UP])
			{
	    	char letter = (char) (playerName.charAt(nameCursor) + 1);
				if(letter > 'Z') letter = 'A';
			    playerName.setCharAt(nameCursor, letter);
			    keyPressed[KEY_UP] = false;
			}
	
			// Left and right wrap the cursor around the current name length; the name length
			// itself does not change on this screen.
			if (keyPressed[KEY_LEFT])
			{
			    nameCursor --;
			    if (nameCursor < 0)
					nameCursor = playerName.length() - 1;
			    keyPressed[KEY_LEFT] = false;
			}
	
			if (keyPressed[KEY_RIGHT])
			{
			    if ((++nameCursor) >= playerName.length())
					nameCursor = 0;
			    keyPressed[KEY_RIGHT] = false;
			}
	
			keyPressed[KEY_FIRE] = false;
	    
			RainEffect.update();
			break;
			}

			frameCount++;

		    // Run extra logic frames until one fits into the 33 ms frame time
		    elapsed = 33
		    	- (System.currentTimeMillis() - elapsed);

		    // Example: if drawing and logic took 40 ms, elapsed is -7 and another logic frame
		    // runs. If that frame takes 2 ms, 31 ms remain and the loop ends.
		    if (elapsed > 0)
		    	break;
	
		    elapsed = System.currentTimeMillis();
		}
	
	    try
	    {
    		// Sleeps on the thread that called onDraw for the rest of the frame.
    		Thread.sleep(elapsed);
	    }
	    catch (Exception ex)
	    {
	    }
	
	    // Schedules the next onDraw, which keeps the loop going.
	    invalidate();
    }

    /**
     * Consumes the game keys when they are pressed, so no other handler acts on them. Every action
     * happens on release in onKeyUp, which means a held key triggers only once.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
		{
		    switch (keyCode)
		    {
			    case KeyEvent.KEYCODE_BACK:
	
			    case KeyEvent.KEYCODE_DPAD_UP:
			    case KeyEvent.KEYCODE_DPAD_DOWN:
			    case KeyEvent.KEYCODE_DPAD_LEFT:
			    case KeyEvent.KEYCODE_DPAD_RIGHT:
			    case KeyEvent.KEYCODE_DPAD_CENTER:

			    case KeyEvent.KEYCODE_A:
			    case KeyEvent.KEYCODE_L:
			    case KeyEvent.KEYCODE_S:
			    case KeyEvent.KEYCODE_W:
			    case KeyEvent.KEYCODE_Z:

					return true;
	
			    default:
					return false;
		    }
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event)
		{
		    switch (keyCode)
		    {
			    case KeyEvent.KEYCODE_BACK:
					// Back returns to the menu from every other screen and closes the activity
					// from the menu.
					switch (screenState)
					{
					    case STATE_HELP:
					    case STATE_CREDITS:
							TextTicker.reset();
							screenState = STATE_MENU_SCROLL;
							break;
	
					    case STATE_HISCORE:
					    case STATE_PLAYING_GAME:
							screenState = STATE_MENU_SCROLL;
							break;
		
					    // Leaving the options screen restores the wheel item, applies the new grid
					    // size, saves every setting and passes the 1-based grid number to the
					    // online client.
					    case STATE_OPTIONS:
							menuIndex = savedMenuIndex;
							initGrid();
							layoutGrid();
							HiscoreStore.setGridSizeIndex(gridSizeIndex);
							HiscoreStore.setHiscoreOnline(onlineFlag);
					    HiscoreStore.setHiscoreName(playerName.toString());
					    HiscoreStore.setAudioPlayFlag(audioOn);
					    HiscoreStore.setVibrationFlag(vibrateOn);
							HiscoreStore.save();
							OnlineScoreClient.setGrid(gridSizeIndex + 1);
		    
							screenState = STATE_MENU_SCROLL;
							break;
		
					    case STATE_MENU_SCROLL:
							((Activity) context).finish();
							break;
			    
					    case STATE_NEW_HISCORE:
							// The score is submitted when it beat the stored entry or when online
							// hiscores are on. A failure is ignored and the screen still returns
							// to the menu.
							if (newHiScore || onlineFlag) {
			    				try {
							    	HiscoreStore.recordScore(
					  	GameConstants.tileCounts[gridSizeIndex], 
									playerName.toString(),
							    		MemoryBoard.getScore());
			    				} catch (Exception e) {
			    					// ignore
			    				}
							}
			    			screenState = STATE_MENU_SCROLL;
		    				break;
					}
			    	
					// Every back press ends on the menu, so the menu rects become the rain
					// obstacles and the scroller starts over.
					RainEffect.setObstacles(menuRects);
		  			LcdScroller.reset();
					return true;
		
			    // Up
			    case KeyEvent.KEYCODE_DPAD_UP:
				// Each direction and fire also have a letter key: W up, Z down, A left, S right, L
				// fire.
				case KeyEvent.KEYCODE_W:
				    keyPressed[KEY_UP] = true;
				    return true;

				// Down
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_Z:
				    keyPressed[KEY_DOWN] = true;
				    return true;

			    // Left
			    case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_A:
					keyPressed[KEY_LEFT] = true;
				    return true;

				// Right
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_S:
				    keyPressed[KEY_RIGHT] = true;
				    return true;

			    // Fire
			    case KeyEvent.KEYCODE_DPAD_CENTER:
			    case KeyEvent.KEYCODE_L:
	
			    keyPressed[KEY_FIRE] = true;
				return true;
	
			    default:
				return false;
		    }
		}
	
		/**
		 * A move of more than 70 px becomes a swipe, with the horizontal axis tested first.
		 * Example: down at x 100 and up at x 200 gives -100, which is right. Shorter moves count
		 * as taps, hit-tested at the touch-down point.
		 */
		@Override
		public final boolean onTouchEvent(MotionEvent event)
		{
		    switch (event.getAction())
		    {
		    	case MotionEvent.ACTION_DOWN:
		    		touchDownX = (int) event.getX();
		    		touchDownY = (int) event.getY();

					break;

				case MotionEvent.ACTION_UP:
					float dx = touchDownX - event.getX();
					float dy = touchDownY - event.getY();
	
					if (dx < -70.0F)
					{
					    keyPressed[KEY_RIGHT] = true;
					}
					else if (dx > 70.0F)
					{
					    keyPressed[KEY_LEFT] = true;
					}
					else if (dy < -70.0F)
					{
					    keyPressed[KEY_DOWN] = true;
					}
					else if (dy > 70.0F)
					{
					    keyPressed[KEY_UP] = true;
					}
					// Touch selects menu item / game item
					else
					{
							if (dx > -70.0F && dx < 70.0F &&
							    dy > -70.0F && dy < 70.0F) {
								
							    switch (screenState)
							    {
							    case STATE_HELP:
							    case STATE_CREDITS:
				    				// A tap inside this fixed area switches between the ticker and
				    				// the paged text.
				    				if (RainEffect.contains(
				    						260,
				    						70,
				    						310,
				    						170,
				    						touchDownX, touchDownY)) {
										showingTicker = !showingTicker;
									}

				    				break;
							    case STATE_OPTIONS:
								if (RainEffect.contains(246, 405, 288, 446, touchDownX, touchDownY)) {
				    					DialogHolder.dialog.show();
				    			}
							    	
							    break;
							
								case STATE_MENU_SCROLL:
								    // The hit boxes are the three label rects grown by 10 px. The
								    // middle label fires; the other two scroll the wheel the same
								    // way the left and right keys do.
								    if (RainEffect.contains(
											menuRects[1].left - 10,
											menuRects[1].top - 10, 
											menuRects[1].right + 10,
											menuRects[1].bottom + 10,
											touchDownX,
											touchDownY))
								    {
										keyPressed[KEY_FIRE] = true;
								    }
								    else if (RainEffect.contains(
											menuRects[0].left - 10,
											menuRects[0].top - 10,
											menuRects[0].right + 10,
											menuRects[0].bottom + 10, touchDownX, touchDownY))
								    {
										keyPressed[KEY_LEFT] = true;
								    }
								    else if (RainEffect.contains(
											menuRects[2].left - 10,
											menuRects[2].top - 10, 
											menuRects[2].right + 10,
											menuRects[2].bottom + 10, touchDownX, touchDownY))
								    {
										keyPressed[KEY_RIGHT] = true;
								    }
			
								    break;
			
								case STATE_PLAYING_GAME:
					    			// A tap on the board moves the cursor to cell (touch - left) /
					    			// 33. Example: left 61 and a touch at (130, 100) give column
					    			// 2, row 1. Fire is set even for taps outside the board, which
					    			// selects the current cell.
					    			int left = 
					    	(screenWidth >> 1) - ((gridWidth * 33) >> 1);
					    				
							    // Hit valid playfield
							    if (RainEffect.contains(
										left,
										left,
										left + (gridWidth * 33),
										left + (gridHeight * 33),
										touchDownX, touchDownY))
							    {
								// Set cursor pos
								MemoryBoard.setCursor((touchDownX - left)
										/ 33, (touchDownY - left) 
										/ 33);
							    }

							    // Use the fire/enter upon this cell
							    keyPressed[KEY_FIRE] = true;

							    break;

				default: break;
							    }
							}
		    }
		    break;

		    default:
		    break;
		}

		// Returns true for every event, ACTION_DOWN included, so the view receives the rest of the
		// gesture up to ACTION_UP.
		return true;
    }
}
