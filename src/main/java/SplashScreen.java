/*
 * Builds the start menu: a greeting that depends on the stored user name, a logo, and a column of
 * ButtonItems each bound to one command, and then shows itself. Item picks and form menu picks
 * both reach the same item-level commandAction. That handler opens the login, register or invite
 * screen, or runs a login with the stored name and hash. A RuntimeException or IOException during
 * construction, such as a failed image load, is printed, and the constructor then never reaches
 * the call that shows the form.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class SplashScreen extends InfoForm implements ItemCommandListener {
 /**
  * These instance fields hide InfoForm's static commands of the same names. This class's own Exit
  * object is the one it adds and matches.
  */
 private Command enterCommand = new Command("Enter", Command.OK, 1);
 private Command registerCommand = new Command("Register", Command.OK, 2);
 private Command loginCommand = new Command("Login", Command.OK, 3);
 private Command inviteCommand = new Command("Invite", Command.OK, 3);
 private Command exitCommand = new Command("Exit", Command.OK, 4);
 
 public SplashScreen() {	 
	super();
	try {	 	
	 	setTitle("FREE GAMES");

        StringItem si; 
	 	// The stored name "unregistered" marks a user with no account; any other value is greeted
	 	// by name.
	 	if (Launcher.readUserName().equals("unregistered")) {
	 		si = new StringItem("", " You are not registered. " + "\n");
	 	} else {
			si = new StringItem("", "Welcome :" + Launcher.readUserName() + "\n");
		}
	 	
	 	si.setLayout(Item.LAYOUT_CENTER);	 	
		append(si);	
		
		append(new ImageItem("", Image.createImage("/FWlogo.png"),
				ImageItem.LAYOUT_CENTER, "portal.example"));
		
		// ENTER AS: (hidden placeholder button)
		ButtonItem bi;
		// Width 1 and hidden, so paint draws nothing. The button still holds the Enter command and
		// takes a place in the form.
		bi = new ButtonItem(Image.createImage("/FWgameBtn.png"), "ENTER AS: ", 1);
		bi.setHidden(true);
		bi.setCommand(enterCommand, this);
		// setCommand wires the FIRE key to this form, and setItemCommandListener wires the item's
		// menu commands to this same handler.
		bi.setItemCommandListener(this);		
		append(bi);
		
		// ENTER AS USERNAME
		bi =  new ButtonItem(Image.createImage("/FWgameBtn.png"),
				("ENTER AS: " + Launcher.readUserName()), getWidth());
		bi.setHighlighted(true);
		bi.setCommand(enterCommand, this);
		bi.setItemCommandListener(this);
		append(bi);		
		
		// LOGIN
		bi = new ButtonItem(Image.createImage("/FWloginBtn.png"),"LOGIN", getWidth());		
		bi.setCommand(loginCommand, this);
		bi.setItemCommandListener(this);
		append(bi);
		
		// REGISTER
		bi = new ButtonItem(Image.createImage("/FWregisterBtn.png"),"REGISTER", getWidth());
		bi.setCommand(registerCommand, this);
		bi.setItemCommandListener(this);		
		append(bi);
		
		// INVITE A FRIEND
		bi = new ButtonItem(Image.createImage("/FWinviteBtn.png"),"INVITE FRIEND", getWidth());		
		bi.setCommand(inviteCommand, this);
		bi.setItemCommandListener(this);
		append(bi);
		
		// EXIT
		bi = new ButtonItem(Image.createImage("/FWexitBtn.png"),"EXIT", getWidth());		
		bi.setCommand(exitCommand, this);
		bi.setItemCommandListener(this);
		append(bi);	
		
		// InfoForm's constructor added Continue. Removing it leaves the menu with just the five
		// commands added below.
		removeContinueCommand();
		
		// The phone host never gives a CustomItem the focus, so the buttons' commands are on the
		// form's menu as well.
		addCommand(enterCommand);
		addCommand(loginCommand);
		addCommand(registerCommand);
		addCommand(inviteCommand);
		addCommand(exitCommand);
		
	    // The constructor displays the form itself, so creating a SplashScreen is enough to show
	    // it.
	    Launcher.showScreen(this);
	} catch (RuntimeException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
 }

 public final void commandAction(Command command, Displayable displayable) {
	// Form menu picks are passed on with a null item, so both paths share one dispatch. This
	// override also replaces InfoForm's Continue, Back and Exit handling.
	commandAction(command, (Item) null);
 }

 public final void commandAction(Command command, Item item) {
	if (command == enterCommand) {
		LoginForm loginForm = new LoginForm("Login please...");
		// Logs in straight away with the stored name and hash, without showing the login form
		// first.
		loginForm.login(Launcher.readUserName(), Launcher.readHash());		
	}

	if (command == loginCommand) {
		LoginForm loginForm = new LoginForm("Login please...");
		Launcher.showScreen(loginForm);
	}

	if (command == registerCommand) {
		RegisterForm registerForm = new RegisterForm("Register please...");
		Launcher.showScreen(registerForm);
	}
	
	if (command == inviteCommand) {
		// The invite form receives the screen Launcher is showing at that moment.
		InviteFriendForm inviteForm = new InviteFriendForm(Launcher.getDisplayed());		
		Launcher.showScreen(inviteForm);
	}
	
	// Exit runs the same stored-credential login as Enter and then sets Launcher's ad-shown flag.
	// It does not call Launcher.exit.
	if (command == exitCommand) {
		LoginForm loginForm = new LoginForm("Login please...");
		loginForm.login(Launcher.readUserName(), Launcher.readHash());
		Launcher.setAdShown(true);		
	}	
 }
}
