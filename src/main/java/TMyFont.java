/*
 * Abstract font that subclasses implement to draw and measure Strings or raw byte runs. Its public
 * fields set colours, height, inversion and how bytes map to glyphs through the tables of TCPMan.
 */
import javax.microedition.lcdui.Graphics;

public abstract class TMyFont
{
	// 0: standard font, 1: PNG font
	public int fontType;
	// 0: native encoding, 1..3: TCPMan.charTables[charMapIndex - 1]
	public byte charMapIndex;
	public byte upperCaseMode;
	public boolean inverted;
	public boolean useAltTable;
	public int fontId;
	public boolean invertible;
	public byte height;
	public int foreColor;
	public int backColor;

	public abstract void drawString(Graphics g, int x, int y, String text);

	public abstract void drawBytes(Graphics g, int x, int y, byte[] data, int offs, int len, boolean reverse);

	public abstract int bytesWidth(byte[] data, int len);

	public abstract int stringWidth(String text);

	public abstract int charWidth(byte b);
}
