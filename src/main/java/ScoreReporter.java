/**
 * Posts a score to the online high score list through the RequestSender it is given.
 */
public final class ScoreReporter {
	/**
	 * Static and set only by the constructor; submitScore before any ScoreReporter exists fails on
	 * the null sender.
	 */
	private static RequestSender sender = null;

	public ScoreReporter(final RequestSender s) {
		sender = s;
	}

	public static void submitScore(final String name, final int score, final String scoreText) {
		sender.send("name=" + name + "&score=" + score + "&text=" + scoreText, "submitscore", 0);
	}
}
