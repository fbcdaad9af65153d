/*
 * Draws single-colour text in a small proportional system font of the given style. drawString sets
 * the font and colour on the Graphics on every call, so it leaves them changed for the caller.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * BitmapFont - text in one colour, drawn with a MIDP system font
 */
public final class BitmapFont
{
	/**
	 * The font's line height, read once in the constructor.
	 */
	public int height;
	Font font;
	int colour;

	public BitmapFont(int colour, int style)
	{
		this.colour = colour;
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
		height = font.getHeight();
	}

	public final int stringWidth(String s)
	{
		return font.stringWidth(s);
	}

	public final void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		g.setFont(font);
		g.setColor(colour);
		g.drawString(s, x, y, anchor);
	}

	public final void drawText(Graphics g, String s, int x, int y)
	{
		// Places the text's top-left corner at x, y.
		drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
