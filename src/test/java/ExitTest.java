/*
 * Runs the whole exit path from the splash: Exit, every ad, the End screen and its Exit, until the
 * MIDlet is gone.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the splash: the ads, then the End screen, whose Exit ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitShowsTheAdsThenTheEndScreenThenEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.command("Exit");
        Phone.screen(AdvertiseForm.class, "Advertise");
        while (Launcher.getAdIndex() < Launcher.getAdCount()) {
            Phone.command("Next");
        }
        // The loop stops once the last ad is shown; this extra Next leaves it.
        Phone.command("Next");
        InfoForm end = Phone.screen(InfoForm.class, "End screen");
        assertTrue(Phone.text(end).contains("Thank you for playing games !"));
        assertTrue(Phone.text(end).contains("wap.gameportal.example"));
        Phone.command("Exit");
        // Gone means the bridge no longer reports Launcher's MIDlet as current.
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != Launcher.getMidlet());
    }
}
