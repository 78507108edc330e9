/*
 * Static helpers and shared state for the reader's screens. The constructor checks for ISO-8859-1
 * support, measures the heap, reads the rotation property and loads the UI string table into
 * texts, which most drawing and label methods index afterwards. initFonts fills the parallel font
 * tables that createFont and findFont read by slot. Drawing helpers paint into Displayable1's back
 * buffer, mostly under screenLock, and then push the result to the canvas through repaintRegion or
 * repaintAll; repaintRegion maps rectangles to the applied rotation. getAppProperty reads the
 * application descriptor first and then res/manifest.txt, and initFonts, drawStatistics and isKey
 * all rely on it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class Common
{
    // size of the centered message / progress box
    public static int boxWidth;
    /**
     * Default height of the notice and progress boxes in back-buffer pixels; boxWidth is their
     * width, and both must be set before showNotice or showProgress run.
     */
    public static int boxHeight;
    
    /**
     * Returned by createFont when the font lookup itself throws, for example on a slot index
     * outside fontIds; it stays null until initFonts runs.
     */
    private static TMyFont fallbackFont;
    
    /**
     * Rounds up to the next multiple of 8 using integer division: 13 gives 20/8*8 = 16, 16 gives
     * 23/8*8 = 16, and 0 stays 0.
     */
    public static int alignTo8(int num) {
        return (num + 7) / 8 * 8;
    }
    
    /**
     * The constructor fills all four slots in the order .txt, .pdb, .prc, .zip.
     */
    public static String[] fileSuffixes = new String[4];
    
    public static boolean appendFlag = false;
    
    /**
     * Holds only the last state passed to setLightEnabled.
     */
    private static boolean lightEnabled = false;
    
    /**
     * True when the total heap is under 300000 bytes; runGc calls System.gc only in that case.
     */
    private static boolean lowMemory = false;
    
    /**
     * fontNames, fontIds and fontInvertible are parallel tables indexed by slot; only slots 0 to
     * fontCount-1 are filled.
     */
    public static String[] fontNames;
    
    public static boolean[] fontInvertible;
    
    public static int fontCount;
    
    /**
     * Stays 5 (the small plain system font) unless property fonts are found, in which case it
     * becomes the id of the last one read.
     */
    public static int defaultFontId;
    
    public static String[] fontExtra;
    
    /**
     * Holds 126 strings after loadStrings; any helper that indexes it before then fails.
     */
    public static String[] texts;
    
    public static boolean isColor = false;
    
    /**
     * Ids 0 to 4 name bundled fonts listed in the properties, and ids 5 to 8 name the four system
     * font variants.
     */
    public static int[] fontIds;
    
    /**
     * Chooses between explicit ISO-8859-1 conversion and the platform default in bytesToString and
     * encodeString.
     */
    private static boolean latin1Supported = false;
    
    /**
     * When true, rotateImage always takes its row-by-row path, whatever the heap size.
     */
    private static boolean alternativeRotation = false;
    
    public static int phase = 0;
    
    /**
     * The constructor sets only static state and needs MIDlet1.instance to exist, because both
     * Display lookup and getAppProperty go through it.
     */
    Common()
    {
        Common.latin1Supported = true;
        // Decoding one byte with the ISO-8859-1 name throws when the charset is unsupported, and
        // the catch then clears the flag.
        try {
            final byte[] t = { -78 };
            if (new String(t, 0, 1, "ISO-8859-1") == null) {
                throw new Exception();
            }
        }
        catch (Exception ex) {
            Common.latin1Supported = false;
        }
        Common.fileSuffixes[0] = ".txt";
        Common.fileSuffixes[1] = ".pdb";
        Common.fileSuffixes[2] = ".prc";
        Common.fileSuffixes[3] = ".zip";
        // 300000 bytes is the heap size below which runGc starts forcing collections.
        Common.lowMemory = (Runtime.getRuntime().totalMemory() < 300000L);
        Common.isColor = Display.getDisplay(MIDlet1.instance).isColor();
        String temp = getAppProperty("ALTERNATIVEROTATION");
        // Only the value "1", after trimming, turns the alternate rotation on.
        Common.alternativeRotation = temp != null && temp.trim().equals("1");
        // Failures are swallowed here; texts is allocated before the file is opened, so a failed
        // load leaves some or all of its entries null.
        try {
            loadStrings();
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Reads the region's pixels from image and draws them back through graphics with the RGB bits
     * flipped, so graphics must draw into that same image; the callers pass backBuffer and
     * backGraphics. XOR with 0xFFFFFF leaves the alpha byte alone (0xFF000000 becomes 0xFFFFFFFF),
     * and inverting the same region twice restores it, which toggleCursor depends on.
     */
    public static void drawInvertedRegion(final int x, final int y, final int width, final int height, final Image image, final Graphics graphics) {
        final int length = width * height;
        final int[] pixels = new int[length];
        image.getRGB(pixels, 0, width, x, y, width, height);
        for (int i = 0; i < length; ++i) {
            pixels[i] ^= 0xFFFFFF;
        }
        // The clip is reset to the whole image so a clip left over from earlier drawing cannot cut
        // off the inverted pixels.
        graphics.setClip(0, 0, image.getWidth(), image.getHeight());
        graphics.drawRGB(pixels, 0, width, x, y, width, height, false);
    }
    
    public static int[] pixelsIn = null;
    
    public static int[] pixelsOut = null;
    
    // rotation: 0 = none, 1 and 3 = quarter turns, 2 = half turn
    public static Image rotateImage(final int rotation, final Image image, final Graphics graphics) {
        if (rotation == 0) {
            return image;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        // The fast path keeps two whole-image int arrays, so it runs only when the heap is over
        // 600000 bytes and the alternate rotation is off.
        if (Runtime.getRuntime().totalMemory() > 600000L && !Common.alternativeRotation) {
            // The cached arrays are reused while the pixel count stays the same, which also covers
            // 240x320 and 320x240 images; they are nulled first so the old arrays can be collected
            // before the new ones are allocated.
            if (Common.pixelsIn == null || Common.pixelsIn.length != width * height) {
                Common.pixelsIn = null;
                Common.pixelsOut = null;
                Common.pixelsIn = new int[width * height];
                Common.pixelsOut = new int[width * height];
            }
            image.getRGB(Common.pixelsIn, 0, width, 0, 0, width, height);
            int srcIndex = 0;
            int dstIndex = 0;
            // Reversing the pixel order gives a half turn: with width 3 and height 2, source index
            // 5 lands at output index 0.
            if (rotation == 2) {
                for (srcIndex = width * height - 1; srcIndex >= 0; --srcIndex) {
                    Common.pixelsOut[dstIndex++] = Common.pixelsIn[srcIndex];
                }
            }
            else {
                // For a quarter turn the output row stride is height. srcIndex runs through the
                // source row by row, and dst walks down one output column per source row.
                for (int row = 0; row < height; ++row) {
                    int dst;
                    int step;
                    // Source pixel (row, col) goes to output x = height-1-row, y = col. With width
                    // 3 and height 2, row 0 fills indices 1, 3, 5 and row 1 fills 0, 2, 4.
                    if (rotation == 1) {
                        dst = height - 1 - row;
                        step = height;
                    }
                    else {
                        // Source pixel (row, col) goes to output x = row, y = width-1-col, so dst
                        // starts at the bottom of column row and steps upward: with width 3 and
                        // height 2, row 0 fills 4, 2, 0.
                        dst = row + (width - 1) * height;
                        step = -height;
                    }
                    for (int col = 0; col < width; ++col) {
                        Common.pixelsOut[dst] = Common.pixelsIn[srcIndex++];
                        dst += step;
                    }
                }
            }
            if (rotation == 2) {
                return Image.createRGBImage(Common.pixelsOut, width, height, false);
            }
            return Image.createRGBImage(Common.pixelsOut, height, width, false);
        }
        else {
            // The low-memory path reads one source row at a time into a single line buffer and
            // draws it into a new mutable image, so no whole-image int array is needed.
            final int[] line = new int[width];
            Image rotated;
            if (rotation % 2 == 0) {
                rotated = Image.createImage(width, height);
            }
            else {
                rotated = Image.createImage(height, width);
            }
            final Graphics rotatedGraphics = rotated.getGraphics();
            for (int y = 0; y < height; ++y) {
                // Rotations 1 and 2 read source rows from the bottom up, and rotations 2 and 3
                // reverse each row. This produces the same pixel mapping as the fast path: for
                // rotation 1, source row height-1-y becomes output column y.
                if (rotation == 1 || rotation == 2) {
                    image.getRGB(line, 0, width, 0, height - 1 - y, width, 1);
                }
                else {
                    image.getRGB(line, 0, width, 0, y, width, 1);
                }
                if (rotation == 2 || rotation == 3) {
                    for (int half = width / 2, x = 0; x < half; ++x) {
                        final int tmp = line[x];
                        line[x] = line[width - 1 - x];
                        line[width - 1 - x] = tmp;
                    }
                }
                if (rotation == 2) {
                    rotatedGraphics.drawRGB(line, 0, width, 0, y, width, 1, false);
                }
                else {
                    // A scanlength of 1 with a 1-pixel-wide, width-tall area writes the line as
                    // output column y from top to bottom.
                    rotatedGraphics.drawRGB(line, 0, 1, y, 0, 1, width, false);
                }
            }
            return rotated;
        }
    }
    
    /**
     * Appends texts[9] when selected and texts[10] otherwise; statusBarLabel also uses texts[10]
     * as its default suffix.
     */
    public static String formatToggle(final String str, final boolean selected) {
        if (selected) {
            return new StringBuffer().append(str).append(Common.texts[9]).toString();
        }
        return new StringBuffer().append(str).append(Common.texts[10]).toString();
    }
    
    /**
     * Slots 0 to 3 get the system fonts, labeled "Std " plus the font height minus 2; a small font
     * 12 pixels high gives "Std 10" and "Std 10(Bold)". Properties font1 to font5 are read in
     * order, and the scan stops at the first missing one. Each property found takes slot 4+i with
     * id i, and its invertibility comes from resource:res/<name>.fnt. This gives at most 9 of the
     * 20 slots.
     */
    public static void initFonts(final TMyFont myFont) {
        Common.fallbackFont = myFont;
        Common.fontExtra = new String[40];
        Common.fontNames = new String[20];
        Common.fontIds = new int[20];
        Common.fontInvertible = new boolean[20];
        final int height = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        final int height2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        final int height3 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        runGc();
        Common.fontNames[0] = new String(new StringBuffer().append("Std ").append(height - 2).toString());
        Common.fontIds[0] = 5;
        Common.fontInvertible[0] = true;
        Common.fontNames[1] = new String(new StringBuffer().append("Std ").append(height - 2).append("(Bold)").toString());
        Common.fontIds[1] = 6;
        Common.fontInvertible[1] = true;
        Common.fontNames[2] = new String(new StringBuffer().append("Std ").append(height2 - 2).toString());
        Common.fontIds[2] = 7;
        Common.fontInvertible[2] = true;
        Common.fontNames[3] = new String(new StringBuffer().append("Std ").append(height3 - 2).toString());
        Common.fontIds[3] = 8;
        Common.fontInvertible[3] = true;
        Common.fontCount = 4;
        Common.defaultFontId = 5;
        for (int i = 0; i <= 4; ++i) {
            final String appProperty = getAppProperty(new StringBuffer().append("font").append(i + 1).toString());
            if (appProperty == null) {
                break;
            }
            Common.fontNames[4 + i] = new String(appProperty);
            Common.fontIds[4 + i] = i;
            Common.defaultFontId = i;
            Common.fontInvertible[4 + i] = TMyPngFont.isInvertible(new StringBuffer().append("resource:res/").append(Common.fontNames[4 + i]).append(".fnt").toString());
            ++Common.fontCount;
        }
    }
    
    /**
     * Cleared at the start of each createFont call and set only when a bundled font failed to load
     * and a small system font was returned in its place.
     */
    public static boolean fontFallback;
    
    /**
     * index is a slot in the font tables, not a font id; the switch picks a constructor from the
     * id stored in that slot. System fonts take the current text and background color indices,
     * while both fallback paths use color indices 0 and 1.
     */
    public static TMyFont createFont(final int index, final byte upperCaseMode, final byte charMapIndex) {
        Common.fontFallback = false;
        try {
            switch (Common.fontIds[index]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    try {
                        // Bundled fonts load from resource:res/<name>.fnt, and the resulting
                        // object is tagged with its id so callers can tell which font they got.
                        final TMyFont pngFont = new TMyPngFont(new StringBuffer().append("resource:res/").append(Common.fontNames[index]).append(".fnt").toString(), upperCaseMode, Displayable1.fontAltMode, charMapIndex, Displayable1.invertColors);
                        pngFont.fontId = Common.fontIds[index];
                        return pngFont;
                    }
                    catch (Exception e) {
                        Common.fontFallback = true;
                        return new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, upperCaseMode, Displayable1.fontAltMode, charMapIndex, Displayable1.invertColors, 0, 1);
                    }
                }
                case 5: {
                    return new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, upperCaseMode, Displayable1.fontAltMode, charMapIndex, Displayable1.invertColors, Displayable1.textColorIndex, Displayable1.backgroundColorIndex);
                }
                case 6: {
                    return new TMyStdFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 6, upperCaseMode, Displayable1.fontAltMode, charMapIndex, Displayable1.invertColors, Displayable1.textColorIndex, Displayable1.backgroundColorIndex);
                }
                case 7: {
                    return new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 7, upperCaseMode, Displayable1.fontAltMode, charMapIndex, Displayable1.invertColors, Displayable1.textColorIndex, Displayable1.backgroundColorIndex);
                }
                case 8: {
                    return new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_LARGE, 8, upperCaseMode, Displayable1.fontAltMode, charMapIndex, Displayable1.invertColors, Displayable1.textColorIndex, Displayable1.backgroundColorIndex);
                }
                default: {
                    try {
                        return new TMyPngFont(Common.fontNames[index], upperCaseMode, Displayable1.fontAltMode, charMapIndex, Displayable1.invertColors);
                    }
                    catch (Exception e) {
                        Common.fontFallback = true;
                        return new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, upperCaseMode, Displayable1.fontAltMode, charMapIndex, Displayable1.invertColors, 0, 1);
                    }
                }
            }
        }
        catch (Exception e) {
            // Reached when the table lookup throws, for example on an index past the arrays;
            // fallbackFont is null if initFonts was never called.
            return Common.fallbackFont;
        }
    }
    
    /**
     * Linear search over the filled slots that returns the first slot holding fontId, or -1. With
     * the defaults, id 5 gives slot 0 and property font id 2 gives slot 6.
     */
    public static int findFont(final int fontId) {
        for (int i = 0; i < Common.fontCount; ++i) {
            if (Common.fontIds[i] == fontId) {
                return i;
            }
        }
        return -1;
    }
    
    public static void setLightEnabled(final boolean lightEnabled) {
        if (Common.lightEnabled == lightEnabled) {
            return;
        }
        Common.lightEnabled = lightEnabled;
    }
    
    /**
     * Hours are not padded, but minutes and seconds are padded to two digits and separated by
     * texts[11]; 9:05:30 becomes "9", "05", "30" joined by that separator. The four branches cover
     * each combination of padding.
     */
    public static String currentTimeString() {
        final Calendar instance = Calendar.getInstance();
        final int seconds = instance.get(Calendar.SECOND);
        final int minutes = instance.get(Calendar.MINUTE);
        final int hours = instance.get(Calendar.HOUR_OF_DAY);
        if (minutes < 10 && seconds < 10) {
            return new StringBuffer().append(hours).append(Common.texts[11]).append("0").append(minutes).append(Common.texts[11]).append("0").append(seconds).toString();
        }
        if (minutes < 10) {
            return new StringBuffer().append(hours).append(Common.texts[11]).append("0").append(minutes).append(Common.texts[11]).append(seconds).toString();
        }
        if (seconds < 10) {
            return new StringBuffer().append(hours).append(Common.texts[11]).append(minutes).append(Common.texts[11]).append("0").append(seconds).toString();
        }
        return new StringBuffer().append(hours).append(Common.texts[11]).append(minutes).append(Common.texts[11]).append(seconds).toString();
    }
    
    /**
     * Tries the class resource lookup first; a null result or an exception falls back to a
     * "resource:" connector URL, whose IOException reaches the caller.
     */
    public final static InputStream openResource(final String path) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = MIDlet1.instance.getClass().getResourceAsStream(path);
            if (inputStream == null) {
                throw new Exception();
            }
        }
        catch (Exception ex) {
            inputStream = Connector.openInputStream(new StringBuffer().append("resource:").append(path).toString());
        }
        return inputStream;
    }
    
    /**
     * Returns null if the ISO-8859-1 decode throws even though the constructor check passed.
     */
    public static final String bytesToString(final byte[] bytes, final int offset, final int length) {
        if (Common.latin1Supported) {
            try {
                return new String(bytes, offset, length, "ISO-8859-1");
            }
            catch (Exception ex) {
                return null;
            }
        }
        return new String(bytes, offset, length);
    }
    
    /**
     * Mirrors bytesToString, so text round-trips through the same charset choice.
     */
    public static final byte[] encodeString(final String text) {
        if (Common.latin1Supported) {
            try {
                return text.getBytes("ISO-8859-1");
            }
            catch (Exception ex) {
                return null;
            }
        }
        return text.getBytes();
    }
    
    // res/rm.dat holds 126 strings, each stored as a length byte followed by its bytes
    public static final void loadStrings() throws Exception {
        runGc();
        Common.texts = new String[126];
        final InputStream resource = openResource("res/rm.dat");
        final byte[] buffer = new byte[100];
        for (int i = 0; i < 126; ++i) {
            resource.read(buffer, 0, 1);
            final int len = buffer[0];
            resource.read(buffer, 0, len);
            Common.texts[i] = bytesToString(buffer, 0, len);
        }
        resource.close();
    }
    
    /**
     * Sets task 21 before the form is shown so the canvas, which is the form's command listener,
     * can tell these OK and Cancel commands apart from other tasks. The title's bytes pass through
     * the code page conversion before they are displayed.
     */
    public static void showInputBox(final String title, final int constraints, final String text, final byte inputType) {
        Displayable1.task = 21;
        runGc();
        final Form form = new Form(MIDlet1.codePages.toDisplayString(0, false, (byte)0, encodeString(title), 0, title.length(), false));
        form.addCommand(new Command(Common.texts[64], Command.OK, 1));
        form.addCommand(new Command(Common.texts[65], Command.CANCEL, 2));
        // The field holds at most 100 characters; setString throws when text breaks the
        // constraints or that limit, and the field is then left empty.
        Displayable1.inputField = new TextField("", "", 100, constraints);
        form.append(Displayable1.inputField);
        try {
            Displayable1.inputField.setString(text);
        }
        catch (Exception ex) {
            Displayable1.inputField.setString("");
        }
        Displayable1.inputChoices = null;
        Displayable1.inputKind = inputType;
        form.setCommandListener(MIDlet1.canvas);
        Display.getDisplay(MIDlet1.instance).setCurrent(form);
    }
    
    // lines of a message are separated by '|'
    private static final int countLines(final String s) {
        int count = 1;
        int pos = 0;
        while ((pos = s.indexOf('|', pos)) > 0) {
            ++count;
            ++pos;
        }
        return count;
    }
    
    /**
     * Walks the separators, returns the text between the index-th pair, and runs to the end of the
     * string for the last line. For "A|BC" and index 1, the first pass sets start to 2, and the
     * second finds no '|' and returns substring(2, 4) = "BC". It returns null when index is past
     * the last line.
     */
    private static final String getLine(final String s, final int index) {
        int end = 0;
        int start = 0;
        int line = 0;
        do {
            end = s.indexOf('|', end);
            if (line == index) {
                if (end == -1) {
                    end = s.length();
                }
                return s.substring(start, end);
            }
            ++line;
            start = ++end;
        } while (end > 0);
        return null;
    }
    
    public final static void showNotice(final String message) {
        int height;
        int x;
        int y;
        // Drawing into the shared back buffer happens under screenLock.
        synchronized (Displayable1.screenLock) {
            height = Common.boxHeight;
            final int lines = countLines(message);
            // A single line uses boxHeight; several lines use 5 plus the font height per line, so
            // 3 lines with a 12-pixel font give 41.
            if (lines > 1) {
                height = 5 + Displayable1.font.height * lines;
            }
            x = (Displayable1.screenWidth - Common.boxWidth) / 2;
            y = (Displayable1.screenHeight - height) / 2;
            Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            Displayable1.backGraphics.setGrayScale(255);
            Displayable1.backGraphics.fillRect(x, y, Common.boxWidth - 1, height - 1);
            Displayable1.backGraphics.setGrayScale(0);
            for (int i = 0; i < lines; ++i) {
                final String line = getLine(message, i);
                // Each line is centered horizontally inside the box, 3 pixels below its top edge.
                Displayable1.font.drawString(Displayable1.backGraphics, x + (Common.boxWidth - Displayable1.font.stringWidth(line)) / 2, y + 3 + i * Displayable1.font.height, line);
            }
            Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            Displayable1.backGraphics.drawRect(x, y, Common.boxWidth - 1, height - 1);
        }
        // The screen update is requested after the lock is released, so a paint running while
        // serviceRepaints waits can take screenLock itself.
        repaintRegion(x, y, Common.boxWidth, height);
    }
    
    public final static void showPleaseWait() {
        showNotice(Common.texts[30]);
    }
    
    /**
     * The box sits just below the screen's middle. Text appears only when doneKb is positive:
     * "done/totalKb" when the total is known, otherwise "doneKb".
     */
    public static void showProgress(final int progress, final int doneKb, final int totalKb) {
        final int x = (Displayable1.screenWidth - Common.boxWidth) / 2;
        final int y = Displayable1.screenHeight / 2 + 9;
        synchronized (Displayable1.screenLock) {
            Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            Displayable1.backGraphics.setGrayScale(255);
            Displayable1.backGraphics.fillRect(x, y, Common.boxWidth - 1, Common.boxHeight - 1);
            Displayable1.backGraphics.setGrayScale(0);
            Displayable1.backGraphics.drawRect(x, y, Common.boxWidth - 1, Common.boxHeight - 1);
            if (doneKb > 0) {
                String s;
                if (totalKb > 0) {
                    s = new StringBuffer().append(Integer.toString(doneKb)).append("/").append(Integer.toString(totalKb)).append("Kb").toString();
                }
                else {
                    s = new StringBuffer().append(Integer.toString(doneKb)).append("Kb").toString();
                }
                Displayable1.font.drawString(Displayable1.backGraphics, x + (Common.boxWidth - Displayable1.font.stringWidth(s)) / 2, y + 3, s);
            }
            Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            // progress 70 fills the inner area: with boxWidth 104, progress 35 inverts a bar 50
            // pixels wide. The bar is inverted after the text is drawn, so the text stays readable
            // over it.
            if (progress > 0) {
                drawInvertedRegion(x + 2, y + 2, (Common.boxWidth - 4) * progress / 70, Common.boxHeight - 4, Displayable1.backBuffer, Displayable1.backGraphics);
            }
            else if (progress != 0) {
                // negative progress: a moving marker without a known total
                drawInvertedRegion(x + 2 + (Common.boxWidth - 4 - 4) * -progress / 70, y + 2, 4, Common.boxHeight - 4, Displayable1.backBuffer, Displayable1.backGraphics);
            }
        }
        // The whole canvas is repainted here, unlike showNotice, which repaints only its box.
        repaintAll();
    }
    
    /**
     * text is the title from the current scroll offset, and length is the full title's length, so
     * end starts at the substring's length and shrinks until the prefix fits maxWidth. It returns
     * -1 only when the text fits without scrolling. The shared timer then advances the offset by
     * one every 300 ms; once the rest of the title fits, the next step resets the offset to 0 and
     * holds it there for 2 s.
     */
    public final static int textFitIndex(final String text, final int length, final int maxWidth) {
        int end = length - Displayable1.titleScrollOffset;
        boolean fits = true;
        while (Displayable1.font.stringWidth(text.substring(0, end)) > maxWidth) {
            --end;
            fits = false;
        }
        if (fits && Displayable1.titleScrollOffset == 0) {
            return -1;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        if (Displayable1.titleScrollTime < currentTimeMillis) {
            if (fits) {
                Displayable1.titleScrollOffset = 0;
                Displayable1.titleScrollTime = currentTimeMillis + 2000L;
            }
            else {
                ++Displayable1.titleScrollOffset;
                Displayable1.titleScrollTime = currentTimeMillis + 300L;
            }
        }
        return end;
    }
    
    /**
     * Draws the statistics page: a hatched border, an inner panel, an inverted header with the
     * current time, then the label, the scrolling book title, the page, the percentage and the
     * file size, centered vertically as a block.
     */
    public static void drawStatistics() {
        fillImage(Displayable1.backBuffer, Displayable1.backGraphics, 0);
        Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
        Displayable1.backGraphics.setGrayScale(255);
        // Lines start at x = -10 and run 10 pixels past the bottom, so the diagonals also cover
        // the left and bottom edges.
        for (int y = 0; y < Displayable1.screenHeight + 10; y += 10) {
            for (int x = -10; x < Displayable1.screenWidth; x += 2) {
                Displayable1.backGraphics.drawLine(x, y, x + 10, y + 10);
            }
        }
        Displayable1.backGraphics.setGrayScale(255);
        Displayable1.backGraphics.fillRect(3, 3, Displayable1.screenWidth - 6, Displayable1.screenHeight - 6);
        Displayable1.backGraphics.setGrayScale(0);
        Displayable1.backGraphics.drawRect(3, 3, Displayable1.screenWidth - 7, Displayable1.screenHeight - 7);
        final String header = new StringBuffer().append(Common.texts[66]).append(currentTimeString()).toString();
        Displayable1.font.drawString(Displayable1.backGraphics, (Displayable1.screenWidth - Displayable1.font.stringWidth(header)) / 2, 5, header);
        // The header row is inverted in place, which turns the black text on the white panel into
        // a dark bar with light text.
        drawInvertedRegion(4, 4, Displayable1.screenWidth - 8, Displayable1.font.height + 2, Displayable1.backBuffer, Displayable1.backGraphics);
        int lineStep = 14;
        // The block is 74 pixels tall at a 14-pixel line step; on screens too short for that, top
        // goes negative and the step halves to 7. With screenHeight 160, top = (160-91)/2 = 34 and
        // the first line is drawn at y = 43.
        int top = (Displayable1.screenHeight - 4 - 74 - 2 - 11) / 2;
        if (top < 0) {
            lineStep = 7;
            top = (Displayable1.screenHeight - 4 - 37 - 2 - 11) / 2;
        }
        int lineY = 9 + top;
        final String label = Common.texts[67];
        Displayable1.font.drawString(Displayable1.backGraphics, (Displayable1.screenWidth - Displayable1.font.stringWidth(label)) / 2 + 1, lineY, label);
        lineY += lineStep;
        final int maxWidth = Displayable1.screenWidth - 6 - 5;
        final String title = new StringBuffer().append(getAppProperty("BookTitle")).append(",").append(getAppProperty("BookPart")).toString();
        if (Displayable1.font.stringWidth(title) <= maxWidth) {
            Displayable1.font.drawString(Displayable1.backGraphics, (Displayable1.screenWidth - Displayable1.font.stringWidth(title)) / 2 + 1, lineY, title);
        }
        else {
            // title too wide: scroll it
            final int length = title.length();
            // The offset wraps to 0 when it points past the title's last character.
            if (Displayable1.titleScrollOffset > length - 1) {
                Displayable1.titleScrollOffset = 0;
            }
            final String substring = title.substring(Displayable1.titleScrollOffset, length);
            // The full title length is passed because textFitIndex subtracts the current offset
            // itself; the visible part is drawn left-aligned at x = 6.
            final int fit = textFitIndex(substring, length, maxWidth);
            if (fit != -1) {
                Displayable1.font.drawString(Displayable1.backGraphics, 6, lineY, substring.substring(0, fit));
            }
        }
        lineY += lineStep;
        lineY = lineY + 1;
        // Pages are 128-byte units: pageStart 1000 in a 5000-byte file shows "8/40".
        final String pageText = new StringBuffer().append(Common.texts[68]).append(Displayable1.pageStart / 128 + 1).append("/").append(Displayable1.bookFile.size / 128 + 1).toString();
        Displayable1.font.drawString(Displayable1.backGraphics, (Displayable1.screenWidth - Displayable1.font.stringWidth(pageText)) / 2, lineY, pageText);
        lineY += lineStep;
        long percent;
        if (Displayable1.bookFile.size > 0) {
            // The percentage is kept in hundredths and includes the current page, capped at 10000.
            // pageStart 1000 of 5000 gives 11280000/5000 = 2256, shown as 22, texts[91], 56, "%";
            // a remainder under 10, as in 2205, gets a leading "0". An empty file shows 100.
            percent = 10000L * (Displayable1.pageStart + 128) / Displayable1.bookFile.size;
            if (percent > 10000L) {
                percent = 10000L;
            }
        }
        else {
            percent = 10000L;
        }
        final String percentText = new StringBuffer().append(Common.texts[90]).append(percent / 100L).append(Common.texts[91]).append(percent % 100L < 10L ? "0" : "").append(percent % 100L).append("%").toString();
        Displayable1.font.drawString(Displayable1.backGraphics, (Displayable1.screenWidth - Displayable1.font.stringWidth(percentText)) / 2, lineY, percentText);
        lineY += lineStep;
        lineY = lineY + 1;
        // The size is rounded up to whole kilobytes: 1025 bytes gives 2, and 5000 gives 5.
        final String sizeText = new StringBuffer().append(Common.texts[69]).append((Displayable1.bookFile.size + 1023) / 1024).append("Kb").toString();
        Displayable1.font.drawString(Displayable1.backGraphics, (Displayable1.screenWidth - Displayable1.font.stringWidth(sizeText)) / 2, lineY, sizeText);
        lineY += lineStep;
        repaintAll();
    }
    
    /**
     * Returns gray level 0 normally and 255 when invertColors is set; getDarkColor returns the
     * opposite value, so the two always differ.
     */
    public final static int getBrightColor() {
        if (Displayable1.invertColors) {
            return 255;
        }
        return 0;
    }
    
    public final static int getDarkColor() {
        if (Displayable1.invertColors) {
            return 0;
        }
        return 255;
    }
    
    /**
     * Status bar mode 1 adds texts[92], mode 2 adds texts[93], and any other mode adds texts[10]
     * after texts[45].
     */
    public final static String statusBarLabel() {
        if (Displayable1.statusBarMode == 1) {
            return new StringBuffer().append(Common.texts[45]).append(Common.texts[92]).toString();
        }
        if (Displayable1.statusBarMode == 2) {
            return new StringBuffer().append(Common.texts[45]).append(Common.texts[93]).toString();
        }
        return new StringBuffer().append(Common.texts[45]).append(Common.texts[10]).toString();
    }
    
    public final static void runGc() {
        if (Common.lowMemory) {
            System.gc();
        }
    }
    
    /**
     * An interrupt ends the wait early without an error.
     */
    public final static void sleep(final int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Runs three timers. The reminder starts intervalSetting minutes after the last key press and
     * shows texts[62] on every tick; 10 s later it requests a repaint and restarts from now. The
     * timeout shows texts[63] once per timeoutSetting minutes. The backlight turns off after
     * lightSetting idle minutes unless a slideshow is running.
     */
    public final static void tick() {
        final long currentTimeMillis = System.currentTimeMillis();
        final long alarmTime = Displayable1.lastKeyTime + Displayable1.intervalSetting * 1000 * 60;
        if (Displayable1.intervalSetting > 0) {
            if (alarmTime < currentTimeMillis) {
                showNotice(Common.texts[62]);
            }
            // With intervalSetting 5, the notice shows from lastKeyTime + 300000 ms to lastKeyTime
            // + 310000 ms. Resetting lastKeyTime then also restarts the backlight countdown below.
            if (alarmTime + 10000L < currentTimeMillis) {
                Displayable1.requestRepaint();
                Displayable1.lastKeyTime = System.currentTimeMillis();
            }
        }
        final long interval = Displayable1.timeoutSetting * 60 * 1000;
        if (Displayable1.timeoutStart + interval < currentTimeMillis && Displayable1.timeoutSetting != 0) {
            // timeoutStart moves forward by exactly one interval, so after a long gap the missed
            // intervals are reported one per tick until it catches up.
            Displayable1.timeoutStart += interval;
            showNotice(Common.texts[63]);
        }
        if (Displayable1.slideshowSpeed == 0 && currentTimeMillis > Displayable1.lastKeyTime + Displayable1.lightSetting * 1000 * 60) {
            setLightEnabled(false);
        }
    }
    
    /**
     * Draws a white box with a black border at the right edge at height y, softkeyWidth wide and
     * one font line tall, plus extra lines below and to the right of the border.
     */
    public final static void drawSoftkeyBox(final Graphics graphics, final int y) {
        graphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
        graphics.setGrayScale(255);
        graphics.fillRect(Displayable1.screenWidth - 1 - Displayable1.softkeyWidth, y + 1, Displayable1.softkeyWidth - 3, Displayable1.font.height + 1);
        graphics.setGrayScale(0);
        graphics.drawRect(Displayable1.screenWidth - 2 - Displayable1.softkeyWidth, y, Displayable1.softkeyWidth - 2, Displayable1.font.height + 2);
        graphics.drawLine(Displayable1.screenWidth - 1 - Displayable1.softkeyWidth, y + 3 + Displayable1.font.height, Displayable1.screenWidth - 6, y + 3 + Displayable1.font.height);
        graphics.drawLine(Displayable1.screenWidth - 3, y, Displayable1.screenWidth - 3, y + Displayable1.font.height);
        graphics.drawLine(Displayable1.screenWidth - 5, y + 1 + Displayable1.font.height, Displayable1.screenWidth - 5, y + 1 + Displayable1.font.height);
    }
    
    /**
     * Sixteen 0xRRGGBB values indexed by textColorIndex and backgroundColorIndex, so those indices
     * must stay within 0 to 15.
     */
    public final static int[] palette = { 0, 16777215, 8388608, 32768, 8421376, 128, 8388736, 32896, 8421504, 12632256,
            16711680, 65280, 16776960, 255, 16711935, 65535 };
    
    // color swatches next to menu items 6 (text color) and 7 (background color)
    private final static void drawColorMarkers() {
        if (Displayable1.taskStep == 6 && Common.isColor) {
            for (int i = 0; i < Displayable1.menuRows; ++i) {
                if (i + Displayable1.menuTop < Displayable1.menuItems.length) {
                    boolean marked = false;
                    if (i + Displayable1.menuTop == 6) {
                        Displayable1.backGraphics.setColor(Common.palette[Displayable1.textColorIndex]);
                        marked = true;
                    }
                    if (i + Displayable1.menuTop == 7) {
                        Displayable1.backGraphics.setColor(Common.palette[Displayable1.backgroundColorIndex]);
                        marked = true;
                    }
                    if (marked) {
                        Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
                        final int x = Displayable1.menuWidth - Displayable1.font.height - 6;
                        final int y = 8 + Displayable1.font.height + i * (Displayable1.font.height + 1) - 1;
                        Displayable1.backGraphics.fillRect(x, y, Displayable1.font.height + 1, Displayable1.font.height + 1);
                        Displayable1.backGraphics.setGrayScale(0);
                        Displayable1.backGraphics.drawRect(x - 1, y - 1, Displayable1.font.height + 2, Displayable1.font.height + 2);
                    }
                }
            }
        }
    }
    
    /**
     * Inverts the row at menuCursor, 7 + h + (h+1)*cursor pixels down, where h is the font height;
     * a 12-pixel font and cursor 2 give 45. Calling it again on the same cursor restores the row,
     * so the cursor is moved by toggling the old row and then the new one.
     */
    public final static void toggleCursor() {
        synchronized (Displayable1.screenLock) {
            drawInvertedRegion(4, 7 + Displayable1.font.height + (Displayable1.font.height + 1) * Displayable1.menuCursor, Displayable1.menuWidth - 7, Displayable1.font.height + 1, Displayable1.backBuffer, Displayable1.backGraphics);
            if (Displayable1.menuCursor == Displayable1.menuRows - 1) {
                Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
                Displayable1.backGraphics.setGrayScale(0);
                Displayable1.backGraphics.drawLine(Displayable1.menuWidth - 4, Displayable1.screenHeight - 5, Displayable1.menuWidth - 4, Displayable1.screenHeight - 5);
            }
        }
        // The swatches lie inside the inverted row's width, so redrawing them afterward keeps
        // their true colors on top of the cursor.
        drawColorMarkers();
    }
    
    public final static void fillImage(final Image image, final Graphics graphics, final int color) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        // A packed 0xRRGGBB color is split into its three channels, and the clip is widened to the
        // whole image so the fill covers all of it.
        graphics.setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF);
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(0, 0, width, height);
    }
    
    // maps a back buffer region to screen coordinates for the current rotation
    public final static void repaintRegion(final int x, final int y, final int width, final int height) {
        switch (Displayable1.appliedRotation) {
            case 0: {
                MIDlet1.canvas.repaint(x, y, width, height);
                break;
            }
            case 1: {
                MIDlet1.canvas.repaint(Displayable1.screenHeight - y - height, x, height, width);
                break;
            }
            case 2: {
                MIDlet1.canvas.repaint(Displayable1.screenWidth - x - width, Displayable1.screenHeight - y - height, width, height);
                break;
            }
            case 3: {
                MIDlet1.canvas.repaint(y, Displayable1.screenWidth - x - width, height, width);
                break;
            }
        }
        // serviceRepaints blocks until pending paints finish, so the screen is up to date when the
        // caller continues.
        MIDlet1.canvas.serviceRepaints();
    }
    
    public final static void repaintAll() {
        MIDlet1.canvas.repaint();
        MIDlet1.canvas.serviceRepaints();
    }
    
    /**
     * Text of res/manifest.txt, read on the first property missing from the descriptor and kept
     * for later calls.
     */
    private static String appPropertiesFromManifest = null;
    
    // falls back to res/manifest.txt when the JAD/manifest has no such property
    public final static String getAppProperty(final String key) {
        final String appProperty = MIDlet1.instance.getAppProperty(key);
        if (appProperty != null) {
            return appProperty;
        }
        if (Common.appPropertiesFromManifest == null) {
            try {
                final TMyFile file = TMyFile.open("resource:res/manifest.txt");
                final byte[] data = new byte[file.size];
                file.read(data, 0, file.size);
                // The bytes are decoded with the platform default charset, not through
                // bytesToString.
                Common.appPropertiesFromManifest = new String(data, 0, file.size);
                file.close();
            }
            catch (Exception ex) {
                return null;
            }
        }
        final int index = Common.appPropertiesFromManifest.indexOf(new StringBuffer().append(key).append(": ").toString());
        if (index == -1) {
            return null;
        }
        final int start = index + (key.length() + 2);
        int endIndex = Common.appPropertiesFromManifest.indexOf("\n", start);
        if (endIndex == -1) {
            endIndex = Common.appPropertiesFromManifest.length();
        }
        return Common.appPropertiesFromManifest.substring(start, endIndex);
    }
    
    // property format: KEY_<name>=<key codes>;<game actions>, both comma separated
    public static boolean isKey(String name, final int keyCode, final boolean menu) {
        if (menu) {
            name = new StringBuffer().append("MENU").append(name).toString();
        }
        final String appProperty = getAppProperty(new StringBuffer().append("KEY_").append(name).toString());
        if (appProperty == null) {
            return false;
        }
        final String trim = appProperty.trim();
        final int index = trim.indexOf(";");
        final String keyCodes;
        String gameActions;
        if (index >= 0) {
            keyCodes = trim.substring(0, index);
            gameActions = trim.substring(index + 1);
        }
        else {
            keyCodes = trim;
            gameActions = "";
        }
        final String code = String.valueOf(keyCode);
        // The four checks match only whole items: with "50,-1", code 50 matches the first item and
        // -1 the last, but 5 matches neither.
        if (keyCodes.equals(code) || keyCodes.startsWith(new StringBuffer().append(code).append(',').toString())) {
            return true;
        }
        if (keyCodes.indexOf(new StringBuffer().append(',').append(code).append(',').toString()) >= 0) {
            return true;
        }
        if (keyCodes.endsWith(new StringBuffer().append(',').append(code).toString())) {
            return true;
        }
        // The game action is checked only when the raw key code matched nothing, and it uses the
        // same whole-item rules on the part after ';'.
        final String action = String.valueOf(MIDlet1.canvas.getGameAction(keyCode));
        if (gameActions.equals(action) || gameActions.startsWith(new StringBuffer().append(action).append(',').toString())) {
            return true;
        }
        if (gameActions.indexOf(new StringBuffer().append(',').append(action).append(',').toString()) >= 0) {
            return true;
        }
        if (gameActions.endsWith(new StringBuffer().append(',').append(action).toString())) {
            return true;
        }
        return false;
    }
}
