/*
 * Checks that send returns false, with one status per missing setting, until client id, password
 * and game id are set, and that accepted sends report their result later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** RequestSender's refusals before it sends, and the status it reads from the score API. */
public class RequestSenderTest {
    @Test
    public void refusesWithoutClientPasswordOrGameThenReadsTheStatus() throws Exception {
        Phone.startStub();
        RequestSender sender = new RequestSender();
        // Missing client id gives 101, then missing password 102, then missing game 100.
        assertFalse(sender.send("score=5", "submitscore", 0));
        assertEquals(101, RequestSender.status);
        RequestSender.setClientId(7);
        assertFalse(sender.send("score=5", "submitscore", 0));
        assertEquals(102, RequestSender.status);
        RequestSender.setPassword("secret");
        assertFalse(sender.send("score=5", "submitscore", 0));
        assertEquals(100, RequestSender.status);

        RequestSender.setGameId(62);
        assertTrue(sender.send("score=5", "submitscore", 0));
        // Status is read only once state reaches 1, because send returns before the reply arrives;
        // this body has no name field, so 104 is expected.
        Phone.await(() -> RequestSender.state == 1);
        assertEquals(104, RequestSender.status);
        assertTrue(sender.send("name=AAA&score=5", "submitscore", 0));
        Phone.await(() -> RequestSender.state == 1);
        assertEquals(0, RequestSender.status);
        assertEquals("stored, 1 scores for 62/0 from client 7", Phone.get(RequestSender.class, "message"));

        Phone.stopStub();
        // With the stub stopped, send still accepts the request, and the failure appears later as
        // status 2.
        assertTrue(sender.send("name=AAA&score=5", "submitscore", 0));
        Phone.await(() -> RequestSender.status == 2);
    }
}
