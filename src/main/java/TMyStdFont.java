import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TMyStdFont extends TMyFont
{
        private Font font;
        
        public TMyStdFont(int face, int height, int hash, byte upperCaseMode, boolean useAltTable, byte charMapIndex, boolean inverted, int pal1, int pal2) throws Exception
        {
                this.fontType = 0;
                this.charMapIndex = charMapIndex;
                this.upperCaseMode = upperCaseMode;
                this.inverted = inverted;
                this.useAltTable = useAltTable;
                
                this.fontId = hash;
                
                invertible = true;
                
                this.font = Font.getFont(Font.FACE_SYSTEM, face, height);
                this.height = (byte)font.getHeight();
                
                if(inverted) {this.foreColor = Common.palette[pal2]; this.backColor = Common.palette[pal1];}
                else {this.foreColor = Common.palette[pal1]; this.backColor = Common.palette[pal2];}
        }

        public void drawString(Graphics g, int x, int y, String text)
        {
                this.drawBytes(g, x, y, Common.encodeString(text), 0, text.length(), false);
        }
        
        public void drawBytes(Graphics g, int x, int y, byte[] data, int offs, int len, boolean reverse)
        {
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
                byte[] be = new byte[1];
                be[0] = b;
                return this.font.stringWidth(MIDlet1.codePages.toDisplayString(this.upperCaseMode, this.useAltTable, this.charMapIndex, be, 0, 1, false));
        }
}
