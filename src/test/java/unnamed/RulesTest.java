/*
 * Robolectric tests that call the game's static classes directly, with no activity: board scoring
 * and zapping, score parsing and sorting, the hiscore store, the online client's guards, text
 * wrapping, the bounce game's states, the LCD scroller and the rain. Because all this state is
 * static, each test first configures what it uses, and reflection helpers borrowed from GameTest
 * read private fields.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameTest.declared;
import static unnamed.GameTest.field;
import static unnamed.GameTest.pair;
import static unnamed.GameTest.texts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import se.jompe.gaming.android.R;

/** The rules, branches and error paths that the game's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  private static int pick(int[] cell) {
    // Cells are {row, column} but setCursor takes column first; in every assertion here the pick
    // returns the number of pairs found so far.
    MemoryBoard.setCursor(cell[1], cell[0]);
    return MemoryBoard.selectCard();
  }

  @Test
  public void memoryBoardScoresMatchesTurnsMismatchesBackAndPenalisesSeenCards() throws Exception {
    MemoryBoard.configure(8, 8, 320, 470, null);
    MemoryBoard.setBoardSize(4, 4);
    MemoryBoard.resetTimer();
    int[][] flags = (int[][]) field(MemoryBoard.class, "cardFlags");
    int[][] a = pair(1), b = pair(2), c = pair(3);

    assertEquals(0, pick(a[0]));
    assertEquals(1, pick(a[1]));
    // One match scores 200.
    assertEquals(200, MemoryBoard.getScore());
    assertTrue(MemoryBoard.hasPairAt(a[1][1], a[1][0]));
    assertFalse(MemoryBoard.hasPairAt(b[0][1], b[0][0]));

    // A mismatch stays up until the cursor moves; no penalty for cards not seen before
    pick(b[0]);
    assertEquals(1, pick(c[0]));
    assertEquals(1, flags[c[0][0]][c[0][1]]);
    MemoryBoard.moveCursor(1, 0);
    // Moving the cursor turns both mismatched cards from 1 to 2.
    assertEquals(2, flags[b[0][0]][b[0][1]]);
    assertEquals(2, flags[c[0][0]][c[0][1]]);
    assertEquals(200, MemoryBoard.getScore());

    // ...or for 2 s; a card seen before costs 160 on the 4x4 board
    pick(b[0]);
    pick(c[1]);
    // Backdating the mismatch by 2001 ms makes checkMismatchTimeout see more than 2 s pass without
    // sleeping.
    declared(MemoryBoard.class, "mismatchMillis").set(null, System.currentTimeMillis() - 2001);
    MemoryBoard.checkMismatchTimeout();
    assertEquals(2, flags[c[1][0]][c[1][1]]);
    // 200 less 160 leaves 40.
    assertEquals(40, MemoryBoard.getScore());
  }

  @Test
  public void memoryBoardZapTurnsFoundPairsBack() throws Exception {
    MemoryBoard.configure(8, 8, 320, 470, null);
    MemoryBoard.setBoardSize(4, 4);
    int[][] flags = (int[][]) field(MemoryBoard.class, "cardFlags");
    // With no pair found the call must neither fail nor change a card.
    MemoryBoard.unmatchRandomPairs(3); // nothing found: nothing to turn
    int[][] a = pair(1), b = pair(2);
    pick(a[0]);
    pick(a[1]);
    pick(b[0]);
    assertEquals(2, pick(b[1]));
    // Asked for three with only two found, it turns both back, and the pair count restarts: the
    // next two picks return 0 and 1.
    MemoryBoard.unmatchRandomPairs(3);
    for (int[] cell : new int[][] {a[0], a[1], b[0], b[1]}) assertEquals(0, flags[cell[0]][cell[1]]);
    assertFalse(MemoryBoard.hasPairAt(a[0][1], a[0][0]));
    assertEquals(0, pick(a[0]));
    assertEquals(1, pick(a[1]));
  }

  private static ScoreRecord record(int id, int score, String name) {
    return ScoreUtil.parseLine(id + ";" + score + ";" + name);
  }

  private static String names(Vector entries) {
    StringBuilder names = new StringBuilder();
    for (Object e : entries) names.append(((ScoreRecord) e).name).append(' ');
    return names.toString().trim();
  }

  @Test
  public void scoreUtilParsesAndSortsDescendingKeepingTies() {
    ScoreRecord r = record(24, 700, "BOB");
    assertEquals(24, r.tileCount);
    assertEquals(700, r.score);
    assertEquals("BOB", r.name);
    try {
      // A line with two fields throws, since the name field is missing.
      ScoreUtil.parseLine("24;700");
      fail();
    } catch (ArrayIndexOutOfBoundsException expected) {
    }
    Vector entries = new Vector(Arrays.asList(record(16, 300, "A"), record(64, 100, "B"), record(24, 900, "C"), record(64, 300, "D")));
    ScoreUtil.sortEntries(entries, 1);
    // Sort 1 is by tile count, largest first; the two 64 records keep their order though D scored
    // more.
    assertEquals("B D C A", names(entries));
    ScoreUtil.sortEntries(entries, 2);
    // Sort 2 is by score, highest first; D and A, both 300, keep their earlier order.
    assertEquals("C D A B", names(entries));
  }

  @Test
  public void hiscoreStoreRecordsOfflineAndReadsTheOnlineResponse() throws Exception {
    Vector entries = new Vector();
    // With no stored data, nothing is local after saving, and refreshing fills one PLAYER1 per
    // grid size.
    HiscoreStore.load(RuntimeEnvironment.getApplication(), entries);
    HiscoreStore.setHiscoreOnline(false);
    HiscoreStore.save();
    assertTrue(HiscoreStore.isLocalEmpty());
    HiscoreStore.refreshEntries(16);
    assertEquals("PLAYER1 PLAYER1 PLAYER1 PLAYER1 PLAYER1", names(entries)); // one a grid size
    HiscoreStore.recordScore(24, "BOB", 700);

    Vector reloaded = new Vector();
    HiscoreStore.load(RuntimeEnvironment.getApplication(), reloaded);
    HiscoreStore.refreshEntries(16);
    // Index 3 is the 24-tile slot in the order 64, 48, 36, 24, 16, so the recorded score lands
    // there.
    assertEquals("PLAYER1 PLAYER1 PLAYER1 BOB PLAYER1", names(reloaded));
    assertEquals(700, ((ScoreRecord) reloaded.get(3)).score);

    HiscoreStore.setHiscoreOnline(true);
    // The response holds score and name pairs; with requestState 3 they are read in, sorted in
    // with the 500 placeholders so 900 comes first and 400 last, and requestState drops to 2.
    OnlineScoreClient.responseBuffer.replace(0, OnlineScoreClient.responseBuffer.length(), "400;ANN;900;BEN");
    OnlineScoreClient.requestState = 3;
    assertTrue(HiscoreStore.refreshEntries(16));
    assertEquals("BEN PLAYER1 PLAYER1 PLAYER1 ANN", names(reloaded));
    assertEquals(2, OnlineScoreClient.requestState);
  }

  @Test
  public void onlineScoreClientRefusesWithoutPasswordOrWhilePending() throws Exception {
    // No request may leave this machine: the worker stops before any is made
    OnlineScoreClient.running = false;
    Thread.sleep(300);
    OnlineScoreClient.start(94, 17, "");
    // An empty password refuses every request.
    assertFalse(OnlineScoreClient.submitRequest("vw=0", "scoreget", 2));
    OnlineScoreClient.start(94, 17, "secret");
    assertTrue(OnlineScoreClient.submitRequest("vw=0&start=0", "scoreget", 2));
    // A request takes the state to 1, and a second is refused until reset.
    assertEquals(1, OnlineScoreClient.requestState);
    assertFalse(OnlineScoreClient.submitRequest("vw=0", "scoreget", 2));
    OnlineScoreClient.reset();
    // A query with an empty value is still accepted.
    assertTrue(OnlineScoreClient.submitRequest("pid=BOB&scp=", "scoreadd", 1)); // a key with no value
    OnlineScoreClient.start(94, 17, "");
    OnlineScoreClient.reset();

    OnlineScoreClient.responseBuffer.replace(0, OnlineScoreClient.responseBuffer.length(), "12 4x");
    // The first four characters are digits and a space and pass; five take in the x, and six are
    // more than the buffer holds.
    assertTrue(OnlineScoreClient.isDigitPrefix(4));
    assertFalse(OnlineScoreClient.isDigitPrefix(5));
    assertFalse(OnlineScoreClient.isDigitPrefix(6));
  }

  private static List<String> wrap(String text, int from, int[] next) {
    Canvas c = new Canvas();
    // Returns where the next call should resume, or -1 once all the text is drawn; next passes it
    // out.
    next[0] = TextWrapper.drawWrapped(c, new Paint(), text, from, 20, 0, 8, 140, 20);
    return texts(c);
  }

  @Test
  public void textWrapperBreaksAtSpacesAndHashesAndGoesOnAfterSixLines() {
    // The host's legacy Paint measures a character as 1 px: lines are under 8 characters
    int[] next = new int[1];
    // A hash breaks the line as a space does but is not drawn.
    assertEquals(Arrays.asList("ONE TWO", "THREE", "FOUR", "FIVE"), wrap("ONE TWO#THREE FOUR FIVE", 0, next));
    assertEquals(-1, next[0]);
    // A word too long for a line is cut at seven characters.
    assertEquals(Arrays.asList("ABCDEFG", "HIJKL"), wrap("ABCDEFGHIJKL", 0, next)); // a word wider than the line
    String text = "L1A L1B L2A L2B L3A L3B L4A L4B L5A L5B L6A L6B L7A L7B L8A L8B";
    assertEquals(6, wrap(text, 0, next).size());
    // Each word and its space take four characters, so six lines use twelve words and the next
    // starts at 48.
    assertEquals(48, next[0]);
    assertEquals(Arrays.asList("L7A L7B", "L8A L8B"), wrap(text, next[0], next));
    assertEquals(-1, next[0]);
  }

  private static int state() throws Exception {
    return (int) field(BounceGame.class, "state");
  }

  @Test
  public void bounceGameRunsItsStatesInOrderAndFlipsInputAtThePauseWalls() throws Exception {
    BounceGame.init(320, 470, null, null, null, null, null, null);
    BounceGame.setArea(94, 94, 136, 136, 0);
    int frames = 0;
    while (state() == 1) { BounceGame.update(0, 0); frames++; }
    // State 1 lasts more than 250 updates, state 2 exactly 201, and then state 3 begins.
    assertTrue(frames > 250);
    for (frames = 0; state() == 2; frames++) BounceGame.update(0, 0);
    assertEquals(201, frames);
    assertEquals(3, state());

    // Pushed right, the beam is held at the wall and the input turns round
    int right = 94 + 136 - 30;
    while ((int) field(BounceGame.class, "ballX") <= right) BounceGame.update(10, 0);
    BounceGame.update(10, 0);
    // Here right is 200; pushed past it, the beam is held 20 px back at 180 and flipX is set.
    assertEquals(right - 20, (int) field(BounceGame.class, "ballX"));
    assertTrue((boolean) field(BounceGame.class, "flipX"));
    // A negative second argument moves the beam down; past 202 it is held at 182 and flipY is set.
    int bottom = 94 + 136 - 28;
    while ((int) field(BounceGame.class, "ballY") <= bottom) BounceGame.update(0, -10);
    BounceGame.update(0, -10);
    assertEquals(bottom - 20, (int) field(BounceGame.class, "ballY"));
    assertTrue((boolean) field(BounceGame.class, "flipY"));

    while (BounceGame.pauseTimer >= 0) BounceGame.update(0, 0);
    assertEquals(4, state());
    // When pauseTimer goes negative the game moves to state 4 with bounceTimer at bounceTicks, and
    // within 1000 updates it returns to state 1.
    assertEquals(BounceGame.bounceTicks, BounceGame.bounceTimer);
    for (frames = 0; state() == 4 && frames < 1000; frames++) BounceGame.update(0, 0);
    assertEquals(1, state());
  }

  private static int lit() throws Exception {
    int n = 0;
    // Counts lit pixels in the scroller's display.
    for (boolean pixel : (boolean[]) field(LcdScroller.class, "pixels")) if (pixel) n++;
    return n;
  }

  @Test
  public void lcdScrollerTogglesTheWaveAndSkipsUnknownCharacters() throws Exception {
    String alphabet = "@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\ufffd]~\ufffd !\"#$%&'()*+,-./0123456789:;<=>?";
    LcdScroller.load(RuntimeEnvironment.getApplication(), R.raw.funky_drummer_a, "aa#A", null, 2, alphabet);
    for (int i = 0; i < 16; i++) LcdScroller.step();
    // The lowercase letters are not in the alphabet string; after 16 steps nothing is lit and no
    // wave runs.
    assertEquals(0, lit());
    assertFalse((boolean) field(LcdScroller.class, "waving"));
    for (int i = 0; i < 8; i++) LcdScroller.step();
    assertTrue((boolean) field(LcdScroller.class, "waving"));
    // Eight more steps start the wave and light pixels.
    assertTrue(lit() > 0);
  }

  @Test
  public void rainDropsAreHeldByObstacles() throws Exception {
    RainEffect.init(320, 470, new Rect[] {new Rect(0, 0, 320, 470)}, null);
    int[] y = (int[]) field(RainEffect.class, "rowY");
    int[] before = y.clone();
    RainEffect.update();
    // An obstacle over the whole screen holds every row where it was.
    assertArrayEquals(before, y);
    RainEffect.setObstacles(new Rect[0]);
    RainEffect.update();
    // Without obstacles each row rises 2 px, wrapping by the screen height; a row at 1 moves to
    // 469.
    for (int i = 0; i < y.length; i++) assertTrue(y[i] == before[i] - 2 || y[i] == before[i] - 2 + 470);
  }
}
