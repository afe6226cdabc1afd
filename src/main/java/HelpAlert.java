/*
 * Builds the Help alert, whose text tells the player to let waiting cars into the roundabout with
 * the arrow keys.
 */
import javax.microedition.lcdui.Alert;

public final class HelpAlert extends Alert {

	public HelpAlert() {
		super("Help");

		this.setString("It's 7:00am. Everyone has to get to work...as quickly as possible. " +
			"Help them getting through the roundabout. They do not want to wait to long... " +
			"\nUse the arrow keys to let them drive into the roundabout. They know where to drive out.");

	}
}
