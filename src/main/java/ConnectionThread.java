/*
 * Fetches one URL over HTTP on a background thread while a connecting screen with a running gauge
 * is shown, then passes the body to a ResponseHandler. The constructor starts a new Thread
 * wrapping this object, so run executes on that thread. The body is read only when the server
 * reports a positive content length, and resumeResponse trims an HTML wrapper before calling the
 * handler. On failure the user gets a screen whose Retry starts a fresh ConnectionThread with the
 * same url and handler, and whose Exit ends the application. parseResponse and loadImage turn a
 * star-separated ad list into items for Launcher, reusing the connection and stream fields.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

public final class ConnectionThread extends Thread implements CommandListener {
	private DataInputStream responseStream;
	private HttpConnection connection;
	private Command cmRetry;
	private Command cmExit;
	/**
	 * Field delimiter for parseResponse. It is static and non-final, so changing it affects every
	 * instance.
	 */
	static String separator = "*";
	private String url;
	private ResponseHandler listener;
	private String response;

	public ConnectionThread(final String url,
			final ResponseHandler listener) {
		this.responseStream = null;
		this.connection = null;
		this.cmRetry = new Command("Retry", Command.OK, 1);
		this.cmExit = new Command("Exit", Command.CANCEL, 1);
		this.response = null;
		this.url = url;
		this.listener = listener;
		Launcher.onNetworkStart();
		final Thread t = new Thread(this);
		// Logs only the part after the first 37 characters. A url shorter than that throws here,
		// before the thread starts.
		System.out.println("Connection :: call url : "
				+ url.substring(37));
		t.start();
	}

	public final void run() {
		final Gauge gauge = new Gauge("Connecting to server...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		gauge.setLayout(Item.LAYOUT_CENTER);
		final InfoForm connectingForm = new InfoForm();
		connectingForm.initInfo();
		connectingForm.addExitCommand();
		connectingForm.append(gauge);
		Launcher.onNetworkStart();
		Launcher.showScreen(connectingForm);
		gauge.setLayout(Item.LAYOUT_CENTER);
		this.response = null;
		gauge.setValue(Gauge.INCREMENTAL_UPDATING);
		try {
			gauge.setValue(Gauge.CONTINUOUS_RUNNING);
			this.connection = (HttpConnection) Connector
					.open(this.url);
			// getLength returns -1 when the length is unknown. Any non-positive value is handled
			// as a failed connection rather than read to end of stream.
			final int length = (int) this.connection.getLength();
			if (length > 0) {
				gauge.setLabel("Opening data input stream...");
				this.responseStream = this.connection.openDataInputStream();
				// readFully blocks until exactly length bytes arrive, or throws EOFException,
				// which lands in the catch below. new String decodes with the platform default
				// encoding.
				final byte[] array = new byte[length];
				gauge.setLabel("Reading data from server...");
				this.responseStream.readFully(array);
				this.response = new String(array);
			} else {
				final InfoForm infoForm = new InfoForm();
				infoForm.initInfo();
				infoForm.append("Can not connect to server ! \n Please check the GPRS settings on your phone .");
				infoForm.addCommand(this.cmRetry);
				infoForm.addCommand(this.cmExit);
				infoForm.setCommandListener(this);
				Launcher.showScreen(infoForm);
				if (this.response != null) {
					System.out.println("Calling resume method");
					this.resumeResponse();
					return;
				}
			}
			if (this.responseStream != null) {
				this.responseStream.close();
			}
			if (this.connection != null) {
				gauge.setLabel("Connection closed. \n Processing data.");
				this.connection.close();
			}
		} catch (Exception ex) {
			// If the response was already read, for example when closing fails, it is still
			// delivered. A SecurityException, which Connector.open throws when network permission
			// is denied, shows a permission form with Retry and returns. Other exceptions fall
			// through to the failure form.
			this.closeConnection();

			if (this.response != null) {
				System.out
						.println("Kličem RESUME() ...    @-> Catch : if ( this.getStringResponse() != null ) )");
				System.out.println("String response : " + this.response);
				this.resumeResponse();
				return;
			}
			if (ex instanceof SecurityException) {
				final InfoForm permissionForm = new InfoForm();
				permissionForm
						.append("When phone is asking for permission to access the internet and using airtime, please allow it .");
				permissionForm.initInfo();
				permissionForm.addExitCommand();
				Launcher.showScreen(permissionForm);
				permissionForm.addCommand(this.cmRetry);
				permissionForm.setCommandListener(this);
				return;
			}
		}
		// Reached with a null response after a non-positive length or a non-security exception.
		if (this.response == null) {
			final InfoForm failedForm = new InfoForm();
			failedForm
					.append("Can not connect to server ! \n Please check the GPRS settings on your phone .");
			failedForm.initInfo();
			failedForm.addCommand(this.cmRetry);
			failedForm.addCommand(this.cmExit);
			failedForm.setCommandListener(this);
			Launcher.showScreen(failedForm);
		} else {
			System.out
					.println("@162 :: String response is not null ... calling resume method of Connect ...  ");
			this.resumeResponse();
		}
	}

	/**
	 * Takes the text after an optional "<body>" marker and does nothing unless a separator appears
	 * after index 0. Every field whose 1-based position is 2 modulo 4 (the 2nd, 6th and so on) is
	 * treated as an image: it becomes an ImageItem, or on failure its text from the last '/' on.
	 * The text after the last separator becomes the final element, and the Vector goes to
	 * Launcher.setPendingAds. Example: "id*pic*text*link*id2" gives id, the image or its text for
	 * pic, text, link, id2.
	 */
	public final void parseResponse( String sReply) {

		System.out.println("~ getterString : " + sReply);
		System.err.println("parseStringToAdVector");
		int index = 0;

		if ((index = sReply.indexOf("<body>")) > -1) {
			sReply = sReply.substring(index + "<body>".length());
		}
		System.out.println("~ getterString : " + sReply);

		try {
			if (sReply.length() > 0) {

				final Vector v = new Vector();
				if (sReply.indexOf(ConnectionThread.separator) <= 0) {
					return;
				}
				ImageItem imageItem = null;
				String field = null;
				// fieldNumber counts fields from 1 across the whole reply. The loop stops when the
				// next separator sits at index 0, that is at an empty field, and the rest,
				// separators included, becomes one final element.
				int fieldNumber = 0;

				// dokler se ne konča seznam oglasov
				while(sReply.indexOf(ConnectionThread.separator) > 0){

					// odreži na mestu kjer se loči oglas
					final int end = sReply.indexOf(ConnectionThread.separator);
					field = sReply.substring(0, end);
					fieldNumber++;
					if ((fieldNumber % 4) == 2){
						if( (imageItem = this.loadImage(field.substring(Math.max(0, field.indexOf("http://"))))) != null){
							System.out.println("@Connect @parseStringToAdVector :: Counter Image Item  " + fieldNumber);
							v.addElement(imageItem);
						}
						else{
							field = field.substring(Math.max(0, field.lastIndexOf('/')), field.length());
							v.addElement(field);
						}
					}else{
						v.addElement(field);
					}

					System.out.println("Getter string : " + sReply );
					sReply = sReply.substring(end+1, sReply.length());
					System.out.println("Cutted getter string : " + sReply );
				}
			v.addElement(sReply);

			Launcher.setPendingAds(v);
		}
		} catch (Exception ex) {
			System.out
					.println("Error @ CONNECT @ parseStringToAdVector ("
							+ sReply + ")");
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when the length is not positive or loading fails. An image over the Launcher
	 * maximum in either dimension is scaled to exactly maxImageWidth by maxImageHeight, without
	 * keeping its aspect ratio. The shared connection and stream fields are overwritten here and
	 * closed in finally.
	 */
	private ImageItem loadImage(final String imageUrl) {
		ImageItem item = null;
		try {
			this.connection = (HttpConnection) Connector
					.open(imageUrl);
			final int length = (int) this.connection.getLength();
			Image image = null;
			if (length > 0) {
				this.responseStream = this.connection.openDataInputStream();
				final byte[] array = new byte[length];
				this.responseStream.readFully(array);
				image = Image.createImage(array, 0, length);

				if (image.getHeight() > Launcher.maxImageHeight
						|| image.getWidth() > Launcher.maxImageWidth) {
					image = resize(image, Launcher.maxImageWidth, Launcher.maxImageHeight);
				}
				item = new ImageItem("", image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);
			}
		} catch (Exception ex) {
			System.out.println("Immutable image ! Src to image ="
					+ imageUrl);
			ex.printStackTrace();
			item = null;
		} finally {
			this.closeConnection();
		}
		return item;
	}

	/**
	 * Nearest-neighbour scaling of the image to the given size.
	 */
	private static Image resize(final Image src, final int width,
			final int height) {
		// Reads the source pixel at integer-scaled coordinates. Example: shrinking 200 pixels wide
		// to 100, target x 3 reads source x 3*200/100 = 6. The final true keeps the alpha channel
		// that getRGB read.
		final int srcWidth = src.getWidth();
		final int srcHeight = src.getHeight();
		final int[] srcPixels = new int[srcWidth * srcHeight];
		src.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		final int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			final int srcY = y * srcHeight / height;
			for (int x = 0; x < width; x++) {
				pixels[width * y + x] = srcPixels[srcWidth * srcY + x * srcWidth / width];
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}
	
	/**
	 * If the reply contains "<html>", keeps only the text after it, up to "<script" when that is
	 * present and otherwise up to "</html>". With neither end marker the reply passes unchanged.
	 * Errors, including those thrown by the handler, are printed and swallowed.
	 */
	private void resumeResponse() {
		try {
			int index = 0;
			if ((index = this.response.indexOf("<html>")) > -1) {
				int end = 0;
				if( this.response.indexOf("<script") > -1)
					end = this.response.indexOf("<script");
				else
					end = this.response.indexOf("</html>");
				if (end > -1)
					this.response = this.response.substring(index
							+ "<html>".length(), end);
			}
			System.out.println("Server response in Connection = "
					+ this.response);
			if (this.listener != null) {

				this.listener.handleResponse(this.response);
			}
		} catch (Exception ex) {
			System.out.println("Error @ CONNECT @ RESUME method ... pa je to res ta metoda");
			ex.printStackTrace();
		}
	}
	/**
	 * Close the communication: the input stream and the connection.
	 */
	public final void closeConnection() {
		// Close failures are only printed. The fields are not cleared, so a later call closes the
		// same objects again.
		if (this.responseStream != null) {
			try {
				this.responseStream.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	public final void commandAction(final Command command,
			final Displayable displayable) {
		// Starts a new ConnectionThread for the same url and handler. The alert stays visible
		// until the new thread's run replaces it with the connecting form.
		if (command == this.cmRetry) {
			final Alert alert = new Alert("Reconnecting...");
			alert.setString("Reconnecting. Please wait...");
			alert.setType(AlertType.INFO);
			Launcher.showScreen(alert);
			new ConnectionThread(this.url, this.listener);
		}
		if (command == this.cmExit) {
			Launcher.exit();
		}
		// Forms built with addExitCommand carry InfoForm's static exitCommand, which arrives here
		// because this object is their listener.
		if (command == InfoForm.exitCommand) {
			Launcher.exit();
		}
	}
}
