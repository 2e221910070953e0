/*
 * Builds query strings for fetching or adding scores and passes each one, with a request name and
 * code, to the score client.
 */
package unnamed;

/**
 * Wrapper class for the Score API client.
 */

public final class ScoreApi {

	private static int counter = 0;
	
	public static void getScores(int version, int max) {
		// The requested range is fixed: start 0, end 5.
		String params = "vw=0";
		params += "&start=0";
		params += "&end=5";
		OnlineScoreClient.submitRequest(params, "scoreget", 2);
	}

	public static void addScore(final String pid, int score, String shape) {
		String params = "pid=" + pid;
		params += "&score=" + score;		
		params += "&scp=" + shape;
		OnlineScoreClient.submitRequest(params, "scoreadd", 1);
	}
	

}
