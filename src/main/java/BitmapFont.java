import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from one image strip: glyph i is widths[i] pixels wide, the glyphs stand left to
 * right in the order of chars, and each is as high as the strip. A character not in chars, the
 * space, takes spaceWidth pixels and draws nothing.
 */
public final class BitmapFont {
	private final Image strip;
	private final char[] chars;
	private final int[] widths;
	private final int[] offsets;
	private final int spaceWidth;

	public BitmapFont(final Image strip, final char[] chars, final int[] widths, final int spaceWidth) {
		this.strip = strip;
		this.chars = chars;
		this.widths = widths;
		this.spaceWidth = spaceWidth;
		// offsets[i] is the sum of the widths before glyph i, so widths {3, 5, 4} give offsets {0,
		// 3, 8}; offsets[0] stays 0 from the array's creation.
		this.offsets = new int[widths.length];
		for (int i = 1; i < widths.length; ++i) {
			this.offsets[i] = this.offsets[i - 1] + widths[i - 1];
		}
	}

	private int indexOf(final char c) {
		for (int i = 0; i < this.chars.length; ++i) {
			if (this.chars[i] == c) {
				return i;
			}
		}
		return -1;
	}

	public final int getHeight() {
		return this.strip.getHeight();
	}

	public final int stringWidth(final String s) {
		int width = 0;
		for (int i = 0; i < s.length(); ++i) {
			final int index = this.indexOf(s.charAt(i));
			// A character not in chars counts as spaceWidth, the same as drawString advances for
			// it.
			width += index < 0 ? this.spaceWidth : this.widths[index];
		}
		return width;
	}

	/**
	 * Draws s from x, y glyph by glyph, each clipped to its own cell and to the box of width and
	 * height; the caller's clip is restored afterwards.
	 */
	public final void drawString(final Graphics g, final String s, final int x, final int y,
			final int width, final int height, final int anchor) {
		// The caller's clip is saved here and put back after the loop.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		int glyphX = x;
		for (int i = 0; i < s.length(); ++i) {
			final int index = this.indexOf(s.charAt(i));
			if (index < 0) {
				glyphX += this.spaceWidth;
				continue;
			}
			// clipRect only narrows the current clip, so the box is set again for each glyph;
			// otherwise the clip would shrink to the previous cell.
			g.setClip(x, y, width, height);
			g.clipRect(glyphX, y, this.widths[index], height);
			// The strip is shifted left by the glyph's offset so its glyph lands at glyphX, and
			// only that cell shows.
			g.drawImage(this.strip, glyphX - this.offsets[index], y, Graphics.TOP | Graphics.LEFT);
			glyphX += this.widths[index];
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
