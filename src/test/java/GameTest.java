/*
 * One canvas, reached once through the splash, ENTER AS and the ads, serves every test, which
 * drives it with the key helper and reads or sets its fields directly. Before each test the canvas
 * must be back in its menu with state 0, so every test that starts a round ends it, or lets it
 * end, before returning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game's jobs, reached as a user reaches them: ENTER AS, the ads, then the canvas's keys. */
public class GameTest {
    static RoundaboutCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        canvas = Phone.enterGame();
    }

    @Before
    public void inMenu() throws Exception {
        Phone.await(() -> canvas.inMenu && canvas.state == 0);
    }

    @Test
    public void menuHighlightMovesAndStopsAtTheEnds() throws Exception {
        Phone.key(canvas, Phone.DOWN);
        assertEquals(1, Phone.menuIndex());
        Phone.key(canvas, Phone.UP);
        Phone.key(canvas, Phone.UP);
        assertEquals(0, Phone.menuIndex());
    }

    @Test
    public void aRoundLetsCarsInAndEndsWhenOneWaitsTooLongThenTheNewBestIsNamed() throws Exception {
        Phone.speed(canvas, 2);
        Phone.select(canvas, 0);
        assertEquals(2, canvas.state);
        Car car = Phone.waitingCar(canvas);
        int[] armKeys = {Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP};
        Phone.key(canvas, armKeys[car.direction]);
        assertTrue(car.state != 0);

        // No key is pressed after the first car goes in, so the round ends on its own and the
        // canvas returns to its menu.
        Phone.await(() -> canvas.inMenu);
        assertTrue(canvas.score > 0);
        assertEquals(5, canvas.state);
        int score = canvas.score;
        // The test expects UP, RIGHT and FIRE to save the name BAA for difficulty 2.
        Phone.key(canvas, Phone.UP);
        Phone.key(canvas, Phone.RIGHT);
        Phone.key(canvas, Phone.FIRE);
        assertEquals(6, canvas.state);
        // A fresh store object that is opened and closed holds what was saved, because open loads
        // an existing store.
        HighScoreStore store = new HighScoreStore("Roundabout");
        store.open();
        store.close();
        assertEquals(score, store.getScores()[2]);
        assertEquals("BAA", store.names[2]);
        Phone.key(canvas, Phone.LEFT);
        assertEquals(0, canvas.state);
    }

    @Test
    public void aRoundBelowTheBestGoesStraightToTheMenu() throws Exception {
        Phone.speed(canvas, 2);
        // The canvas's own array is changed in place: a best of 1000 keeps this round's score
        // below it, so the round ends straight in menu state 0.
        int[] best = (int[]) Phone.get(canvas, "bestScores");
        int kept = best[2];
        best[2] = 1000;
        Phone.select(canvas, 0);
        Phone.await(() -> canvas.inMenu);
        assertEquals(0, canvas.state);
        best[2] = kept;
    }

    @Test
    public void fireAndThePhonePauseTheRoundAndFireResumes() throws Exception {
        Phone.speed(canvas, 0);
        Phone.select(canvas, 0);
        Phone.waitingCar(canvas);
        Phone.key(canvas, Phone.FIRE);
        assertEquals(8, canvas.state);
        assertEquals("PAUSE", Phone.get(canvas, "message"));
        Phone.key(canvas, Phone.FIRE);
        assertEquals(2, canvas.state);
        // Pausing the MIDlet through the emulator's bridge puts the round in the same state 8 as
        // FIRE does.
        MIDletBridge.getMIDletAccess(Launcher.getMidlet()).pauseApp();
        assertEquals(8, canvas.state);
        Phone.key(canvas, Phone.FIRE);
        assertEquals(2, canvas.state);
        // Hidden and shown again, as after a call: the pause stays for fire.
        canvas.hideNotify();
        canvas.showNotify();
        assertEquals(8, canvas.state);
        Phone.key(canvas, Phone.FIRE);
        assertEquals(2, canvas.state);
        Phone.endRound(canvas);
    }

    @Test
    public void aLongRoundLetsCarsInPastTheLastSpeedUp() throws Exception {
        Phone.speed(canvas, 0);
        Phone.select(canvas, 0);
        Phone.waitingCar(canvas);
        // Jumping to speed level 29 and score 247 starts the round near its last speed-up, and two
        // more scored cars must still get in within ten seconds.
        canvas.speedLevel = 29;
        canvas.score = 247;
        Phone.await(() -> canvas.score >= 249);
        Phone.endRound(canvas);
    }

    @Test
    public void carsThatMeetOnTheBoardDoNotStopTheRound() throws Exception {
        Phone.speed(canvas, 0);
        Phone.select(canvas, 0);
        Car waiting = Phone.waitingCar(canvas);
        // The round is paused while the second car is added, and the next FIRE resumes it with
        // both cars on the board.
        Phone.key(canvas, Phone.FIRE);
        // A second car over the waiting one, showing another frame of its image.
        Car other = new Car(canvas.getWidth() >> 1, canvas.getHeight() >> 1, waiting.direction, 0, 1);
        other.screenX = waiting.screenX;
        other.screenY = waiting.screenY;
        other.setFrame(1);
        canvas.cars.addElement(other);
        // waitingCar reads only the first carCount cars, so the count rises with the add.
        canvas.carCount++;
        Phone.key(canvas, Phone.FIRE);
        Phone.endRound(canvas);
    }

    @Test
    public void speedCyclesAndIsSavedInTheSettingsStore() throws Exception {
        int first = canvas.difficulty;
        // Three picks of entry 1 cycle the speed through all values back to the first, for example
        // 2, then 0, 1, 2, and each pick writes it as text to the store's first value.
        for (int i = 1; i <= 3; i++) {
            Phone.select(canvas, 1);
            assertEquals((first + i) % 3, canvas.difficulty);
            SettingsStore settings = new SettingsStore("Settings");
            settings.open();
            settings.close();
            assertEquals(String.valueOf(canvas.difficulty), settings.getValues()[0]);
        }
        // Shown again, as after a restart, the canvas takes the speed from the store.
        canvas.difficulty = (first + 1) % 3;
        canvas.showNotify();
        assertEquals(first, canvas.difficulty);
    }

    @Test
    public void highscoreHelpAndInfoShowTheirScreensAndReturn() throws Exception {
        Phone.select(canvas, 2);
        assertEquals(4, canvas.state);
        Phone.key(canvas, Phone.FIRE);
        assertEquals(0, canvas.state);
        // Fire held until help is up: its release must not leave help opening again.
        Phone.key(canvas, Phone.DOWN);
        Phone.key(canvas, Phone.FIRE, 150);
        Phone.screen(HelpAlert.class, "Help");
        Thread.sleep(500);
        Phone.command("OK");
        // The canvas shows its splash again; the phone may deliver its hide notice late, which
        // leaves the pause screen up, and fire goes on from there.
        Thread.sleep(2500);
        if (canvas.state == 8) {
            Phone.key(canvas, Phone.FIRE);
        }
        Phone.await(() -> canvas.state == 0);
        Thread.sleep(500);
        // The canvas must be displayed again before the menu takes keys for entry 4.
        assertSame(canvas, Launcher.getDisplayed());
        Phone.select(canvas, 4);
        assertEquals(7, canvas.state);
        Phone.key(canvas, Phone.FIRE);
        assertEquals(0, canvas.state);
    }
}
