/*
 * Robolectric tests that launch GameActivity, drive it with key and touch events, and draw frames
 * onto fresh Canvases whose shadows record the text and drawables painted. Assertions read those
 * drawings, the shared preferences, the media player and vibrator shadows, and static game fields
 * reached by reflection. start must run before any helper that touches activity or view, and
 * destroy tears the activity down after each test. Static fields outlive a restarted activity
 * within a test, so some tests set them back by reflection before starting again.
 */
package unnamed;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** One test a job of the game, each started from the launcher activity and driven as a player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameTest.FontMetrics.class)
public class GameTest {

  /** The host's legacy Paint has no font metrics: these make a line as high as the text size. */
  @Implements(Paint.class)
  public static class FontMetrics extends ShadowPaint {
    /**
     * Robolectric uses this in place of Paint.ascent for every Paint while these tests run, so a
     * line drawn from its ascent is exactly the text size high.
     */
    @Implementation
    protected float ascent() {
      return -getTextSize();
    }
  }

  /**
   * The index of a label is the item number that open takes: 0 opens PLAY GAME, 1 OPTIONS, 3
   * INSTRUCTIONS, 4 HISCORE and 5 EXIT.
   */
  private static final String[] MENU = {"PLAY GAME", "OPTIONS", "ABOUT", "INSTRUCTIONS", "HISCORE", "EXIT"};
  // The 4x4 board's left and top edge on the 320 px wide screen
  private static final int BOARD = 160 - 66;

  /**
   * A fresh directory for each test, removed afterwards; only the file dialog test puts files in
   * it.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private ActivityController<GameActivity> controller;
  private GameActivity activity;
  private View view;
  /**
   * Every MediaPlayer created in this test, added by the create listener in start; playingCount
   * scans it, and nothing here ever removes an entry.
   */
  private final List<MediaPlayer> players = new ArrayList<>();

  private void start() {
    // The players behave as a device's: a call in a wrong state throws
    ShadowMediaPlayer.setCreateListener((player, shadow) -> {
      shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
      players.add(player);
    });
    // Built after the listener is set, so players created while the activity is set up are
    // recorded too; the music test expects one playing straight after start.
    controller = Robolectric.buildActivity(GameActivity.class).setup();
    activity = controller.get();
    // The content frame's first child is the GameView set in onCreate; touches and draws go to it.
    view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @After
  public void destroy() {
    // A null controller means start never ran or the test already tore the activity down and
    // cleared it; otherwise pause, stop and destroy run in lifecycle order, which reaches
    // GameView.resetGame through onDestroy.
    if (controller != null) controller.pause().stop().destroy();
  }

  static SharedPreferences prefs() {
    // Tests seed this file before start and read it afterwards to see what the game saved.
    return RuntimeEnvironment.getApplication().getSharedPreferences("SimpsonsMemoroid", Context.MODE_PRIVATE);
  }

  /**
   * Besides reads, tests use the returned field to write static game state directly.
   */
  static Field declared(Class<?> type, String name) throws Exception {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static Object field(Class<?> type, String name) throws Exception {
    // The null receiver means this works only for static fields.
    return declared(type, name).get(null);
  }

  /**
   * Draws n frames, each on a new Canvas, and returns only the last, so its shadow history holds
   * one frame's drawing; n of 0 returns null.
   */
  private Canvas frames(int n) {
    Canvas c = null;
    while (n-- > 0) view.draw(c = new Canvas());
    return c;
  }

  /**
   * Strings come back in the order they were drawn, so list equality checks below depend on the
   * game's drawing order.
   */
  static List<String> texts(Canvas c) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++) texts.add(shadowOf(c).getDrawnTextEvent(i).text);
    return texts;
  }

  private void key(int code) {
    // A down then an up make one press; the frame after it lets the result reach the next drawing.
    activity.dispatchKeyEvent(new android.view.KeyEvent(ACTION_DOWN, code));
    activity.dispatchKeyEvent(new android.view.KeyEvent(ACTION_UP, code));
    frames(1);
  }

  private void tap(int x, int y) {
    // Both events carry the same point, so the view sees a tap with no movement.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    frames(1);
  }

  // Turns the wheel from INSTRUCTIONS, where it starts, to the item and opens it
  private Canvas open(int item) {
    // Each DPAD_DOWN moves the wheel one item toward 0 and each W one toward 5; item 1 takes two
    // downs, item 5 two Ws, item 3 none. The 15 frames after each key let the turn finish before
    // the next.
    for (int i = item; i < 3; i++) { key(KEYCODE_DPAD_DOWN); frames(15); }
    for (int i = 3; i < item; i++) { key(KEYCODE_W); frames(15); }
    key(KEYCODE_DPAD_CENTER);
    return frames(1);
  }

  private int playingCount() {
    int n = 0;
    // Paused, stopped or released players are not counted.
    for (MediaPlayer p : players) if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) n++;
    return n;
  }

  // Cells {row, column} of the two cards of the given value
  static int[][] pair(int value) throws Exception {
    // Only the top-left 4x4 of the static array is scanned; the first match fills cells[0], the
    // next cells[1], and a missing value leaves a slot null.
    int[][] values = (int[][]) field(MemoryBoard.class, "cardValues");
    int[][] cells = new int[2][];
    for (int r = 0; r < 4; r++)
      for (int c = 0; c < 4; c++)
        if (values[r][c] == value) cells[cells[0] == null ? 0 : 1] = new int[] {r, c};
    return cells;
  }

  // Plays the whole 4x4 board with the cursor keys and returns the frame after the last pair
  private Canvas playWholeGame() throws Exception {
    // The cursor is taken to start at row 0, column 0 and is tracked here in row and col; Z and
    // DPAD_UP change the row, S and A the column, and L picks.
    open(0);
    int row = 0, col = 0;
    // Both cards of each value are picked one after the other, so every second pick is a match and
    // no mismatch ever arises.
    for (int value = 1; value <= 8; value++) {
      for (int[] cell : pair(value)) {
        for (; row < cell[0]; row++) key(KEYCODE_Z);
        for (; row > cell[0]; row--) key(KEYCODE_DPAD_UP);
        for (; col < cell[1]; col++) key(KEYCODE_S);
        for (; col > cell[1]; col--) key(KEYCODE_A);
        key(KEYCODE_L);
      }
    }
    return frames(1);
  }

  @Test
  public void startsOnTheMenu() {
    start();
    // Three frames give the menu time to appear before its text and images are checked.
    Canvas c = frames(3);
    assertTrue(texts(c).containsAll(Arrays.asList(MENU)));
    String drawn = shadowOf(c).getDescription();
    assertTrue(drawn.contains("drawable/bg_"));
    assertTrue(drawn.contains("drawable/logo"));
    // The description names each drawable drawn, so the regexes require one bubble numbered 0 to 3
    // and one numbered 4 or 6.
    assertTrue(drawn.matches("(?s).*drawable/bubble_[0-3].*"));
    assertTrue(drawn.matches("(?s).*drawable/bubble_[46].*"));
  }

  @Test
  public void menuWheelTurnsOpensAndGoesBack() {
    start();
    tap(298, 430); // the side label left of the middle one: ABOUT comes to the middle
    frames(15);
    tap(160, 385); // the middle label opens it
    assertTrue(String.join("", texts(frames(1))).contains("CODING/GFX BY"));
    key(KEYCODE_BACK);
    assertTrue(texts(frames(1)).contains("PLAY GAME"));
    key(KEYCODE_BACK);
    // BACK from the menu itself finishes the activity.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void wholeGameEndsOnNewHiscoreWithTheScore() throws Exception {
    start();
    long begin = System.currentTimeMillis();
    List<String> texts = texts(playWholeGame());
    long seconds = (System.currentTimeMillis() - begin) / 1000;
    assertTrue(texts.contains("HISCORE NAME:"));
    // The score is the string drawn right after the SCORE: label.
    int score = Integer.parseInt(texts.get(texts.indexOf("SCORE:") + 1));
    // 8 pairs of 200 points, less 5 a second
    assertEquals(0, (1600 - score) % 5);
    // With 3 s elapsed, for example, the score must lie between 1585 and 1600 and be 1600 less a
    // multiple of 5.
    assertTrue(score <= 1600 && score >= 1600 - 5 * seconds);
  }

  @Test
  public void robotsZapTurnsTheFoundPairBackAndVibrates() throws Exception {
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    // Registered before start, so the game finds an accelerometer when it sets up.
    shadowOf(sensors).addSensor(accelerometer);
    start();
    open(0);
    int[][] cells = pair(1);
    // Cell centres are BOARD + 33 × index + 16; cell {1, 2} is tapped at (176, 143).
    for (int[] cell : cells) tap(BOARD + 33 * cell[1] + 16, BOARD + 33 * cell[0] + 16);
    int[][] flags = (int[][]) field(MemoryBoard.class, "cardFlags");
    // After the match the card's flag reads 1; the zap must turn it back to 0.
    assertEquals(1, flags[cells[0][0]][cells[0][1]]);

    while (BounceGame.pauseTimer < 0) frames(1);
    assertTrue(texts(frames(1)).contains("6")); // the countdown
    // Tilts the device so that the beam stops on the first card of the found pair
    while (BounceGame.pauseTimer >= 0) {
      // The target is 2 px right of and 4 px below the first card's corner, less the beam's
      // position.
      int dx = BOARD + 33 * cells[0][1] + 2 - (int) field(BounceGame.class, "ballX");
      int dy = BOARD + 33 * cells[0][0] + 4 - (int) field(BounceGame.class, "ballY");
      // Half the distance, clamped to ±3, becomes the tilt; dx of 10 and dy of -4 give x = 3 and y
      // = 2.
      float x = Math.max(-3, Math.min(3, dx / 2)), y = Math.max(-3, Math.min(3, -dy / 2));
      // The game reverses input at a wall, so the tilt is reversed as well to keep steering toward
      // the card.
      if ((boolean) field(BounceGame.class, "flipX")) x = -x;
      if ((boolean) field(BounceGame.class, "flipY")) y = -y;
      // The legacy listener gets the event's values negated
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {-x, -y, 0}).setTimestamp(1).build());
      frames(1);
    }
    frames(1);
    // The zap must vibrate for 100 ms and turn both cards of the pair back.
    assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    assertEquals(0, flags[cells[0][0]][cells[0][1]]);
    assertEquals(0, flags[cells[1][0]][cells[1][1]]);

    // Started again, the game keeps one listener on the sensor
    controller.pause().stop().destroy();
    start();
    // Exactly one listener after a restart shows the destroyed instance left none behind.
    assertEquals(1, shadowOf(sensors).getListeners().size());
  }

  @Test
  public void newHiscoreNameIsEnteredAndRecordedOffline() throws Exception {
    // Offline, the new score is written to the preferences instead of being sent.
    prefs().edit().putBoolean("HISCORE_ONLINE", false).commit();
    start();
    List<String> texts = texts(playWholeGame());
    String score = texts.get(texts.indexOf("SCORE:") + 1);
    // The name starts as ENTER: W raises E to F, S moves to the second letter, DOWN lowers N to M,
    // and BACK confirms, giving FMTER.
    key(KEYCODE_W); // E -> F
    key(KEYCODE_S);
    key(KEYCODE_DPAD_DOWN); // N -> M
    key(KEYCODE_BACK);
    // Records are stored as tile count, score and name joined by semicolons; 16 is the 4x4 board.
    assertTrue(prefs().getString("HISCORE_DATA", "").contains("16;" + score + ";FMTER"));
    assertTrue(texts(frames(1)).contains("PLAY GAME"));
  }

  @Test
  public void hiscoreTableShowsLocalEntriesOfflineAndWaitsOnline() {
    // One stored record for the 24-tile grid.
    prefs().edit().putBoolean("HISCORE_ONLINE", false).putString("HISCORE_DATA", "24;900;ALICE").commit();
    start();
    open(4);
    List<String> texts = texts(frames(1));
    // One row per grid size by tile count, largest first, as count, name and score; sizes with no
    // record show PLAYER1 with 500, while the 24 row shows the seeded record.
    assertEquals(Arrays.asList("64", "PLAYER1", "500", "48", "PLAYER1", "500", "36", "PLAYER1", "500",
        "24", "ALICE", "900", "16", "PLAYER1", "500"), texts);
    destroy();

    // With the online flag cleared the table goes online, draws LOADING... and leaves requestState
    // at 2.
    prefs().edit().clear().commit();
    start();
    open(4);
    assertTrue(texts(frames(5)).contains("LOADING..."));
    assertEquals(2, OnlineScoreClient.requestState);
  }

  @Test
  public void optionsAreSavedAndRestored() throws Exception {
    start();
    open(1);
    // On this screen Z goes to the next row, S changes the value or moves the name cursor right, W
    // raises a letter and A moves the cursor left.
    key(KEYCODE_S); // grid size 4X6
    key(KEYCODE_Z);
    key(KEYCODE_S); // offline
    key(KEYCODE_Z);
    key(KEYCODE_S); // name cursor on the first letter
    key(KEYCODE_W); // E -> D
    key(KEYCODE_A);
    key(KEYCODE_Z);
    key(KEYCODE_S); // vibrate off
    key(KEYCODE_Z);
    key(KEYCODE_S); // audio off
    key(KEYCODE_BACK);
    SharedPreferences prefs = prefs();
    // Index 1 is the grid shown as 4X6 below.
    assertEquals(1, prefs.getInt("GRID_SIZE_INDEX", 0));
    assertFalse(prefs.getBoolean("HISCORE_ONLINE", true));
    assertEquals("DNTER", prefs.getString("HISCORE_NAME", null));
    assertFalse(prefs.getBoolean("VIBRATION_FLAG", true));
    assertFalse(prefs.getBoolean("AUDIO_PLAY_FLAG", true));
    destroy();
    // A new process starts with the options' defaults
    for (String option : new String[] {"onlineFlag", "vibrateOn", "audioOn"}) declared(GameView.class, option).set(null, true);
    declared(GameView.class, "gridSizeIndex").set(null, 0);

    // The options were just set back to their defaults, so any other value shown must have come
    // from the saved preferences.
    start();
    List<String> texts = texts(open(1));
    // The screen draws each label followed by its value, row by row.
    assertEquals(Arrays.asList("GRID SIZE:", "4X6", "HISCORE:", "OFFLINE", "RX NAME:", "DNTER",
        "VIBRATE:", "OFF", "AUDIO:", "OFF"), texts);
  }

  private static List<String> labels() {
    List<String> labels = new ArrayList<>();
    // The list is read from the browser's static adapter, not from the view found in the dialog.
    for (int i = 0; i < FileBrowserView.adapter.getCount(); i++) labels.add(((ListItem) FileBrowserView.adapter.getItem(i)).label);
    return labels;
  }


  @Test
  public void fileDialogBrowsesAndSelectsAnAudioFile() throws Exception {
    // b.txt is the only file without an accepted extension and must never be listed.
    File sub = folder.newFolder("sub");
    new File(sub, "d.wav").createNewFile();
    File song = folder.newFile("a.mp3");
    folder.newFile("c.ogg");
    folder.newFile("b.txt");
    start();
    open(1);
    tap(260, 420);
    AlertDialog dialog = DialogHolder.dialog;
    assertTrue(dialog.isShowing());
    FileBrowserView browser = (FileBrowserView) findBrowser(dialog.getWindow().getDecorView());
    // The browser opens at the file system root.
    assertFalse(labels().contains("..")); // the root has no parent
    // The leading slash is dropped before splitting, so a root such as /x/y is entered by clicking
    // x, then y.
    for (String name : folder.getRoot().getAbsolutePath().substring(1).split("/")) {
      assertTrue(name, labels().contains(name));
      browser.performItemClick(null, labels().indexOf(name), 0);
    }
    // Compared as sets, since this listing's order is not checked.
    assertEquals(new HashSet<>(Arrays.asList(".", "..", "sub", "a.mp3", "c.ogg")), new HashSet<>(labels()));
    browser.performItemClick(null, labels().indexOf("sub"), 0);
    assertEquals(Arrays.asList(".", "..", "d.wav"), labels());
    browser.performItemClick(null, labels().indexOf(".."), 0);
    browser.performItemClick(null, labels().indexOf("a.mp3"), 0);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Running the main looper lets the dialog's dismissal take effect before it is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertEquals(song.getAbsolutePath(), prefs().getString("AUDIO_FILE_PATH", null));

    tap(260, 420);
    // The dialog is opened again and another file picked, but cancelling must keep the saved path.
    browser.performItemClick(null, labels().indexOf("c.ogg"), 0);
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertEquals(song.getAbsolutePath(), prefs().getString("AUDIO_FILE_PATH", null));
  }

  private static View findBrowser(View v) {
    // Depth-first search through the dialog's views; null when none is a FileBrowserView.
    if (v instanceof FileBrowserView) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = findBrowser(((ViewGroup) v).getChildAt(i));
        if (found != null) return found;
      }
    return null;
  }

  private void startWithMusic() {
    String path = "/music/song.mp3";
    // The shadow player is given media info for this path so it can load it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
    prefs().edit().putString("AUDIO_FILE_PATH", path).commit();
    start();
  }

  @Test
  public void musicPlaysTheChosenFileAndStopsWithAudioOff() throws Exception {
    // Set back as a fresh process would have it, so the start below may begin playback.
    declared(MusicPlayer.class, "paused").set(null, false); // as in a new process
    startWithMusic();
    assertEquals(1, playingCount());
    assertTrue(players.get(players.size() - 1).isLooping());
    open(1);
    // Four rows down reaches AUDIO; the first S turns it off and stops playback, the second turns
    // it on and starts it again.
    for (int i = 0; i < 4; i++) key(KEYCODE_Z);
    key(KEYCODE_S);
    assertEquals(0, playingCount());
    key(KEYCODE_S);
    assertEquals(1, playingCount());
  }

  @Test
  public void savedAudioFileThatCannotBeOpenedLeavesTheGameSilent() {
    String path = "/music/gone.mp3";
    // Opening this path throws IOException; the menu must still be drawn and an explicit play must
    // start nothing.
    ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("gone"));
    prefs().edit().putString("AUDIO_FILE_PATH", path).commit();
    start();
    assertTrue(texts(frames(3)).contains("PLAY GAME"));
    MusicPlayer.play(true);
    assertEquals(0, playingCount());
  }

  @Test
  public void aboutAndInstructionsPageOnAndBackAndSwapToTheTicker() {
    start();
    Canvas c = open(3);
    List<String> first = texts(c);
    // The first page shows only the down arrow; after Z the up arrow appears and W returns to the
    // first page.
    assertTrue(shadowOf(c).getDescription().contains("drawable/arrow_down"));
    assertFalse(shadowOf(c).getDescription().contains("drawable/arrow_up"));
    key(KEYCODE_Z);
    c = frames(1);
    assertNotEquals(first, texts(c));
    assertTrue(shadowOf(c).getDescription().contains("drawable/arrow_up"));
    key(KEYCODE_W);
    assertEquals(first, texts(frames(1)));
    tap(280, 120); // the satellite
    List<String> ticker = texts(frames(1));
    // Tapping the satellite swaps the text for the ticker, which draws one character at a time; a
    // second tap restores the page.
    assertTrue(ticker.stream().allMatch(s -> s.length() == 1));
    tap(280, 120);
    assertEquals(first, texts(frames(1)));
  }

  @Test
  public void exitFinishesAndResetReleasesTheMusic() {
    startWithMusic();
    open(5);
    assertTrue(activity.isFinishing());
    controller.pause().stop().destroy();
    // Cleared so destroy after the test does not tear the activity down a second time.
    controller = null;
    // END is the state a player reaches once released.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    assertEquals(0, playingCount());
  }
}
