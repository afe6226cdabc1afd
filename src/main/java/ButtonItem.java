/*
 * Draws a 20-pixel-high button as a CustomItem: a filled bar in one of two colours, a label, and
 * an optional icon at its left edge. It also passes the FIRE key to a single command listener. UP
 * or DOWN traversal sets the highlight flag, traverseOut clears it, and paint reads that flag to
 * pick the fill colour. setHighlighted and setHidden only change flags without repainting, so they
 * show on the next paint. FIRE does nothing until setCommand has supplied both a command and a
 * listener.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class ButtonItem extends CustomItem {
	private Image image;
	/**
	 * Content width in pixels. It is reported as both the minimum and the preferred width, and it
	 * is the width of the filled bar.
	 */
	private int width;
	private String label;
	private int highlightColor = 0x4c67cc;
	private int normalColor = 0x183292;
	private int textColor = 0xffffff;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);
	private boolean highlighted = false;
	private boolean hidden = false;
	private Command command = null;
	private ItemCommandListener commandListener = null;
	
	public ButtonItem(Image image, String label, int width) {
		super(null);

		this.image = image;
		
		this.width = width;
		this.label = label;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
		System.out.println(0);
		this.highlighted = false;
		repaint();
	}
	
	protected final void keyPressed(int keycode) {		
		// All three conditions must hold; any other key, or a button with no command or listener
		// set, is ignored.
		if (getGameAction(keycode) == Canvas.FIRE && command != null && commandListener != null) {
			System.out.println("KeyCode = " + keycode);
			System.out.println("Game Canvas enter = " + getGameAction(keycode));
			commandListener.commandAction(command, this);			
		}
	}
	
	protected final int getMinContentHeight() {
		return 20;
	}

	protected final int getMinContentWidth() {
		return width;
	}

	protected final int getPrefContentHeight(int width) {
		return 20;
	}

	protected final int getPrefContentWidth(int height) {
		return width;
	}

	public final void setHighlighted(boolean hl) {
		this.highlighted = hl;
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	protected final void paint(Graphics g, int w, int h) {
		if (!hidden){
			int l = 0;
			int t = 0;
			g.setStrokeStyle(Graphics.DOTTED);

			if (highlighted) {
				g.setColor(highlightColor);
			} else {
				g.setColor(normalColor);
			}
			// The bar always uses the stored width and a fixed height of 20, whatever w and h the
			// host passes in.
			g.fillRect(l, t, width, 20);
			g.setStrokeStyle(Graphics.SOLID);
			g.setFont(font);
			g.setColor(textColor);
			// The label starts 25 pixels in from the left edge, leaving room for the icon drawn at
			// the corner.
			g.drawString(label, l + 25, t, Graphics.TOP | Graphics.LEFT);

			if (image != null) {
				g.drawImage(image, l, t, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	protected final void traverseOut() {
		super.traverseOut();
		this.highlighted = false;
		repaint();
	}

	protected final boolean traverse(int dir, int viewportWidth,
			int viewportHeight, int[] visRect_inout) {
		repaint();
		// Vertical moves mark the button highlighted and return false, which under the CustomItem
		// contract means no internal traversal took place. Every other direction returns true.
		if ((dir == Canvas.DOWN)
				|| (dir == Canvas.UP)) {
			this.highlighted = true;
			repaint();
			return false;
		} else {
			return true;
		}
	}

	public final void setCommand(Command command, ItemCommandListener commandListener) {
		this.command = command;
		this.commandListener = commandListener;
		// The command is also put on the item's own menu, in addition to the FIRE key route.
		addCommand(command);
	}
}
