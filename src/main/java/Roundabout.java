import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Entry MIDlet. It builds one full-screen canvas and hands it to Launcher. The canvas and the
 * display are reused by pause, help and shutdown.
 */
public class Roundabout extends MIDlet {

    private Display display;
    public RoundaboutCanvas gameCanvas;

    public void startApp() {

        try {
            // A later startApp call, as on resume from pause, returns here, so the canvas and
            // Launcher are created only once.
            if (display != null) {
                return;
            }
            display = Display.getDisplay(this);
            gameCanvas = new RoundaboutCanvas(this);
            gameCanvas.setFullScreenMode(true);
            new Launcher(this,gameCanvas);

        } catch (Exception x) {
            System.out.println(x);
        }
    }

    public void pauseApp() {
        gameCanvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        shutdown();
    }

    public final void shutdown() {
        if (gameCanvas != null) {
            gameCanvas.stop();
            gameCanvas = null;
        }
        // gameCanvas is nulled above, so a repeated shutdown only repeats gc and the ad call.
        System.gc();
        Launcher.forceShowAds();
    }

    public final void showHelp() {
        gameCanvas.running = false;
        try {
            // Help waits for the fire key to be let go, so the canvas sees its release; a release
            // that reaches the alert instead leaves the key held and help opens again on return.
            while ((gameCanvas.getKeyStates() & GameCanvas.FIRE_PRESSED) != 0) {
                Thread.sleep(50);
            }
            Alert help = new HelpAlert();
            help.setTimeout(Alert.FOREVER);
            display.setCurrent(help);
            // The short wait lets the alert become current before polling; otherwise isShown could
            // still be false and the loop would end at once.
            Thread.sleep(200);
            while (help.isShown()) {
                Thread.sleep(100);
            }
            display.setCurrent(gameCanvas);
            gameCanvas.running = true;
        } catch (Exception e) {
        }
    }
}
