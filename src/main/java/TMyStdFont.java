/*
 * Draws text with a device system font, converting the program's byte-encoded text to a display
 * string through the code page tables with this font's upper case, alternate table and character
 * map settings. The width methods convert the same way, so measurements match what is drawn.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TMyStdFont extends TMyFont
{
        private Font font;
        
        public TMyStdFont(int style, int size, int fontId, byte upperCaseMode, boolean useAltTable, byte charMapIndex, boolean inverted, int textColorIndex, int backgroundColorIndex) throws Exception
        {
                this.fontType = 0;
                this.charMapIndex = charMapIndex;
                this.upperCaseMode = upperCaseMode;
                this.inverted = inverted;
                this.useAltTable = useAltTable;
                
                this.fontId = fontId;
                
                // Inversion here only swaps the palette colours, so it is always available.
                invertible = true;
                
                this.font = Font.getFont(Font.FACE_SYSTEM, style, size);
                // The device font's height is stored narrowed to a byte.
                this.height = (byte)font.getHeight();
                
                // Colours come from palette indices, swapped when inverted.
                if(inverted) {this.foreColor = Common.palette[backgroundColorIndex]; this.backColor = Common.palette[textColorIndex];}
                else {this.foreColor = Common.palette[textColorIndex]; this.backColor = Common.palette[backgroundColorIndex];}
        }

        public void drawString(Graphics g, int x, int y, String text)
        {
                // Text is encoded to bytes first so it takes the same conversion path as
                // drawBytes.
                this.drawBytes(g, x, y, Common.encodeString(text), 0, text.length(), false);
        }
        
        public void drawBytes(Graphics g, int x, int y, byte[] data, int offs, int len, boolean reverse)
        {
                // An empty run returns before any graphics state is changed.
                if(len == 0) return;
                
                g.setFont(this.font);
                
                if(this.inverted) g.setGrayScale(255);
                else g.setGrayScale(0);
                
                g.setColor(this.foreColor);
                g.drawString(MIDlet1.codePages.toDisplayString(this.upperCaseMode, this.useAltTable, this.charMapIndex, data, offs, len, reverse), x, y, Graphics.TOP | Graphics.LEFT);
        }
        
        public int bytesWidth(byte[] data, int len)
        {
                if(len == 0) return 0;
                return this.font.stringWidth(MIDlet1.codePages.toDisplayString(this.upperCaseMode, this.useAltTable, this.charMapIndex, data, 0, len, false));
        }
        
        public int stringWidth(String text)
        {
                if(text.length() == 0) return 0;
                return this.font.stringWidth(MIDlet1.codePages.toDisplayString(this.upperCaseMode, this.useAltTable, this.charMapIndex, Common.encodeString(text), 0, text.length(), false));
        }
        
        public int charWidth(byte b)
        {
                // A single byte goes through the same conversion as a string, so remapped
                // characters measure as they draw.
                byte[] be = new byte[1];
                be[0] = b;
                return this.font.stringWidth(MIDlet1.codePages.toDisplayString(this.upperCaseMode, this.useAltTable, this.charMapIndex, be, 0, 1, false));
        }
}
