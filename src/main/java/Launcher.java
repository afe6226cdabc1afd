/*
 * The constructor stores the MIDlet, display and game screen, takes the ad image limits from a
 * FullScreenCanvas, seeds the store on first run and then creates the splash. Each record read
 * opens and closes the store anew. The URL builders join portalUrl, the current gameId and their
 * arguments unchanged. Ads flow from setPendingAds through loadAds into forms, which showAds and
 * showNextAd step through with adIndex, and adShown decides where an empty list leads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The portal's hub: keeps the MIDlet, its display and the game screen, the portal's record store
 * (1 = user name, 2 = password hash, 3 = game id), the portal URLs and the ads. All static but
 * the constructor, which Roundabout.startApp calls once.
 */
public final class Launcher {
	public static RecordStore recordStore = null;
	public static String recordStoreName = "Portal";
	public static int maxImageWidth = 0;
	public static int maxImageHeight = 0;
	private static String portalUrl = "https://wap.portal.example/";
	private static String gameId = "61";
	private static MIDlet midlet = null;
	private static Display display = null;
	private static Displayable gameScreen = null;
	private static Vector pendingAds = new Vector();
	private static Vector ads = new Vector();
	private static int adIndex = 0;
	private static boolean adShown = false;

	public Launcher(MIDlet m, Displayable game) {
		midlet = m;
		display = Display.getDisplay(m);
		gameScreen = game;
		// The canvas serves only to measure: its rightX and bottomY become the largest ad image
		// size.
		FullScreenCanvas canvas = new FullScreenCanvas(this);
		maxImageWidth = canvas.rightX;
		maxImageHeight = canvas.bottomY;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			// A new store gets three records whose ids follow the order of defaults, 1 to 3, which
			// readUserName, readHash and readGameId rely on.
			if (recordStore.getNumRecords() == 0) {
				String[] defaults = {"unregistered", "", gameId};
				for (int i = 0; i < defaults.length; ++i) {
					byte[] b = defaults[i].getBytes();
					recordStore.addRecord(b, 0, b.length);
				}
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		new SplashScreen();
	}

	/**
	 * Any RecordStoreException, an unknown id among them, reads as an empty string.
	 */
	private static String readRecord(int id) {
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			byte[] b = recordStore.getRecord(id);
			recordStore.closeRecordStore();
			// An empty record reads back as null.
			return b == null ? "" : new String(b);
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String readUserName() {
		return readRecord(1);
	}

	public static String readHash() {
		return readRecord(2);
	}

	public static String readGameId() {
		// Also replaces the static gameId, so every URL built afterwards carries the stored id
		// instead of the default.
		gameId = readRecord(3);
		return gameId;
	}

	/**
	 * Feeds the string's default-charset bytes to Md5Digest, collects 16 bytes through finish and
	 * returns HexCodec's hex text of them.
	 */
	public static String hashString(String s) {
		Md5Digest digest = new Md5Digest();
		byte[] b = s.getBytes();
		digest.update(b, 0, b.length);
		byte[] hash = new byte[16];
		digest.finish(hash, 0);
		return new String(HexCodec.toHex(hash));
	}

	public static String buildLoginUrl(String user, String hash) {
		return portalUrl + "login.php?gid=" + gameId + "&user=" + user + "&pass=" + hash;
	}

	public static String buildRegisterUrl(String user, String hash, String email) {
		return portalUrl + "register.php?gid=" + gameId + "&user=" + user + "&pass=" + hash
				+ "&email=" + email;
	}

	public static String buildEmailUrl(String email) {
		return portalUrl + "invite.php?gid=" + gameId + "&email=" + email;
	}

	public static String buildVisitAdUrl(String adId) {
		return portalUrl + "visit.php?gid=" + gameId + "&ad=" + adId;
	}

	public static void showScreen(Displayable d) {
		display.setCurrent(d);
	}

	public static Displayable getDisplayed() {
		return display.getCurrent();
	}

	public static MIDlet getMidlet() {
		return midlet;
	}

	public static Displayable getCurrentScreen() {
		return gameScreen;
	}

	public static void exit() {
		midlet.notifyDestroyed();
	}

	public static void onNetworkStart() {
		System.gc();
	}

	public static void setPendingAds(Vector v) {
		pendingAds = v;
	}

	/**
	 * Makes one AdvertiseForm of each complete group of four: id, image (an ImageItem, or the
	 * image's name when it could not be loaded), text and sponsor link.
	 */
	public static void loadAds() {
		ads = new Vector();
		// Only whole groups of four are used: with 10 elements the groups start at 0 and 4, and at
		// i = 8 the test 11 < 10 fails, dropping the last two.
		for (int i = 0; i + 3 < pendingAds.size(); i += 4) {
			String id = (String) pendingAds.elementAt(i);
			Object image = pendingAds.elementAt(i + 1);
			String text = (String) pendingAds.elementAt(i + 2);
			String link = (String) pendingAds.elementAt(i + 3);
			AdvertiseForm ad;
			if (image instanceof ImageItem) {
				ad = new AdvertiseForm(id, (ImageItem) image, text, link);
			} else {
				ad = new AdvertiseForm(id, (String) image, text, link);
			}
			ad.setVisitUrl(link);
			ads.addElement(ad);
		}
	}

	/**
	 * With no ads, adShown picks the end: the MIDlet exits after forceShowAds, and otherwise the
	 * game screen returns.
	 */
	public static void showAds() {
		adIndex = 0;
		if (ads.size() > 0) {
			showNextAd();
		} else if (adShown) {
			exit();
		} else {
			showScreen(gameScreen);
		}
	}

	public static void showNextAd() {
		// adIndex counts the ads taken, so after the last one it equals getAdCount; callers
		// compare the two before asking for more.
		showScreen((Displayable) ads.elementAt(adIndex++));
	}

	public static int getAdIndex() {
		return adIndex;
	}

	public static int getAdCount() {
		return ads.size();
	}

	public static void setAdShown(boolean shown) {
		adShown = shown;
	}

	public static boolean isAdShown() {
		return adShown;
	}

	public static void forceShowAds() {
		adShown = true;
		showAds();
	}
}
