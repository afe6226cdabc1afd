/*
 * Asks for a friend's email as a name part and a domain part, joins them with "@" when Invite is
 * chosen, and sends the request on a ConnectionThread with this form as the response handler.
 * handleResponse swaps the inputs for the server's reply and offers Continue, which, like Back,
 * returns to the screen given to the constructor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InviteFriendForm extends InfoForm implements ResponseHandler,
		CommandListener {

	private Command inviteCommand = new Command("Invite", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.CANCEL, 2);
	private TextField emailNameField;
	private TextField emailDomainField;
	private String email;

	public InviteFriendForm(Displayable previous) {
		super(previous);
		setTitle("Invite Friend to playzone.example");
		StringItem emailLabel = new StringItem("", "Friend's email : ");
		emailNameField = new TextField("", "name", 20, TextField.EMAILADDR);
		StringItem atSign = new StringItem("", "@");
		emailDomainField = new TextField("", "domain.com", 20, TextField.EMAILADDR);
		append(emailLabel);
		append(emailNameField);
		append(atSign);
		append(emailDomainField);

		setCommandListener(this);

		// The inherited Continue command is removed here and added back only after a reply, so it
		// cannot be chosen before the invite is sent.
		removeContinueCommand();

		addCommand(inviteCommand);
		addCommand(backCommand);

	}

	public final void commandAction(Command c, Displayable s) {

		if (c == inviteCommand) {
			email = emailNameField.getString() + "@"
					+ emailDomainField.getString();
			System.out.println("Email : " + email);
			new ConnectionThread(
					Launcher.buildEmailUrl(email), this);

		}
		if (c == backCommand || c == InfoForm.continueCommand) {
			System.out.println("BACK SSCREENT ??? ");
			Launcher.showScreen(previousDisplayable);
		}
	}

	public final String handleResponse(String s) {

		removeCommand(inviteCommand);
		deleteAll();
		append(s);

		addCommand(InfoForm.continueCommand);

		return null;

	}

}
