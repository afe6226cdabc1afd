/*
 * Collects a user name and password, sends them to the login URL on a ConnectionThread with the
 * password hashed, and handles the reply in handleResponse. Items are read by position: 0 is a
 * status line, 1 the user name and 2 the password, and RegisterForm relies on that order when it
 * appends item 3. A reply that contains the separator after its first character counts as success:
 * the name and hashed password are stored, the reply is parsed, and ads are loaded and shown. Any
 * other non-null reply shows a failure form.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class LoginForm extends Form implements ResponseHandler, CommandListener {

  public LoginForm(String title) {
    super(title);
    StringItem emptySpace = new StringItem("", "");
    append(emptySpace);
    append(new TextField("User name : ", "", 20, TextField.ANY));
    append(new TextField("Password : ", "", 20, TextField.PASSWORD));

    setCommandListener(this);

    addCommand(backCommand);
    addCommand(loginCommand);
  }


private ConnectionThread connection = null;


  /**
   * Field initializers run before the constructor body, so this holds whatever screen was shown
   * when the form was built; Back returns there.
   */
  private Displayable homeScreen = Launcher.getDisplayed();


  /**
   * Always returns false; the outcome arrives later through handleResponse.
   */
  public final boolean login(String username, String password) {

    System.out.println("Connecting with username = " + username);


		Launcher.readGameId();
		String url =  Launcher.buildLoginUrl(username, password);
		connection = new ConnectionThread(url,this);


		return false;

	}

	public static Command loginCommand = new Command("Login", Command.OK, 1);
	private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	public static Command backCommand = new Command("Back", Command.BACK, 1);

	public void commandAction(Command c, Displayable s) {
		if (c == loginCommand) {
			TextField usernameField = (TextField) get(1);
			TextField passwordField = (TextField) get(2);
			// Both fields must be non-empty; otherwise an error alert is shown and nothing is
			// sent.
			if (
				usernameField.getString().length() != 0
				&&
				passwordField.getString().length() != 0
			) {
				login(
					usernameField.getString(),
					Launcher.hashString(passwordField.getString())
				);
			} else {
				Alert emptyFields = new Alert(
					"ERROR", "User name or password, \n can not be empty!", null, AlertType.ERROR
				);
				Launcher.showScreen(emptyFields);
			}
		}


		if (c == backCommand) {
			Launcher.showScreen(homeScreen);
		}

		if (c == cancelCommand) {

			connection.closeConnection();
		}

	}

	public String handleResponse(String s) {

		System.out.println("ACTION LOGIN FORM :: String response from server :: " + s);
		if (s != null) {
			StringItem statusLine = (StringItem) get(0);
			TextField usernameField = (TextField) get(1);
			TextField passwordField = (TextField) get(2);
			System.out.println("Index of separator = " + s.indexOf(ConnectionThread.separator));
			// An index of 0 or -1 counts as failure, so a reply that starts with the separator is
			// treated as a failed login.
			if (s.indexOf(ConnectionThread.separator) > 0) {

				// Names of 1 or 2 characters can still log in but are not stored.
				if (usernameField.getString().length() > 2) {
					// We can save the username for later exit / entry
					try {
						// The store is opened without create, so a missing store raises
						// RecordStoreNotFoundException, which is caught and printed, and nothing
						// is saved; records 1 and 2 must already exist for setRecord to succeed.
						Launcher.recordStore = RecordStore.openRecordStore(Launcher.recordStoreName, false);
						byte[] b = usernameField.getString().getBytes();
						Launcher.recordStore.setRecord(1, b, 0, b.length);
						// Stores the same hash that was sent, computed again from the field.
						byte[] b1 = Launcher.hashString(passwordField.getString()).getBytes();
						Launcher.recordStore.setRecord(2, b1, 0, b1.length);
						Launcher.recordStore.closeRecordStore();
					} catch (RecordStoreFullException recordStoreFullException) {
						recordStoreFullException.printStackTrace();
					} catch (RecordStoreNotFoundException recordStoreNotFoundException) {
						recordStoreNotFoundException.printStackTrace();
					} catch (RecordStoreException recordStoreException) {
						recordStoreException.printStackTrace();
					}
				}

				connection.parseResponse(s);

				System.out.println("SPARSANO OK !!! ");


				Launcher.loadAds();
        System.out.println("AD ARRAY CREATED OK !!! ");
				Launcher.showAds();
			} else {
				System.out.println("Login failed ! ");
				System.out.println("Server response = " + s);
				// The failure form gets this login form as its previous screen, and the typed
				// values stay in place.
				Form loginFailedForm = new InfoForm(this);
				loginFailedForm.append("Login failed !");
				loginFailedForm.addCommand(InfoForm.continueCommand);
				loginFailedForm.addCommand(InfoForm.backCommand);

				statusLine.setText("Login failed !");

				Launcher.showScreen(loginFailedForm);
			}
		}
		return null;
	}
}
