import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's text drawing over a MIDP font, always in white, moved down by offset. */
class BitmapFont {
	Font glyphs;
	int offset;

	static BitmapFont create(int face, int style, int size) {
		BitmapFont font = new BitmapFont();
		font.glyphs = Font.getFont(face, style, size);
		return font;
	}

	/**
	 * The menu font. The two names pick a glyph set on the phone; here the system font in bold
	 * stands for it.
	 */
	static BitmapFont create(int face, int style, int size, String glyphSet, String widths) {
		// glyphSet and widths are not read. Only bold is added to the style.
		return create(face, style | Font.STYLE_BOLD, size);
	}

	int getHeight() {
		return glyphs.getHeight();
	}

	int getWidth(String text) {
		return glyphs.stringWidth(text);
	}

	int charWidth(char c) {
		return glyphs.charWidth(c);
	}

	void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(glyphs);
		g.setColor(0xffffff);
		// offset shifts every line down without changing the anchor.
		g.drawString(text, x, y + offset, anchor);
	}

	void drawSubstring(Graphics g, String text, int start, int length, int x, int y, int anchor) {
		// start + length must not pass the end of text, or substring throws.
		drawString(g, text.substring(start, start + length), x, y, anchor);
	}

	/** Draws one character with y at the glyph's bottom. */
	void drawChar(Graphics g, char c, int x, int y) {
		g.setFont(glyphs);
		g.setColor(0xffffff);
		// The bottom-left anchor puts y at the glyph's bottom.
		g.drawChar(c, x, y + offset, Graphics.BOTTOM | Graphics.LEFT);
	}
}
