package unnamed;

/**
 * Class used to map parsed score data records.
 */

public final class ScoreRecord { 

	/**
	 * Filled by ScoreUtil.parseEntry from fields in tile count, score, name order.
	 */
	int tileCount;
	String name;
	int score;

}
