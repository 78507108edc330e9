/*
 * Loads a bitmap font from a file whose glyphs all sit in one image, and draws text by clipping to
 * each glyph's cell and drawing the whole image shifted so that cell lands at the pen position.
 * The constructor reads a header and a width table, works out each glyph's cell position from
 * those widths, loads the image, and can rewrite the upper 128 table entries through code page,
 * capitals and alternate tables. The drawing and width methods all index the same per-character
 * tables by unsigned character code, so measured widths match what is drawn. computeHash gives the
 * font's id from its file name, and isInvertible reads just the header.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TMyPngFont extends TMyFont
{
        /**
         * Single image holding every glyph; it is replaced by an inverted copy when inversion has
         * to be done at run time.
         */
        private Image fontImage;
        // zero when the file holds no inverted image and it has to be made at run time
        public byte headerByte;
        /**
         * Top-left corner of each character's cell inside fontImage, indexed by unsigned character
         * code 0 to 255.
         */
        private short[] glyphX, glyphY;
        /**
         * Advance width of each character; zero marks a character that drawing skips without
         * moving the pen.
         */
        private byte[] glyphWidth;
        
        private static final boolean isZero(byte b) {
               return b == 0;
        }

        public TMyPngFont(String filename, byte upperCaseMode, boolean useAltTable, byte charMapIndex, boolean inverted) throws Exception
        {
                this.fontType = 1;
                this.charMapIndex = charMapIndex;
                this.upperCaseMode = upperCaseMode;
                this.inverted = inverted;
                this.useAltTable = useAltTable;
                
                // Id derived only from the file name, so the same file yields the same id.
                this.fontId = TMyPngFont.computeHash(filename);
                
                Common.runGc();
                
                this.glyphX = new short[256];
                this.glyphY = new short[256];
                this.glyphWidth = new byte[256];
                
                TMyFile fd = TMyFile.open(filename);
                
                // Header layout: a magic short, the offset of the second image, glyph height,
                // header byte, then the two colours; any other magic closes the file and fails.
                if(fd.readShort() != 0x3401) {fd.close(); throw new Exception();}
                int dataOffset = fd.readInt();
                this.height = fd.readByte();
                headerByte = fd.readByte();
                this.foreColor = fd.readInt();
                this.backColor = fd.readInt();
                // An inverted font swaps its colours as well as using an inverted image.
                if(inverted) {
                    int temp;
                    temp = foreColor;
                    foreColor = backColor;
                    backColor = temp;
                }
                
                // Control codes 0 to 31 have no entry in the file and get zero width, so they draw
                // nothing.
                for(int i = 0;i < 32;i++) {this.glyphX[i] = this.glyphY[i] = 0;this.glyphWidth[i] = 0;}
                
                short tx, ty;
                byte tw;
                tx = ty = 0;
                
                for(int i = 32;i < 256;i++)
                {
                        tw = fd.readByte();
                        // Glyphs are packed left to right in rows at most 200 pixels wide; e.g.
                        // with tx at 195, a glyph of width 8 would reach 203, so it starts a new
                        // row at x 0, one glyph height lower.
                        if(tx+tw > 200) {tx = 0; ty += this.height;}
                        
                        this.glyphX[i] = tx;
                        this.glyphY[i] = ty;
                        this.glyphWidth[i] = tw;
                        tx += tw;
                }
                
                // A font can be shown inverted if its file has a second image before the end of
                // the file, or if its inversion can be made at run time.
                invertible = isZero(headerByte) || dataOffset < fd.size;
                // Only an inverted font whose file holds its own inverted image jumps to
                // dataOffset; otherwise the image read is the one right after the width table.
                if(inverted && !isZero(headerByte)) fd.seek(dataOffset);
                
                // The image is stored as a byte block prefixed by its length.
                int len = fd.readInt();
                Common.runGc();
                byte[] data = new byte[len];
                fd.read(data, 0, len);
                
                // The file is closed before the image is decoded, with garbage collection run
                // around the large allocations.
                fd.close();
                fd = null;
                Common.runGc();

                fontImage = Image.createImage(data, 0, len);
                // No stored inverted image exists, so copyImage inverts the loaded one.
                if(inverted && isZero(headerByte)) copyImage();
                
                // remap the glyphs of the upper half of the character set
                byte[] codePageTable = null;
                // Table indexes start at 1, so charMapIndex 0 means no code page remapping.
                if(charMapIndex > 0) codePageTable = TCPMan.charTables[charMapIndex - 1];

                byte[] capitalsTable = null;
                // Table 3 holds the capitals mapping.
                if(upperCaseMode > 0) capitalsTable = TCPMan.charTables[3];
                
                if((codePageTable != null) || (capitalsTable != null) || useAltTable)
                {
                        // The new upper half is built in separate arrays because each entry may
                        // read a source glyph from entries 128 to 255, which writing in place
                        // would overwrite partway through the loop.
                        short[] cglyphsx = new short[128];
                        short[] cglyphsy = new short[128];
                        byte[] cglyphswidth = new byte[128];
                        
                        for(int i = 0;i < 128;i++)
                        {
                                int j = 0;
                                // A code page entry below 128 gives a negative j, which skips the
                                // capitals table and maps to a lower-half glyph; e.g. entry 0xC5
                                // gives j 69 and source glyph 197.
                                if(codePageTable != null) j = (codePageTable[i]&0xff) - 128;
                                else j = i;
                                
                                int rg = j+128;
                                // capitalsTable is indexed by j, the position within the upper
                                // half, and returns a full 0 to 255 code.
                                if((capitalsTable != null) && (j >= 0)) rg = capitalsTable[j]&0xff;
                                
                                // The alternate table then redirects any upper-half code once
                                // more.
                                if(useAltTable && (rg >= 128)) rg = TCPMan.altTable[rg - 128]&0xff;

                                cglyphsx[i] = glyphX[rg];
                                cglyphsy[i] = glyphY[rg];
                                cglyphswidth[i] = glyphWidth[rg];
                        }
                        
                        System.arraycopy(cglyphsx, 0, glyphX, 128, 128);
                        System.arraycopy(cglyphsy, 0, glyphY, 128, 128);
                        System.arraycopy(cglyphswidth, 0, glyphWidth, 128, 128);
                        
                        // Upper case mode also points a to z (97 to 122) at the glyphs of A to Z
                        // (65 to 90), so lower case text draws as capitals.
                        if(upperCaseMode > 0)
                        {
                                System.arraycopy(this.glyphX, 65, this.glyphX, 97, 26);
                                System.arraycopy(this.glyphY, 65, this.glyphY, 97, 26);
                                System.arraycopy(this.glyphWidth, 65, this.glyphWidth, 97, 26);
                        }
                }
        }
        
        /**
         * Draws the loaded image into a mutable image of the same size and inverts that whole
         * region, leaving fontImage as the inverted copy.
         */
        private void copyImage()
        {
                int w = this.fontImage.getWidth();
                int h = this.fontImage.getHeight();
                
                Image newimg = Image.createImage(w, h);
                Graphics g = newimg.getGraphics();
                
                g.drawImage(this.fontImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                
                this.fontImage = newimg;
                Common.drawInvertedRegion(0, 0, w, h, this.fontImage, g);
        }
        
        public void drawString(Graphics g, int x, int y, String text)
        {
                for(int i = 0;i < text.length();i++)
                {
                        char c = text.charAt(i);
                        // Characters outside 0 to 255 fall back to code 0, which has zero width
                        // and is skipped.
                        if(c > 255) c = 0;

                        if(this.glyphWidth[c] != 0)
                        {
                              // A glyph lying wholly left of x 0 is not drawn, but the pen still
                              // moves past it.
                              if((x+this.glyphWidth[c]) >= 0)
                              {
                                       g.setClip(x, y, this.glyphWidth[c], this.height);
                                       // The clip shows only this glyph's cell while the full
                                       // image is offset so the cell's corner lands at x, y.
                                       g.drawImage(this.fontImage, x-this.glyphX[c], y-this.glyphY[c], Graphics.TOP | Graphics.LEFT);
                              }
                              x += this.glyphWidth[c];
                        }
                }
        }
        
        public void drawBytes(Graphics g, int x, int y, byte[] data, int offs, int len, boolean reverse)
        {
                int start, stop, add;
                // Reverse mode walks from the last byte down to offs, with stop one below offs so
                // the != test ends the loop; len 0 draws nothing in either mode.
                if(reverse) {start = offs + len - 1; stop = offs - 1; add = -1;}
                else {start = offs; stop = offs + len; add = 1;}
                
                for(int i = start;i != stop;i += add)
                {
                        int c = data[i];
                        // Bytes are signed, so e.g. -1 becomes code 255.
                        if(c < 0) c = 256 + c;
                        
                        if(this.glyphWidth[c] != 0)
                        {
                               if((x+this.glyphWidth[c]) >= 0)
                               {
                                       g.setClip(x, y, this.glyphWidth[c], this.height);
                                       g.drawImage(this.fontImage, x-this.glyphX[c], y-this.glyphY[c], Graphics.TOP | Graphics.LEFT);
                               }
                               x += this.glyphWidth[c];
                        }
                }
        }
        
        /**
         * Sums the advances of the first len bytes, the same amount drawBytes moves the pen for
         * them.
         */
        public int bytesWidth(byte[] data, int len)
        {
                int w = 0;
                
                for(int i = 0;i < len;i++)
                {
                        int c = data[i];
                        if(c < 0) c = 256 + c;
                        
                        w += this.glyphWidth[c];
                }
                
                return w;
        }
        
        public int stringWidth(String text)
        {
                int w = 0;
                
                for(int i = 0;i < text.length();i++)
                {
                        char c = text.charAt(i);
                        if(c > 255) c = 0;
                        
                    w += this.glyphWidth[c];
                }
                
                return w;
        }
        
        public int charWidth(byte b)
        {
                int c = b;
                if(c < 0) c = 256 + c;
                
                return this.glyphWidth[c];
        }
        
        static int computeHash(String name)
    {
           name = name.toUpperCase();
           int sum = 0;
           
           // Each step adds the index to the sum and xors in the character; e.g. AB gives 65, then
           // (65 + 1) xor 66 = 0, which is raised to 1000 and returned as 1010.
           for(int i = 0;i < name.length();i++) sum = (sum + i) ^ name.charAt(i);
           while(sum < 1000) sum = sum + 1000;
           
           return sum + 10;
    }
        
        /**
         * Reads only the header to tell whether the named font can be shown inverted, by the same
         * test as the constructor; a file that fails to open or read gives false.
         */
        public static final boolean isInvertible(String name)
    {
           boolean ret = false;
           
           TMyFile fd;
           
           try
           {
                   fd = TMyFile.open(name);
           }
           catch(Exception e)
           {
                   return false;
           }
           
           try
           {
                   fd.readShort();
                   int dataOffset = fd.readInt();
                   fd.readByte();
                   byte header = fd.readByte();
                   ret = ((dataOffset < fd.size) || isZero(header));
           }
           catch(Exception e)
           {
           }

           fd.close();
           
           return ret;
   }
}
