/*
 * Stores the game options and the high scores in SharedPreferences, and fills a Vector of
 * ScoreRecord that the caller owns for display. load must run first, because it binds both the
 * preferences and that Vector. Local scores are stored in HISCORE_DATA as semicolon-separated
 * triples of tileCount, score and name. In online mode, scores go to ScoreApi, and lists are read
 * from OnlineScoreClient's response as score and name pairs. refreshEntries rebuilds the Vector,
 * and recordScore then edits one of its records and writes every record back.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public final class HiscoreStore {
  /**
   * Namn på ljudfil att spela
   */
  private static String audioFilePath;
  /**
   * Ska spelaren ha vibration på?
   */
  private static boolean vibrationFlag;

  /**
   * Ska ljudfilen spelas, medan spelaren spelar?
   */
  private static boolean audioPlayFlag;

  /**
   * Index till vilken spelplansvariant som är vald
   */
  private static int gridSizeIndex;

  /**
   * Spelarens valda namn
   */
  private static String hiscoreName;

  /**
   * Ska hiscore vara på webben, eller på enheten?
   */
  private static boolean hiscoreOnline;

  /**
   * A scratch buffer shared by load, recordScore and refreshEntries; each of them empties it
   * before use.
   */
  private static StringBuffer dataBuffer = new StringBuffer("");
  private static SharedPreferences prefs;
  /**
   * The caller's Vector given to load. refreshEntries clears and refills it, and recordScore
   * changes its records in place.
   */
  private static Vector hiscoreEntries;


  /**
   * Writes all six option fields in one commit. High scores are written separately by recordScore.
   */
  public static void save() {
    SharedPreferences.Editor ed = prefs.edit();

    ed.putBoolean("HISCORE_ONLINE", hiscoreOnline);
    ed.putInt("GRID_SIZE_INDEX", gridSizeIndex);
    ed.putString("HISCORE_NAME", hiscoreName);
    ed.putString("AUDIO_FILE_PATH", audioFilePath);
    ed.putBoolean("AUDIO_PLAY_FLAG", audioPlayFlag);
    ed.putBoolean("VIBRATION_FLAG", vibrationFlag);

    ed.commit();
    System.gc();
  }

  public static void setGridSizeIndex(int gridSizeIndex) {
    HiscoreStore.gridSizeIndex = gridSizeIndex;
  }

  /**
   * In local mode this overwrites the name and score of the first record with the same tileCount,
   * so refreshEntries must already have filled the Vector with a record for that size. It then
   * rewrites HISCORE_DATA from every record.
   */
  public static void recordScore(int tileCount, String name, int score) {
    if (hiscoreOnline == false) {
      ScoreRecord entry = null;

      for (int i = 0; i < hiscoreEntries.size(); i++) {
        ScoreRecord candidate = (ScoreRecord) hiscoreEntries.elementAt(i);
        if (candidate.tileCount == tileCount) {
          entry = candidate;
          break;
        }
      }

      entry.name = name;
      entry.score = score;

      dataBuffer.delete(0, dataBuffer.length());

      // The loop walks backwards, so records (16,700,ANN) then (24,500,BO) are stored as
      // "24;500;BO;16;700;ANN" once the trailing separator is removed.
      for (int i = hiscoreEntries.size() - 1; i >= 0; i--) {
        entry = (ScoreRecord) hiscoreEntries.elementAt(i);
        dataBuffer.append(entry.tileCount + ";" + entry.score +
            ";" + entry.name).append(";");
      }

      dataBuffer.deleteCharAt(dataBuffer.length() - 1);

      SharedPreferences.Editor ed = prefs.edit();
      ed.putString("HISCORE_DATA", dataBuffer.toString());
      ed.commit();
      System.gc();
    } else {
      // The online path sends the score both as an int and as its decimal string, and changes no
      // local data.
      ScoreApi.addScore(name, score, Integer.toString(score));
    }
  }

  /**
   * Must run before any other method that touches prefs or the entries Vector. Missing keys take
   * the defaults given here, and if reading throws, the catch sets the option fields to those same
   * defaults.
   */
  public static void load(Context context, Vector hiscoreEntries) {
    HiscoreStore.hiscoreEntries = hiscoreEntries;

    prefs = context.getSharedPreferences(
        "SimpsonsMemoroid", Context.MODE_PRIVATE);

    dataBuffer.delete(0, dataBuffer.length());
    try {
      dataBuffer.append(prefs.getString("HISCORE_DATA", ""));
      hiscoreOnline = prefs.getBoolean("HISCORE_ONLINE", true);
      hiscoreName = prefs.getString("HISCORE_NAME", "ENTER");
      gridSizeIndex = prefs.getInt("GRID_SIZE_INDEX", 0);
      audioFilePath = prefs.getString("AUDIO_FILE_PATH", null);
      audioPlayFlag = prefs.getBoolean("AUDIO_PLAY_FLAG", true);
      vibrationFlag = prefs.getBoolean("VIBRATION_FLAG", true);
    } catch (Exception e) {
      hiscoreOnline = true;
      hiscoreName = "ENTER";
      gridSizeIndex = 0;
      audioFilePath = null;
      audioPlayFlag = true;
      vibrationFlag = true;
    }
  }

  public static void setHiscoreName(String hiscoreName) {
    HiscoreStore.hiscoreName = hiscoreName;
  }

  public static void setHiscoreOnline(boolean hiscoreOnline) {
    HiscoreStore.hiscoreOnline = hiscoreOnline;
  }

  public static void setAudioFilePath(String audioFilePath) {
    HiscoreStore.audioFilePath = audioFilePath;
  }

  public static void setVibrationFlag(boolean vibrationFlag) {
    HiscoreStore.vibrationFlag = vibrationFlag;
  }

  public static boolean isHiscoreOnline() {
    return hiscoreOnline;
  }

  /**
   * Rebuilds the entries Vector and returns true once it is ready. Online, the result follows
   * OnlineScoreClient.requestState: while a request is pending it returns false; when the client
   * is idle it asks ScoreApi for five scores and returns false so the caller polls again; when a
   * response is ready it parses it. The Vector is cleared first, so it stays empty while false is
   * returned.
   */
  public static boolean refreshEntries(int tileCount) {
    hiscoreEntries.clear();

    dataBuffer.delete(0, dataBuffer.length());
    if (hiscoreOnline) {
      switch (OnlineScoreClient.requestState) {
        case 1:
          return false;
        case 2:
          ScoreApi.getScores(0, 5);
          return false;
        case 3:
          // reset puts the state back to idle and closes only the reader, so responseBuffer is
          // still intact for the copy below.
          OnlineScoreClient.reset();
          dataBuffer.append(OnlineScoreClient.responseBuffer);
          break;
        default:
          break;
      }
    } else {
      dataBuffer.append(prefs.getString("HISCORE_DATA", ""));
    }

    // Local data splits into tileCount;score;name triples, and online data into score;name pairs.
    String[] data = dataBuffer.toString().split(";");

    if (hiscoreOnline) {
      if (data.length >= 2) {
        // Every parsed pair gets the requested tileCount; for example "900;ANN;750;BO" yields two
        // records with scores 900 and 750.
        for (int n = 0; n < data.length; n += 2) {
          ScoreRecord e = new ScoreRecord();
          e.tileCount = tileCount;
          e.score = Integer.parseInt(data[n]);
          e.name = data[n + 1];
          hiscoreEntries.add(e);
        }
      }
      // Pads the list to five entries with 500-point placeholder records.
      for (int j = hiscoreEntries.size(); j < 5; j++) {
        hiscoreEntries.add(ScoreUtil.parseLine(tileCount + ";500;" + "PLAYER1"));
      }
    } else {
      if (data.length >= 3) {
        for (int m = 0; m < data.length; m += 3) {
          ScoreRecord e = ScoreUtil.parseEntry(data, m);
          hiscoreEntries.add(e);
        }
      }
      // Collects the board sizes that already have a record, so each size in
      // GameConstants.tileCounts gets a placeholder only when it has none.
      Set storedTileCounts = new HashSet();
      for (int l = hiscoreEntries.size() - 1; l >= 0; l--) {
        ScoreRecord e = (ScoreRecord) hiscoreEntries.elementAt(l);
        storedTileCounts.add(e.tileCount);
      }
      for (int k = GameConstants.tileCounts.length - 1; k >= 0; k--) {
        if (storedTileCounts.contains(GameConstants.tileCounts[k])) {
          continue;
        }
        hiscoreEntries.add(
            ScoreUtil.parseLine(GameConstants.tileCounts[k]
                + ";500;" + "PLAYER1"));
      }
    }
    // ScoreUtil.sortEntries receives 2 for online lists and 1 for local ones.
    ScoreUtil.sortEntries(hiscoreEntries, hiscoreOnline ? 2 : 1);

    System.gc();

    return true;
  }

  public static String getHiscoreName() {
    return hiscoreName;
  }

  public static void setAudioPlayFlag(boolean audioPlayFlag) {
    HiscoreStore.audioPlayFlag = audioPlayFlag;
  }

  public static int getGridSizeIndex() {
    return gridSizeIndex;
  }

  /**
   * True only in local mode with an empty Vector; in online mode it always returns false.
   */
  public static boolean isLocalEmpty() {
    return hiscoreOnline == false && hiscoreEntries.size() == 0;
  }

  public static String getAudioFilePath() {
    return audioFilePath;
  }

  public static boolean isAudioPlayFlag() {
    return audioPlayFlag;
  }

  public static boolean isVibrationFlag() {
    return vibrationFlag;
  }

}
