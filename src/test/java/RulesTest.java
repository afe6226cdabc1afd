/*
 * Checks the rules the game relies on: the lowercase hex MD5 password hash, trimming of sponsor
 * links, stores that keep values between instances, and the order of states a car passes through
 * once released.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: hashing, sponsor links, the stores and a car's path. */
public class RulesTest {
    /**
     * Runs once for the whole class, not before each test.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }

    @Test
    public void passwordHashIsMd5InLowercaseHexAcrossPaddingAndBlocks() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Launcher.hashString(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Launcher.hashString("abc"));
        // 55 bytes, the 0x80 byte and the 8-byte length fill exactly one 64-byte block; 56 bytes
        // push the length into a second block, and 64 bytes need a whole extra block for padding.
        assertEquals("ef1772b6dff9a122358552954ad0df65", Launcher.hashString(repeat("a", 55)));
        assertEquals("3b0c8ac703f828b04c6c197006d17218", Launcher.hashString(repeat("a", 56)));
        assertEquals("014842d480b571495a4a0363793f7367", Launcher.hashString(repeat("a", 64)));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", Launcher.hashString(repeat("1234567890", 8)));
    }

    @Test
    public void sponsorLinkIsTrimmedByItsFirstAndLastCharacter() throws Exception {
        // Only a leading newline and a trailing CR LF pair are dropped; a link without them comes
        // back unchanged.
        String[][] cases = {
            {"http://a.example", "http://a.example"},
            {"\nhttp://b.example", "http://b.example"},
            {"http://c.example\r\n", "http://c.example"},
            {"\nhttp://d.example\r\n", "http://d.example"},
        };
        for (String[] c : cases) {
            AdvertiseForm ad = new AdvertiseForm();
            ad.setVisitUrl(c[0]);
            assertEquals(c[1], Phone.get(ad, "visitUrl"));
        }
    }

    @Test
    public void storesKeepWhatIsWrittenAcrossInstances() throws Exception {
        // Written through one instance and read through a fresh one after open and close, so the
        // value must come from storage; indexes 0 and 1 keep "0" and "AAA".
        new SettingsStore("TestSettings").updateValue(2, "HELLO");
        SettingsStore settings = new SettingsStore("TestSettings");
        settings.open();
        settings.close();
        assertArrayEquals(new String[] {"0", "AAA", "HELLO"}, settings.getValues());

        new HighScoreStore("TestScores").setScore(42, 1, "ZED");
        HighScoreStore scores = new HighScoreStore("TestScores");
        scores.open();
        scores.close();
        assertArrayEquals(new int[] {0, 42, 0}, scores.getScores());
        assertEquals("ZED", scores.names[1]);
    }

    @Test
    public void carEntersWaitsUntilReleasedThenCirclesAndLeaves() {
        Car car = new Car(88, 110, 1, 3, 0);
        car.state = 1;
        for (int i = 0; i < 16; i++) {
            car.update();
        }
        assertEquals(0, car.state);
        // Sixteen updates have already taken the car from state 1 to waiting state 0; more updates
        // only advance tick.
        car.update();
        car.update();
        assertEquals(2, car.tick);
        assertEquals(0, car.state);
        car.released = true;
        List<Integer> states = new ArrayList<>();
        // The 5000-update cap makes a car that never reaches state 7 fail the assertion instead of
        // looping forever; only changes of state are recorded.
        for (int i = 0; i < 5000 && car.state != 7; i++) {
            car.update();
            if (states.isEmpty() || states.get(states.size() - 1) != car.state) {
                states.add(car.state);
            }
        }
        assertEquals(java.util.Arrays.asList(2, 4, 3, 5, 7), states);
    }
}
