/*
 * Shows one advertisement as a form with Next and Visit commands, and sends the user to the next
 * ad, to an end screen, or out to a sponsor page. Pressing Visit on the form first reports the
 * click by starting a ConnectionThread with this form as its handler. handleResponse then opens
 * visitUrl through the MIDlet's platformRequest. The end screen built after the last ad uses this
 * form as the item listener for its two links, so the item commandAction opens either visitUrl or
 * wapUrl. visitUrl must be set, by setVisitUrl or by the end screen, before any of these paths
 * run.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class AdvertiseForm extends Form implements ResponseHandler,
		CommandListener, ItemCommandListener {
	/**
	 * The handlers compare Command objects by identity, so visitCommand and visitWapCommand stay
	 * distinct even though they share label, type and priority.
	 */
	private Command nextCommand;
	private Command visitCommand;
	private Command visitWapCommand;
	private String visitUrl;
	private String adId;

	private String wapUrl = "http://wap.gameportal.example";

	/**
	 * Builds the commands only. Nothing is appended and no listener or command is attached, so
	 * this form reacts to nothing until a caller attaches commands.
	 */
	public AdvertiseForm() {

		super("Advertise");
		this.nextCommand = new Command("Next ", Command.CANCEL, 0);
		this.visitCommand = new Command("Visit ", Command.OK, 1);
		this.visitWapCommand = new Command("Visit ", Command.OK, 1);
	}

	/**
	 * Shows a ready ImageItem, the ad text and a left-aligned sponsor link, and stores adId
	 * unchanged.
	 */
	public AdvertiseForm(String adId,
			final ImageItem imageItem, final String text, final String link) {
		super("Advertise");
		this.nextCommand = new Command("Next ", Command.CANCEL, 0);
		this.visitCommand = new Command("Visit ", Command.OK, 1);
		this.visitWapCommand = new Command("Visit ", Command.OK, 1);
		this.adId = adId;

		this.append(imageItem);
		this.append(text);
		try {
			final StringItem si = new StringItem("Visit sponsor : ", link);
			si.setLayout(Item.LAYOUT_LEFT);
			this.append(si);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.setCommandListener(this);
		this.addCommand(this.nextCommand);
		this.addCommand(this.visitCommand);
	}

	/**
	 * Variant for an ad whose image was not loaded, so the image URL is shown as plain text. The
	 * first seven characters of adId are dropped, so an adId shorter than seven throws
	 * StringIndexOutOfBoundsException; the log line prints the full, untrimmed id.
	 */
	public AdvertiseForm(String adId, final String imageUrl,
			final String text, final String link) {
		super("Advertise");
		this.nextCommand = new Command("Next ", Command.CANCEL, 0);
		this.visitCommand = new Command("Visit ", Command.OK, 1);
		this.visitWapCommand = new Command("Visit ", Command.OK, 1);

		this.adId = adId.substring(7);

		System.out.println("ADVERTISE ID !!! :  " + adId);

		this.append("image : " + imageUrl + "\n");
		this.append(text);
		try {
			final StringItem si = new StringItem("Visit sponsor : ", link);
			si.setLayout(Item.LAYOUT_LEFT);
			this.append(si);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.setCommandListener(this);
		this.addCommand(this.nextCommand);
		this.addCommand(this.visitCommand);
	}

	/**
	 * Trims the raw url by looking at its first and last characters. If the last character is in
	 * A-Z or a-z the end is kept, otherwise the last two characters are cut; a first character
	 * other than h or H is cut. Example: a url with one extra leading character and ending in a
	 * letter loses only that character, and one starting with h and ending in a carriage return
	 * and line feed loses those two. An empty url throws on charAt.
	 */
	public final void setVisitUrl(final String url) {

		final char lastChar = url.charAt( url.length()-1 );
		final char firstChar = url.charAt(0);
		
		this.visitUrl	= url;

		if( ( lastChar > '@' && lastChar < '[' ) || ( lastChar > '`' && lastChar < '{' )){
			if( firstChar == 'h' || firstChar == 'H'){
				this.visitUrl = url;
			}
			else{
				this.visitUrl = url.substring(1);
			}
		}else if( firstChar == 'h' || firstChar == 'H' ){
			this.visitUrl = url.substring(0, url.length() - 2);
		}
		else{
			this.visitUrl = url.substring(1, url.length() - 2);
		}
	}

	public final void commandAction(final Command command,
			final Displayable displayable) {

		if (command == this.nextCommand) {
			// While ads remain, shows the next one. After the last one, the end screen appears
			// only if an ad was shown; otherwise the current screen is shown again.
			if (Launcher.getAdIndex() < Launcher.getAdCount()) {
				Launcher.showNextAd();
			} else if (Launcher.isAdShown()) {
				final InfoForm infoForm = new InfoForm();
				infoForm.setTitle("End screen");
				infoForm.removeContinueCommand();
				infoForm.addExitCommand();
				try {
					infoForm.append(new ImageItem("", Image
							.createImage("/FWlogo.png"), ImageItem.LAYOUT_CENTER
							| ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER,
							"Gameportal.example"));
				} catch (IOException ioe) {
					System.out.println("Can not find image : FWlogo.png");
					ioe.printStackTrace();
				}
				infoForm.append("Thank you for playing games !");
				final StringItem item = new StringItem(null, null);
				item.setText("www.gameportal.example");
				// The WWW link reuses visitCommand, so choosing it calls the item handler below,
				// which opens this replaced visitUrl rather than the ad's.
				this.visitUrl = "http://www.gameportal.example";
				item.setLabel("Visit WWW portal : ");
				item.setLayout(Item.LAYOUT_LEFT);
				item.setItemCommandListener(this);
				item.addCommand(this.visitCommand);
				infoForm.append(item);

				final StringItem sit = new StringItem(null, null);
				sit.setText("wap.gameportal.example");
				sit.setLabel("Visit WAP : ");
				sit.setLayout(Item.LAYOUT_LEFT);
				sit.setItemCommandListener(this);
				sit.addCommand(this.visitWapCommand);
				infoForm.append(sit);

				Launcher.showScreen(infoForm);
			} else {
				Launcher.showScreen(Launcher.getCurrentScreen());
			}
		}
		// Reports the click to the server. The sponsor page is opened later, in handleResponse,
		// once the reply arrives.
		if (command == this.visitCommand) {
			new ConnectionThread(
					Launcher.buildVisitAdUrl(this.adId),
					this);
		}
	}

	public final void commandAction(final Command command, final Item item) {
		if (command == this.visitCommand) {
			try {

				// platformRequest returns true when the MIDlet must exit before the platform can
				// handle the request, which is why the application exits.
				final boolean app = Launcher.getMidlet()
						.platformRequest(this.visitUrl);

				if (app) {
					Launcher.exit();
				}
			} catch (ConnectionNotFoundException e) {
				final Alert alert = new Alert("Error");
				alert.setString("Can't find URL : " + this.visitUrl);
				Launcher.showScreen(alert);
				e.printStackTrace();
			}

		}
		if (command == this.visitWapCommand) {
			try {

				final boolean app = Launcher.getMidlet()
						.platformRequest(wapUrl);

				if (app) {
					Launcher.exit();
				}
			} catch (ConnectionNotFoundException e) {
				final Alert alert = new Alert("Error");
				alert.setString("Can't find URL : " + wapUrl);
				Launcher.showScreen(alert);
				e.printStackTrace();
			}

		}
	}

	/**
	 * Called by ConnectionThread after the click report. The response content is only printed,
	 * then visitUrl is opened with the same exit and error handling as the item handler. Always
	 * returns null.
	 */
	@Override
	public final String handleResponse(String response) {
		System.out.println(response);
		try {
			System.out
					.println("Sporočeno na server da je bil narejen click... ");
			final boolean app = Launcher.getMidlet()
					.platformRequest(this.visitUrl);

			if (app) {
				Launcher.exit();
			}
		} catch (ConnectionNotFoundException e) {
			final Alert alert = new Alert("Error");
			alert.setString("Can't find URL : " + this.visitUrl);
			Launcher.showScreen(alert);
			e.printStackTrace();
		}
		return null;
	}
}
