/*
 * Blank canvas in normal mode that records offsets a tenth of the height from the bottom and
 * right; 240x320 gives bottomY 288 and rightX 208.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class FullScreenCanvas extends Canvas {
	public int bottomY = 0;
	public int rightX = 0;
	
	public FullScreenCanvas(Launcher m) {
		setFullScreenMode(false);
		bottomY = getHeight() - (int)(0.1*getHeight());
		rightX = getWidth() - (int)(0.1*getHeight());
		
	}

	public final void paint(Graphics g) {
	}


}
