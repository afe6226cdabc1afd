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

public final class ConnectionThread extends Thread implements CommandListener {
	private DataInputStream RxIn;
	private HttpConnection connection;
	private Command cmRetry;
	private Command cmExit;
	static String sTerminator = "*";
	private String url;
	private ResponseHandler listener;
	private String response;

	public ConnectionThread(final String url,
			final ResponseHandler listener) {
		this.RxIn = null;
		this.connection = null;
		this.cmRetry = new Command("Retry", 4, 1);
		this.cmExit = new Command("Exit", 3, 1);
		this.response = null;
		this.url = url;
		this.listener = listener;
		Launcher.onNetworkStart();
		final Thread t = new Thread(this);
		System.out.println("Connection :: call url : "
				+ url.substring(37));
		t.start();
	}

	public final void run() {
		final Gauge gauge = new Gauge("Connecting to server...", false, -1, 2);
		gauge.setLayout(3);
		final InfoForm previous = new InfoForm();
		previous.initInfo();
		previous.addExitCommand();
		previous.append(gauge);
		Launcher.onNetworkStart();
		Launcher.showScreen(previous);
		gauge.setLayout(3);
		this.response = null;
		gauge.setValue(3);
		try {
			gauge.setValue(2);
			this.connection = (HttpConnection) Connector
					.open(this.url);
			final int n = (int) this.connection.getLength();
			if (n > 0) {
				gauge.setLabel("Opening data input stream...");
				this.RxIn = this.connection.openDataInputStream();
				final byte[] array = new byte[n];
				gauge.setLabel("Reading data from server...");
				this.RxIn.readFully(array);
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
			if (this.RxIn != null) {
				this.RxIn.close();
			}
			if (this.connection != null) {
				gauge.setLabel("Connection closed. \n Processing data.");
				this.connection.close();
			}
		} catch (Exception ex) {
			this.closeConnection();

			if (this.response != null) {
				System.out
						.println("Kličem RESUME() ...    @-> Catch : if ( this.getStringResponse() != null ) )");
				System.out.println("String response : " + this.response);
				this.resumeResponse();
				return;
			}
			if (ex instanceof SecurityException) {
				final InfoForm infoForm2 = new InfoForm();
				infoForm2
						.append("When phone is asking for permission to access the internet and using airtime, please allow it .");
				infoForm2.initInfo();
				infoForm2.addExitCommand();
				Launcher.showScreen(infoForm2);
				infoForm2.addCommand(this.cmRetry);
				infoForm2.setCommandListener(this);
				return;
			}
		}
		if (this.response == null) {
			final InfoForm infoForm3 = new InfoForm();
			infoForm3
					.append("Can not connect to server ! \n Please check the GPRS settings on your phone .");
			infoForm3.initInfo();
			infoForm3.addCommand(this.cmRetry);
			infoForm3.addCommand(this.cmExit);
			infoForm3.setCommandListener(this);
			Launcher.showScreen(infoForm3);
		} else {
			System.out
					.println("@162 :: String response is not null ... calling resume method of Connect ...  ");
			this.resumeResponse();
		}
	}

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
				if (sReply.indexOf(ConnectionThread.sTerminator) <= 0) {
					return;
				}
				ImageItem ii = null;
				String s = null;
				int i = 0;

				// dokler se ne konča seznam oglasov
				while(sReply.indexOf(ConnectionThread.sTerminator) > 0){

					// odreži na mestu kjer se loči oglas
					final int n2 = sReply.indexOf(ConnectionThread.sTerminator);
					s = sReply.substring(0, n2);
					i++;
					if ((i % 4) == 2){
						if( (ii = this.loadImage(s.substring(Math.max(0, s.indexOf("http://"))))) != null){
							System.out.println("@Connect @parseStringToAdVector :: Counter Image Item  " + i);
							v.addElement(ii);
						}
						else{
							s = s.substring(Math.max(0, s.lastIndexOf('/')), s.length());
							v.addElement(s);
						}
					}else{
						v.addElement(s);
					}

					System.out.println("Getter string : " + sReply );
					sReply = sReply.substring(n2+1, sReply.length());
					System.out.println("Cutted getter string : " + sReply );
				}
			v.addElement(sReply);

			Launcher.setPendingAds(v);
		}
		} catch (Exception ex3) {
			System.out
					.println("Error @ CONNECT @ parseStringToAdVector ("
							+ sReply + ")");
			ex3.printStackTrace();
		}
	}

	private ImageItem loadImage(final String s) {
		ImageItem item = null;
		try {
			this.connection = (HttpConnection) Connector
					.open(s);
			final int n = (int) this.connection.getLength();
			Image scanImage = null;
			if (n > 0) {
				this.RxIn = this.connection.openDataInputStream();
				final byte[] array = new byte[n];
				this.RxIn.readFully(array);
				scanImage = Image.createImage(array, 0, n);

				if (scanImage.getHeight() > Launcher.maxImageHeight
						|| scanImage.getWidth() > Launcher.maxImageWidth) {
					scanImage = resize(scanImage, Launcher.maxImageWidth, Launcher.maxImageHeight);
				}
				item = new ImageItem("", scanImage, 515, null);
			}
		} catch (Exception ex) {
			System.out.println("Immutable image ! Src to image ="
					+ s);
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
		} catch (Exception ex2) {
			System.out.println("Error @ CONNECT @ RESUME method ... pa je to res ta metoda");
			ex2.printStackTrace();
		}
	}
	/**
	 * Close the communication: the input stream and the connection.
	 */
	public final void closeConnection() {
		if (this.RxIn != null) {
			try {
				this.RxIn.close();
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
		if (command == InfoForm.exitCommand) {
			Launcher.exit();
		}
	}
}
