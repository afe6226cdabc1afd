import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A new best, named, then SUBMIT? YES posts it for its level; with no server it fails. Fire on the
 * result leads to the menu, also after a round that fire paused and resumed.
 */
public class ScoreOnlineTest {
    static void submitNewBest(RoundaboutCanvas canvas, String expected, boolean pausedOnce) throws Exception {
        ((int[]) Phone.get(canvas, "bestScores"))[2] = 0;
        Phone.select(canvas, 0);
        if (pausedOnce) {
            // Two fires on a waiting car pause and resume the round; the result must still follow.
            Phone.waitingCar(canvas);
            Phone.key(canvas, Phone.FIRE);
            Phone.key(canvas, Phone.FIRE);
        }
        Phone.await(() -> canvas.inMenu && canvas.state == 5);
        Phone.key(canvas, Phone.FIRE);
        Phone.key(canvas, Phone.RIGHT);
        Phone.await(() -> canvas.state == 8);
        assertEquals(expected, Phone.get(canvas, "message"));
        Phone.key(canvas, Phone.FIRE);
        assertEquals(0, canvas.state);
    }

    @Test
    public void yesPostsTheScoreForTheLevelAndShowsTheResult() throws Exception {
        Phone.start();
        RoundaboutCanvas canvas = Phone.enterGame();
        Phone.speed(canvas, 2);
        submitNewBest(canvas, "SCORE ONLINE", true);
        assertEquals("stored, 1 scores for 61/3 from client 15", Phone.get(RequestSender.class, "message"));
        // With the server gone, the same steps end in "SENDING FAILED!", and fire still returns to
        // state 0.
        Phone.stopStub();
        submitNewBest(canvas, "SENDING FAILED!", false);
    }
}
