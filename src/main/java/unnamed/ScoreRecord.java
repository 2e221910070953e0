package unnamed;

/**
 * Class used to map parsed score data records.
 */

public final class ScoreRecord { 

	/**
	 * Filled by ScoreUtil.parseEntry from fields in id, score, name order.
	 */
	int playerId;
	String name;
	int score;

}
