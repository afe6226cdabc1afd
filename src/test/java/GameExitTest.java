import org.junit.Test;
import org.microemu.MIDletBridge;

/** EXIT in the game's menu stops the canvas, shows the ads again, then the End screen. */
public class GameExitTest {
    @Test
    public void exitShowsTheAdsAgainThenTheEndScreen() throws Exception {
        Phone.start();
        RoundaboutCanvas canvas = Phone.enterGame();
        // Menu entry 5 is EXIT.
        Phone.select(canvas, 5);
        Phone.screen(AdvertiseForm.class, "Advertise");
        // The canvas stops running while the ads are still showing.
        Phone.await(() -> !canvas.running);
        while (Launcher.getAdIndex() < Launcher.getAdCount()) {
            Phone.command("Next");
        }
        Phone.command("Next");
        Phone.screen(InfoForm.class, "End screen");
        Phone.command("Exit");
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != Launcher.getMidlet());
    }
}
