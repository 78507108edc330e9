/*
 * Drives one running reader through its keys, input forms and menus, test after test in name
 * order, and checks its static fields and screen pixels. The tests share one MIDlet and depend on
 * each other's end state, so most return to page 1 or undo their settings and leave the first page
 * with the default layout. The r tests call the code-page, record-file, key and stream classes
 * directly. The z tests restart the MIDlet and then make it fail, so they come last.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the reader's jobs, run from its keys in one MIDlet; the last tests end it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Starts the MIDlet once for the whole class, because every test works on the same
		// instance.
		Phone.start();
	}

	private static String book() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 2; i++)
		{
			InputStream in = ReaderTest.class.getResourceAsStream("/res/book" + i + ".txt");
			for (int b = in.read(); b >= 0; b = in.read())
				out.write(b);
		}

		// ISO-8859-1 maps each byte to one char, so string indexes are byte offsets into the
		// joined two-part book.
		return new String(out.toByteArray(), "ISO-8859-1");
	}

	// main menu > Settings > the item of the settings menu
	private static void settings(int item) throws Exception
	{
		// FIRE opens the main menu, DOWN and FIRE enter Settings, and `item` DOWN presses select
		// the entry that the last FIRE opens.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN, item);
		Phone.press(Phone.FIRE);
	}

	private static void toPage(int page) throws Exception
	{
		// GOTO opens the number form and the page is typed and confirmed. Page N starts at
		// (N-1)*128, as c1 and c3 check.
		Phone.press(Phone.GOTO);
		Phone.answer(String.valueOf(page));
	}

	@Test
	public void a1_startShowsSplashThenFirstPage() throws Exception
	{
		// the splash is framed; the page is not
		assertEquals(0, Phone.firstRow[Phone.firstRow.length / 2] & 0xffffff);
		// On the page view the mid-screen top pixel is white, which shows the default colours.
		assertEquals(0xffffff, Phone.pixels(Displayable1.screenWidth / 2, 0, 1, 1)[0] & 0xffffff);
		// task 0 is the page view. The first page starts at 0 and ends more than 100 bytes in.
		assertEquals(0, Displayable1.task);
		assertEquals(0, Displayable1.pageStart);
		assertTrue(Displayable1.pageEnd > 100);
		// More than 500 dark pixels in the top half show that text was drawn.
		assertTrue(Phone.darkPixels(0, 0, Displayable1.screenWidth, Displayable1.screenHeight / 2) > 500);
	}

	@Test
	public void a2_pagesTurnForwardAndBack() throws Exception
	{
		int end1 = Displayable1.pageEnd;
		Phone.press(Phone.DOWN);
		// Each DOWN starts the next page where the last one ended. Each UP finds the page ending
		// at the current start, so the same boundaries come back.
		assertEquals(end1, Displayable1.pageStart);
		int end2 = Displayable1.pageEnd;
		Phone.press(Phone.DOWN);
		assertEquals(end2, Displayable1.pageStart);
		Phone.press(Phone.UP);
		assertEquals(end1, Displayable1.pageStart);
		assertEquals(end2, Displayable1.pageEnd);
		Phone.press(Phone.UP);
		assertEquals(0, Displayable1.pageStart);
		assertEquals(end1, Displayable1.pageEnd);
	}

	@Test
	public void a3_heldKeySkipsOn() throws Exception
	{
		Phone.press(Phone.DOWN);
		int end2 = Displayable1.pageEnd;
		Phone.press(Phone.UP);
		// a second press within 500 ms skips 128 bytes more
		Phone.press(Phone.DOWN);
		// keyRepeated comes without the 520 ms gap that press keeps, so it counts as a held key
		// and skips past page two's end by 128 bytes.
		Phone.display().keyRepeated(Phone.DOWN);
		Phone.settle();
		assertEquals(end2 + 128, Displayable1.pageStart);
		// Back to page 1 for the next test.
		toPage(1);
	}

	@Test
	public void a4_statusBarShowsPageAndClock() throws Exception
	{
		int w = Displayable1.screenWidth;
		int y = Displayable1.screenHeight - Displayable1.statusBarHeight;
		// The bottom status bar is mostly dark, with more than half of its pixels below 128.
		assertTrue(Phone.darkPixels(0, y, w, Displayable1.statusBarHeight) > w * Displayable1.statusBarHeight / 2);
		int[] page = Phone.pixels(0, y, w / 3, Displayable1.statusBarHeight);
		int[] clock = Phone.pixels(w - 40, y, 40, Displayable1.statusBarHeight);
		// The clock area must change within 1.1 s, and going to page 20 must change the
		// page-number area.
		Thread.sleep(1100);
		assertFalse(java.util.Arrays.equals(clock, Phone.pixels(w - 40, y, 40, Displayable1.statusBarHeight)));
		toPage(20);
		assertFalse(java.util.Arrays.equals(page, Phone.pixels(0, y, w / 3, Displayable1.statusBarHeight)));
		toPage(1);
	}

	@Test
	public void b1_mainMenu() throws Exception
	{
		Phone.press(Phone.FIRE);
		// task 3 is the main menu. Its items are text 124, then texts 1 to 5.
		assertEquals(3, Displayable1.task);
		assertArrayEquals(new String[] { Common.texts[124], Common.texts[1], Common.texts[2], Common.texts[3], Common.texts[4], Common.texts[5] }, Displayable1.menuItems);
		// Help
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.FIRE);
		// Help opens the help text as the book and shows it as a page.
		assertEquals("resource:res/rmhelp.txt", Displayable1.bookPath);
		assertEquals(0, Displayable1.task);
		assertTrue(Displayable1.pageEnd > 100);
		// Open book: the built-in book, at its place
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("resource2:res/book", Displayable1.bookPath);
		assertEquals(0, Displayable1.pageStart);
		// Settings, Bookmarks, then Back
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// taskStep tells which submenu opened: 2 for Settings and 3 for Bookmarks. SOFT2 returns
		// to the main menu, where one more DOWN reaches the next item.
		assertEquals(2, Displayable1.taskStep);
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(3, Displayable1.taskStep);
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		assertEquals(0, Displayable1.task);
		assertEquals(0, Displayable1.pageStart);
	}

	@Test
	public void c1_goToPage() throws Exception
	{
		Phone.press(Phone.GOTO);
		// GOTO shows a Form for the number, and page 5 starts at 4*128.
		assertTrue(Phone.display().getCurrent() instanceof Form);
		Phone.answer("5");
		assertEquals(512, Displayable1.pageStart);
		// an empty number, or Cancel, leave the page
		Phone.press(Phone.GOTO);
		Phone.answer("");
		assertEquals(512, Displayable1.pageStart);
		Phone.press(Phone.GOTO);
		Phone.answer(null);
		assertEquals(512, Displayable1.pageStart);
		assertEquals(0, Displayable1.task);
		toPage(1);
	}

	@Test
	public void c2_searchAndSearchAgain() throws Exception
	{
		// The expected place is the first match ignoring case, because the reader capitalises both
		// sides and a search page starts at the match.
		String book = book().toLowerCase();
		int first = book.indexOf("compass");
		Phone.press(Phone.SEARCH);
		Phone.answer("Compass");
		assertEquals(first, Displayable1.pageStart);
		// SEARCH again shows no form and goes to the next match after the current one.
		Phone.press(Phone.SEARCH);
		assertEquals(book.indexOf("compass", first + 1), Displayable1.pageStart);
		// a word the book lacks, through Bookmarks > Search
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.answer("zebra");
		// A miss leaves the page where it was and returns to task 0.
		assertEquals(book.indexOf("compass", first + 1), Displayable1.pageStart);
		assertEquals(0, Displayable1.task);
		toPage(1);
	}

	@Test
	public void c3_bookmarksAndFurthestPage() throws Exception
	{
		// Sets bookmark 1 on page 10, then goes on to page 30, the furthest page read.
		toPage(10);
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.DOWN, 2);
		// SELECT sets bookmark 1
		Phone.press(Phone.FIRE);
		toPage(30);
		toPage(2);
		Phone.press(Phone.SOFT2);
		// A set bookmark is shown with a star after its number.
		assertEquals(Common.texts[21] + "1*", Displayable1.menuItems[2]);
		Phone.press(Phone.DOWN, 2);
		// CANCEL goes to it
		Phone.press(Phone.SOFT2);
		// Going to the bookmark lands on page 10's start, 9*128.
		assertEquals(9 * 128, Displayable1.pageStart);
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.DOWN, 7);
		Phone.press(Phone.FIRE);
		// The eighth Bookmarks item goes to the furthest page, page 30.
		assertEquals(29 * 128, Displayable1.pageStart);
		toPage(1);
	}

	@Test
	public void c4_statistics() throws Exception
	{
		Phone.press(Phone.STATISTICS);
		// Key 0 opens statistics as task 12, and a move key returns to the page.
		assertEquals(12, Displayable1.task);
		// the inverted header with the clock
		assertTrue(Phone.darkPixels(4, 4, Displayable1.screenWidth - 8, 8) > (Displayable1.screenWidth - 8) * 4);
		Phone.press(Phone.DOWN);
		assertEquals(0, Displayable1.task);
		assertEquals(0, Displayable1.pageStart);
	}

	@Test
	public void d1_fontCapitalsAndCyrillic() throws Exception
	{
		settings(0);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT2, 3);
		// These font-menu presses set upperCaseMode to 1 and useAltTable, the two steps
		// TCPMan.toDisplayString applies after the code page.
		assertEquals(1, Phone.loader().font.upperCaseMode);
		assertTrue(Phone.loader().font.useAltTable);
		// a standard font
		settings(0);
		Phone.press(Phone.UP, 4);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT2, 2);
		// Choosing the standard font gives fontType 0. The font picked from the list below gives
		// fontType 1, with upperCaseMode 0 and useAltTable false.
		assertEquals(0, Phone.loader().font.fontType);
		settings(0);
		Phone.press(Phone.UP, 3);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN, 6);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT2, 2);
		assertEquals(1, Phone.loader().font.fontType);
		assertEquals(0, Phone.loader().font.upperCaseMode);
		assertFalse(Phone.loader().font.useAltTable);
		// bytes drawn in reverse are only those of the range
		byte[] text = { 'W', 'i' };
		// Drawing only the 'i' at offset 1 must look the same forwards and reversed, so reversing
		// covers offs to offs+len-1 and not the whole array.
		assertArrayEquals(glyphs(text, 1, false), glyphs(text, 1, true));
	}

	private static int[] glyphs(byte[] data, int offs, boolean reverse) throws Exception
	{
		// Draws data from offs to its end on a new 40x20 image and returns its pixels for
		// comparison.
		Image image = Image.createImage(40, 20);
		Phone.loader().font.drawBytes(image.getGraphics(), 0, 0, data, offs, data.length - offs, reverse);
		int[] pixels = new int[40 * 20];
		image.getRGB(pixels, 0, 40, 0, 0, 40, 20);

		return pixels;
	}

	@Test
	public void d2_encoding() throws Exception
	{
		settings(3);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT2, 2);
		// One step down in the encoding menu gives charMapIndex 1, the first of TCPMan's extra
		// code pages. Stepping back up restores 0, the native encoding.
		assertEquals(1, Phone.loader().font.charMapIndex);
		settings(3);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT2, 2);
		assertEquals(0, Phone.loader().font.charMapIndex);
	}

	@Test
	public void d3_layoutAndDisplay() throws Exception
	{
		// Keeps the default page end, so the restored settings can be checked at the end of the
		// test.
		int end = Displayable1.pageEnd;
		// line spacing 1 -> 2
		settings(1);
		Phone.press(Phone.DOWN, 5);
		Phone.press(Phone.FIRE);
		assertEquals(Common.texts[41] + "2", Displayable1.menuItems[5]);
		Phone.press(Phone.SOFT2, 3);
		// Wider spacing fits fewer lines, so the page ends earlier.
		assertTrue(Displayable1.pageEnd < end);
		// status bar at the top
		settings(2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE, 2);
		Phone.press(Phone.SOFT2, 3);
		assertEquals(1, Displayable1.statusBarMode);
		// statusBarMode 1 puts the bar at the top, which makes the top band dark.
		assertTrue(Phone.darkPixels(0, 0, Displayable1.screenWidth, Displayable1.statusBarHeight) > Displayable1.screenWidth * 4);
		// invert
		settings(2);
		Phone.press(Phone.DOWN, 4);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT2, 3);
		assertTrue(Displayable1.invertColors);
		// Inverted colours make the page centre black.
		assertEquals(0, Phone.pixels(Displayable1.screenWidth / 2, Displayable1.screenHeight / 2, 1, 1)[0] & 0xffffff);
		// text colour is for standard fonts only
		settings(2);
		Phone.press(Phone.DOWN, 6);
		Phone.press(Phone.FIRE);
		assertEquals(0, Displayable1.textColorIndex);
		// back: invert off, status bar at the bottom, line spacing 1
		Phone.press(Phone.UP, 2);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP, 3);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN, 5);
		Phone.press(Phone.FIRE, 5);
		Phone.press(Phone.SOFT2, 3);
		assertFalse(Displayable1.invertColors);
		assertEquals(2, Displayable1.statusBarMode);
		assertEquals(1, Displayable1.lineSpacing);
		// With every setting restored, the page ends where it did before.
		assertEquals(end, Displayable1.pageEnd);
	}

	@Test
	public void e1_slideshowAtThreeSpeeds() throws Exception
	{
		// speed 1: 1200 ms a line -> 100
		settings(4);
		Phone.press(Phone.FIRE, 9);
		assertEquals(Common.texts[80] + "1" + Common.texts[81] + "100", Displayable1.menuItems[0]);
		Phone.press(Phone.SOFT2, 3);
		Phone.press(Phone.SLIDESHOW1);
		assertEquals(1, Displayable1.slideshowSpeed);
		// Waits 100 ms for each line of a full page plus 1.5 s; for example, 10 lines give 2.5 s,
		// by which time the slideshow has turned a page.
		Thread.sleep(100 * TPageLoader.timeScale + 1500);
		assertTrue(Displayable1.pageStart > 0);
		Phone.press(Phone.SLIDESHOW2);
		assertEquals(2, Displayable1.slideshowSpeed);
		Phone.press(Phone.SLIDESHOW3);
		assertEquals(3, Displayable1.slideshowSpeed);
		// Pressing the key of the running speed again stops the slideshow, which sets speed 0.
		Phone.press(Phone.SLIDESHOW3);
		assertEquals(0, Displayable1.slideshowSpeed);
		toPage(1);
	}

	@Test
	public void e2_reminders() throws Exception
	{
		int[] page = Phone.pixels(0, 0, Displayable1.screenWidth, Displayable1.screenHeight - Displayable1.statusBarHeight);
		// no key for the Reminder minutes: the notice, then the page again
		Displayable1.lastKeyTime = System.currentTimeMillis() - Displayable1.intervalSetting * 60000L - 1000;
		// lastKeyTime now lies past the Reminder interval, so within a second the notice replaces
		// the page.
		Thread.sleep(1000);
		assertFalse(java.util.Arrays.equals(page, Phone.pixels(0, 0, Displayable1.screenWidth, Displayable1.screenHeight - Displayable1.statusBarHeight)));
		// After lastKeyTime is pushed back 10 s more, the page must be drawn exactly as before.
		Displayable1.lastKeyTime -= 10000;
		Thread.sleep(1000);
		Phone.settle();
		assertTrue(java.util.Arrays.equals(page, Phone.pixels(0, 0, Displayable1.screenWidth, Displayable1.screenHeight - Displayable1.statusBarHeight)));
		// the break reminder comes every Break minutes
		long start = System.currentTimeMillis() - Displayable1.timeoutSetting * 60000L - 1000;
		Displayable1.timeoutStart = start;
		Thread.sleep(1000);
		// The break reminder moves timeoutStart forward by exactly one Break period, not to the
		// current time.
		assertEquals(start + Displayable1.timeoutSetting * 60000L, Displayable1.timeoutStart);
		Phone.press(Phone.UP);
	}

	@Test
	public void e3_rotation() throws Exception
	{
		int width = Displayable1.screenWidth;
		int height = Displayable1.screenHeight;
		Phone.press(Phone.ROTATE);
		// One ROTATE swaps width and height for the screen, the current page image and the back
		// buffer. Three more bring the rotation back to 0.
		assertEquals(1, Displayable1.appliedRotation);
		assertEquals(height, Displayable1.screenWidth);
		assertEquals(height, Phone.loader().pageImages[Phone.loader().currentIndex].getWidth());
		assertEquals(height, Displayable1.backBuffer.getWidth());
		Phone.press(Phone.ROTATE, 3);
		assertEquals(0, Displayable1.appliedRotation);
		assertEquals(width, Displayable1.screenWidth);
	}

	// Layout menu: toggles the item, returns the page's end, toggles it back
	private static int endWithLayoutItem(int item) throws Exception
	{
		settings(1);
		Phone.press(Phone.DOWN, item);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT2, 3);
		// Read between the two toggles, while the item differs from its default.
		int end = Displayable1.pageEnd;
		settings(1);
		Phone.press(Phone.DOWN, item);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT2, 3);

		return end;
	}

	@Test
	public void r1_layoutRules() throws Exception
	{
		int end = Displayable1.pageEnd;
		// without word wrap lines fill up; joined line breaks and dropped empty lines leave room
		assertTrue(endWithLayoutItem(0) > end);
		assertTrue(endWithLayoutItem(1) > end);
		assertTrue(endWithLayoutItem(2) > end);
		// Each item was toggled twice, so the layout is back to how it started.
		assertEquals(end, Displayable1.pageEnd);
	}

	@Test
	public void r2_codePages() throws Exception
	{
		TCPMan codePages = MIDlet1.codePages;
		String text = "Фонарщик зажигает СВЕТ, ёЁ!";
		String[] names = { "windows-1251", "KOI8-R", "IBM866", "ISO-8859-5" };
		for (int i = 0; i < names.length; i++)
		{
			byte[] bytes = text.getBytes(names[i]);
			// The same text in each encoding decodes back through charMapIndex i: 0 is the native
			// Windows-1251 and 1 to 3 use the tables.
			assertEquals(names[i], text, codePages.toDisplayString(0, false, (byte)i, bytes, 0, bytes.length, false));
		}
		byte[] bytes = text.getBytes("windows-1251");
		// Capital mode uppercases Cyrillic through table 3, ё to Ё included.
		assertEquals(text.toUpperCase(), codePages.toDisplayString(1, false, (byte)0, bytes, 0, bytes.length, false));
		// Reversed output starts with the last byte, '!'.
		assertEquals("!", codePages.toDisplayString(0, false, (byte)0, bytes, 0, bytes.length, true).substring(0, 1));
		bytes = "Привет".getBytes("windows-1251");
		// The look-alike table turns each Cyrillic letter into its Latin lookalike.
		assertEquals("Npubet", codePages.toDisplayString(0, true, (byte)0, bytes, 0, bytes.length, false));
		// encode turns a character the native set lacks into '?'. The result holds one char per
		// byte, which matches the ISO-8859-1 reading of the Windows-1251 bytes.
		assertEquals(new String("Свет?".getBytes("windows-1251"), "ISO-8859-1"), codePages.encode("Свет\u4e00"));
	}

	@Test
	public void r3_recordFiles() throws Exception
	{
		TMyFile file = TMyMMCFile.open("rules.dat");
		// The int and the boolean make 5 bytes, with the int's four bytes first.
		file.writeInt(-123456);
		file.writeBoolean(true);
		file.close();
		file = TMyMMCFile.open("rules.dat");
		// Overwrites the boolean at offset 4 with 7 and saves through flushAll without close, so
		// the file stays in the open list.
		file.seek(4);
		file.writeByte((byte)7);
		TMyMMCFile.flushAll();
		// A new open reads the store: size 5, the int, then 7. One more readByte is past the end
		// and throws IOException.
		file = TMyMMCFile.open("rules.dat");
		assertEquals(5, file.size);
		assertEquals(-123456, file.readInt());
		assertEquals(7, file.readByte());
		try
		{
			file.readByte();
			fail();
		}
		catch (java.io.IOException e)
		{
		}
		file.close();
	}

	@Test
	public void r4_keyBindings() throws Exception
	{
		// isKey matches a key name against a code. UP also matches LEFT unless the last flag is
		// set, and then LEFT means CANCEL. An unknown name matches nothing.
		assertTrue(Common.isKey("GOTO", '1', false));
		assertTrue(Common.isKey("UP", Phone.UP, false));
		assertTrue(Common.isKey("UP", Phone.LEFT, false));
		assertFalse(Common.isKey("UP", Phone.LEFT, true));
		assertTrue(Common.isKey("CANCEL", Phone.LEFT, true));
		assertFalse(Common.isKey("DOWN", Phone.UP, false));
		assertFalse(Common.isKey("NOSUCHKEY", '1', false));
	}

	// what a stream opens: at most 100 bytes a read, no size reported (available() 1); null: it cannot be opened
	private static byte[] streamData;

	private static InputStream shortReads(byte[] data) throws IOException
	{
		// null data makes opening fail, like a stream that cannot be opened.
		if (data == null)
			throw new IOException();

		return new ByteArrayInputStream(data)
		{
			public int available()
			{
				return 1;
			}

			public synchronized int read(byte[] b, int off, int len)
			{
				// Caps every read at 100 bytes, so callers must loop to fill a buffer.
				return super.read(b, off, Math.min(len, 100));
			}
		};
	}

	private static byte[] bytes(int length)
	{
		byte[] data = new byte[length];
		// Each byte is its index divided by 7, so every offset's value is known: offset 9000 holds
		// 1285, which is 5 as a byte.
		for (int i = 0; i < length; i++)
			data[i] = (byte)(i / 7);

		return data;
	}

	/**
	 * The timeout fails the test if reading loops forever on the short reads.
	 */
	@Test(timeout = 20000)
	public void r5_streamFiles() throws Exception
	{
		streamData = bytes(10000);
		TMyStreamFile file = new TMyStreamFile("stream", new TMyStreamFile.TStreamProvider()
		{
			public InputStream open() throws Exception
			{
				return shortReads(streamData);
			}

			public void close(InputStream s)
			{
			}

			public void release()
			{
			}
		}, false);
		// counted to its end
		assertEquals(10000, file.size);
		byte[] buf = new byte[10];
		file.seek(9000);
		// Seeking back into a stream already read to its end still reads 10 bytes from 9000.
		assertEquals(10, file.read(buf, 0, 10));
		assertEquals((byte)(9000 / 7), buf[0]);
		// reopened shorter: it ends before the place to skip to
		streamData = bytes(500);
		file.seek(4000);
		// read returns 0 rather than throwing.
		assertEquals(0, file.read(buf, 0, 10));
		// it cannot be opened again
		streamData = null;
		file.seek(100);
		// readInto returns false when the stream fails to open.
		assertFalse(file.readInto(buf, 0));
		file.close();
	}

	@Test
	public void r6_bookPieces() throws Exception
	{
		// 8500 bytes are split into 8192-byte chunks: chunk 0 holds bytes 0 to 8191, chunk 1 the
		// last 308, and any other index fails. Reading 200 bytes from 8100 spans both chunks, 92
		// bytes from the first and 108 from the second.
		final byte[] data = bytes(8500);
		TMyFile file = new TMyResourceFile2("resource2:pieces")
		{
			InputStream openChunk(int i) throws IOException
			{
				if (i > 1)
					throw new IOException();

				int start = i * 8192;
				return shortReads(java.util.Arrays.copyOfRange(data, start, Math.min(start + 8192, data.length)));
			}
		};
		assertEquals(8500, file.size);
		byte[] buf = new byte[200];
		file.seek(8100);
		assertEquals(200, file.read(buf, 0, 200));
		assertArrayEquals(java.util.Arrays.copyOfRange(data, 8100, 8300), buf);
		file.close();
	}

	@Test
	public void z1_exitKeepsOptionsAndPlace() throws Exception
	{
		// Sets page 10 and line spacing 2, and the last presses leave the MIDlet. restart then
		// launches a new one, which must read back the place, the spacing and bookmark 1 from c3.
		toPage(10);
		settings(1);
		Phone.press(Phone.DOWN, 5);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT2, 2);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.restart();
		assertEquals(9 * 128, Displayable1.pageStart);
		assertEquals(2, Displayable1.lineSpacing);
		Phone.press(Phone.SOFT2);
		assertEquals(Common.texts[21] + "1*", Displayable1.menuItems[2]);
		Phone.press(Phone.SOFT2);
	}

	@Test
	public void z2_fatalErrorAlert() throws Exception
	{
		// With no book file the page turn fails, and the alert names the task and its step, task 1
		// step 0.
		Displayable1.bookFile = null;
		Phone.press(Phone.DOWN);
		Alert alert = (Alert)Phone.display().getCurrent();
		assertEquals("Fatal error", alert.getTitle());
		assertTrue(alert.getString().indexOf("task:1/0") > 0);
	}
}
