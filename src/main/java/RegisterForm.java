/*
 * Reuses the login form's status line, user name and password items and adds an email field as
 * item 3. It swaps the inherited Login and Back commands for its own Register and Back. Register
 * checks the inputs and sends the name, hashed password and email on a ConnectionThread. The reply
 * text then decides between a success form that leads to the screen shown at construction and an
 * error form that leads back here.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RegisterForm extends LoginForm implements CommandListener {

	/**
	 * These fields hide the inherited static commands of the same names, so commandAction compares
	 * against these instances.
	 */
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private Command registerCommand = new Command("Register", Command.SCREEN, 1);

	private ConnectionThread connection;

	private Displayable homeScreen;

	public RegisterForm(String title) {
		super(title);
		append(new TextField("Email : ", "", 200, TextField.EMAILADDR));

		removeCommand(LoginForm.loginCommand);
		removeCommand(LoginForm.backCommand);

		// Read after super(title), so this is the screen shown while the form is being built.
		homeScreen = Launcher.getDisplayed();

		addCommand(registerCommand);
		addCommand(backCommand);
	}

	public final void commandAction(Command c, Displayable s) {

		if (c == registerCommand) {

			TextField usernameField = (TextField) get(1);
			TextField passwordField = (TextField) get(2);
			TextField emailField = (TextField) get(3);
			if (
					usernameField.getString().length() != 0
					&&
					passwordField.getString().length() != 0
					&&
					emailField.getString().indexOf("@") > 0
					&&
					emailField.getString().indexOf(".") > 0
			) {
				String username = usernameField.getString();
				String password = Launcher.hashString(passwordField.getString());
				String email = emailField.getString();
				String url = Launcher.buildRegisterUrl(username, password, email);
				connection = new ConnectionThread(url, this);
			} else {

				Alert emptyFields = new Alert(
					"ERROR", "User name or password can not be empty! \n Email must be like : name@domain.com", null, AlertType.ERROR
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

	public final String handleResponse(String s) {
		// Success is recognised only by this exact phrase appearing anywhere in the reply.
		if (s.indexOf("Successfully registered") >= 0) {
			Form okPanel = new InfoForm(homeScreen);
			okPanel.setTitle("Successfully registered");
			okPanel.append(s);
			Launcher.showScreen(okPanel);
			return null;
		} else {
			// The status line mirrors the error so it is still visible after returning from the
			// error form.
			StringItem statusLine = (StringItem) get(0);
			statusLine.setText(s);
			Form errorPanel = new InfoForm(this);
			errorPanel.setTitle("ERROR");
			errorPanel.append(s);
			Launcher.showScreen(errorPanel);
	return null;

		}
	}
}
