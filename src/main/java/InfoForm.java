/*
 * A titled form whose commands all go through one handler. Continue or Back returns to a
 * remembered screen, Exit ends the app through Launcher, and Visit asks the platform to open a
 * fixed URL. The screen to return to is fixed at construction: either the one Launcher is showing
 * then, or one passed in. Helper methods add, swap or drop commands after construction.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Info form that returns to the previous screen on Continue.
 */
public class InfoForm extends Form implements CommandListener {
	/**
	 * These commands are static and shared by every instance. commandAction matches them by
	 * identity, so only these exact objects trigger the handler.
	 */
	public static Command continueCommand = new Command("Continue", Command.OK, 1);
	public static Command exitCommand = new Command("Exit", Command.CANCEL, 1);
	public static Command backCommand = new Command("Back", Command.BACK, 1);
	private static Command visitCommand = new Command("Visit", Command.CANCEL, 2);
	private static String siteUrl = "http://wap.portal.example";
	public Displayable previousDisplayable = null;
	
	public InfoForm() {
		super(" Info " );
        // This is read before the form is shown, so it holds whatever screen was active when the
        // form was built.
        previousDisplayable = Launcher.getDisplayed();

		setCommandListener(this);	
		addCommand(continueCommand);
	}
	
    public InfoForm(Displayable prevDisplayable) {
        super(" Info " );
        previousDisplayable = prevDisplayable;

        setCommandListener(this);
        addCommand(continueCommand);
    }
	
	public final void replaceContinueWithExit() {
		removeCommand(continueCommand);
		addCommand(exitCommand);
	}
	

	public final void removeContinueCommand() {
		removeCommand(continueCommand);
	}

	public final void addExitCommand() {
		addCommand(exitCommand);
	}

	public final void initInfo() {
		setTitle(" Info ");
	}
	
	public final void clearPreviousDisplayable() {
	    this.previousDisplayable = null;
	}
	
	public void commandAction(Command command, Displayable displayable) {	
		if (command == continueCommand || command == backCommand) {
			// If clearPreviousDisplayable was called, null is passed here.
			Launcher.showScreen(previousDisplayable);	
		}
		if (command == exitCommand) {
			Launcher.exit();
		}
		if (command == visitCommand) {	
			try {
				MIDlet midlet = Launcher.getMidlet();
				// platformRequest returns true when the MIDlet must exit before the request can be
				// served, so the app exits only in that case.
				boolean webLaunched = midlet.platformRequest(siteUrl);	
				if (webLaunched) {
					Launcher.exit();	
				}
			} catch (ConnectionNotFoundException cnfe) {
				Alert alert = new Alert("Error");
				alert.setString("Can't find URL : " + siteUrl);
				Launcher.showScreen(alert);
				cnfe.printStackTrace();
			}
		}
	}	
}
