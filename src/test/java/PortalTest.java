import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The portal's jobs, each from the splash, as a user goes through them. */
public class PortalTest {
    private SplashScreen splash;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void home() throws Exception {
        if (!(Launcher.getDisplayed() instanceof SplashScreen)) {
            new SplashScreen();
        }
        splash = Phone.screen(SplashScreen.class, "FREE GAMES");
    }

    /**
     * Item 0 is skipped and values go to items 1, 2 and on in order; an item that is not a
     * TextField throws ClassCastException.
     */
    private static void fill(Form form, String... values) {
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i + 1)).setString(values[i]);
        }
    }

    private static Form register(String... fields) throws Exception {
        Phone.command("Register");
        RegisterForm form = Phone.screen(RegisterForm.class, "Register please...");
        fill(form, fields);
        Phone.command("Register");
        return form;
    }

    @Test
    public void startGreetsTheStoredUser() throws Exception {
        // The first screen kept by Phone.start is checked, not the current one, because other
        // tests may already have logged a user in.
        Form first = (Form) Phone.firstScreen;
        assertEquals("FREE GAMES", first.getTitle());
        assertTrue(Phone.text(first).contains("You are not registered."));
    }

    @Test
    public void registerShowsSuccessThenRefusesTheSameNameAndABadEmail() throws Exception {
        register("alice", "secret", "alice@mail.example");
        assertEquals("Successfully registered", Phone.showing("Successfully registered as alice").getTitle());
        Phone.command("Continue");
        Phone.screen(SplashScreen.class, "FREE GAMES");

        // A repeated name gets an ERROR form, whose Continue brings back the very same register
        // form.
        Form again = register("alice", "other", "alice@mail.example");
        assertEquals("ERROR", Phone.showing("already taken").getTitle());
        Phone.command("Continue");
        assertSame(again, Phone.screen(RegisterForm.class, null));

        // An email without @ is answered with an Alert of type ERROR, not a form.
        fill(again, "alice", "other", "alice-at-mail");
        Phone.command("Register");
        assertEquals(AlertType.ERROR, Phone.screen(Alert.class, "ERROR").getType());
    }

    @Test
    public void loginStoresNameAndHashThenShowsTheAds() throws Exception {
        register("bob", "pa55", "bob@mail.example");
        Phone.screen(InfoForm.class, "Successfully registered");
        Phone.command("Continue");
        Phone.screen(SplashScreen.class, "FREE GAMES");

        Phone.command("Login");
        LoginForm login = Phone.screen(LoginForm.class, "Login please...");
        // Login with empty fields gives an ERROR alert, and OK returns to the form.
        Phone.command("Login");
        assertEquals(AlertType.ERROR, Phone.screen(Alert.class, "ERROR").getType());
        Phone.command("OK");
        Phone.screen(LoginForm.class, null);
        fill(login, "bob", "wrong");
        Phone.command("Login");
        Phone.showing("Login failed !");
        // Back returns to the same login form, whose first item now carries the failure text.
        Phone.command("Back");
        assertSame(login, Phone.screen(LoginForm.class, null));
        assertEquals("Login failed !", ((StringItem) login.get(0)).getText());

        fill(login, "bob", "pa55");
        Phone.command("Login");
        Phone.screen(AdvertiseForm.class, "Advertise");
        // The store is opened without create, so it must exist; records 1 and 2 hold the name and
        // the hashString of the password, in the order Launcher seeded them.
        RecordStore store = RecordStore.openRecordStore(Launcher.recordStoreName, false);
        assertEquals("bob", new String(store.getRecord(1)));
        assertEquals(Launcher.hashString("pa55"), new String(store.getRecord(2)));
        store.closeRecordStore();
        new SplashScreen();
        assertTrue(Phone.text(Phone.screen(SplashScreen.class, null)).contains("Welcome :bob"));
    }

    @Test
    public void enterShowsTheAdsThenTheGame() throws Exception {
        Phone.command("Enter");
        Phone.screen(AdvertiseForm.class, "Advertise");
        assertEquals(3, Launcher.getAdCount());
        for (int i = 0; i < 3; i++) {
            Phone.command("Next");
        }
        assertSame(Launcher.getCurrentScreen(), Phone.screen(RoundaboutCanvas.class, null));
    }

    @Test
    public void adsShowImageTextAndSponsorAndVisitOpensTheSponsor() throws Exception {
        Phone.command("Enter");
        AdvertiseForm first = Phone.screen(AdvertiseForm.class, "Advertise");
        // Item 0 is the image, as wide and high as Launcher's largest image size, and item 2 is
        // the sponsor link's text.
        ImageItem image = (ImageItem) first.get(0);
        assertEquals(Launcher.maxImageWidth, image.getImage().getWidth());
        assertEquals(Launcher.maxImageHeight, image.getImage().getHeight());
        assertTrue(Phone.text(first).contains("Play more free games"));
        assertEquals("http://www.sponsor-one.example", ((StringItem) first.get(2)).getText());

        Phone.command("Visit");
        // Visit is seen through Phone's message listener, which records the URL of each MIDlet
        // request message.
        Phone.await(() -> Phone.platformRequests.contains("http://www.sponsor-one.example"));
        Phone.command("Continue");
        assertSame(first, Phone.screen(AdvertiseForm.class, null));

        Phone.command("Next");
        Phone.command("Next");
        // The third ad's image is missing on the portal: its name stands in its place.
        Form third = Phone.screen(AdvertiseForm.class, null);
        assertTrue(Phone.text(third).startsWith("image : /ad3.png"));
        // adIndex is 3 because showNextAd counts each ad as it is taken.
        assertEquals(3, Launcher.getAdIndex());
    }

    @Test
    public void inviteShowsThePortalsReplyAndContinueReturnsToTheSplash() throws Exception {
        // Items 1 and 3 take the name and the mail domain, and the test expects the reply to join
        // them with @.
        Phone.command("Invite");
        InviteFriendForm invite = Phone.screen(InviteFriendForm.class, null);
        ((TextField) invite.get(1)).setString("carol");
        ((TextField) invite.get(3)).setString("mail.example");
        Phone.command("Invite");
        Phone.await(() -> Phone.text(invite).contains("Invitation sent to carol@mail.example"));
        Phone.command("Continue");
        assertSame(invite, Phone.screen(InviteFriendForm.class, null));
        Phone.command("Continue");
        assertSame(splash, Phone.screen(SplashScreen.class, null));
    }

    @Test
    public void noServerOffersRetryAndRetryTriesAgain() throws Exception {
        Phone.stopStub();
        Phone.command("Enter");
        Phone.showing("Can not connect to server !");
        Thread.sleep(300);
        Phone.startStub();
        Phone.command("Retry");
        Phone.screen(AdvertiseForm.class, "Advertise");
    }
}
