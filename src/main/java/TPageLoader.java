/*
 * Lays out the current book into a cache of three page images, and searches it, on one worker
 * thread that the constructor starts. Callers on other threads ask for the page that starts at a
 * byte position or the page that ends at one. A page already laid out is simply made current.
 * Otherwise the least recently used image other than the current one is handed to a job, which the
 * worker picks up, lays out and marks as laid out before it wakes the canvas. Every call that
 * starts work first stops any running job, so only one job runs at a time. Book bytes are read
 * through a 2 KB window of the file.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// lays Displayable1.bookFile out into screen-size page images, and searches it, on its own thread
public class TPageLoader implements Runnable
{
	/**
	 * start never takes the current image, so the page on screen stays intact while a neighbour is
	 * laid out into one of the other two.
	 */
	private static final int PAGES = 3;

	// how far back a page that ends at a position looks for its paragraphs
	private static final int BACKWARD_LIMIT = 8192;

	public TMyFont font;

	public Image[] pageImages = new Image[PAGES];
	public Graphics[] pageGraphics = new Graphics[PAGES];
	public int[] pageStarts = new int[PAGES];
	public int[] pageEnds = new int[PAGES];
	public int currentIndex = 0;

	public int searchResult = -1;
	// search progress, 0..70
	public static int progress = 0;
	// lines on a full page
	public static int timeScale = 1;

	private boolean[] laidOut = new boolean[PAGES];
	/**
	 * Holds the useCount stamp of each image's latest use; the smallest stamp marks the least
	 * recently used image.
	 */
	private int[] lastUse = new int[PAGES];
	private int useCount = 0;

	// 0: none, 1: page from a position, 2: page up to a position, 3: search
	private int job = 0;
	private int jobIndex;
	private int jobPosition;
	private String searchText;
	/**
	 * The worker reads this between lines and every 1024 search positions without the lock, so it
	 * is volatile.
	 */
	private volatile boolean cancel = false;
	private boolean released = false;

	private TMyFile windowFile;
	private byte[] window = new byte[2048];
	private int windowStart, windowLength;

	private byte[] line = new byte[256];
	private int[] lineSource = new int[256];

	public TPageLoader(int w, int h)
	{
		createPages(w, h);
		new Thread(this).start();
	}

	private void createPages(int w, int h)
	{
		for (int i = 0; i < PAGES; i++)
		{
			pageImages[i] = null;
			pageGraphics[i] = null;
			// Each old image is dropped and memory is collected before the next one is allocated,
			// so the old and new images need not both fit in memory.
			Common.runGc();
			pageImages[i] = Image.createImage(w, h);
			pageGraphics[i] = pageImages[i].getGraphics();
			laidOut[i] = false;
		}
	}

	public synchronized void resize()
	{
		stop();
		createPages(Displayable1.screenWidth, Displayable1.screenHeight);
	}

	public synchronized void release()
	{
		stop();
		released = true;
		notifyAll();

		for (int i = 0; i < PAGES; i++)
		{
			pageImages[i] = null;
			pageGraphics[i] = null;
		}
	}

	public synchronized void setFont(TMyFont f)
	{
		stop();
		if (f != null)
			font = f;
		clear();
	}

	public synchronized void clear()
	{
		for (int i = 0; i < PAGES; i++)
			laidOut[i] = false;
	}

	public synchronized boolean isReady()
	{
		return job == 0;
	}

	public synchronized void stop()
	{
		// wait releases the monitor, so the worker can enter its closing synchronized block, set
		// job to 0 and notifyAll. cancel is reset afterwards, so the next job does not start out
		// cancelled.
		while (job != 0)
		{
			cancel = true;
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
			}
		}

		cancel = false;
	}

	public void abortLoading()
	{
		stop();
	}

	private void use(int i)
	{
		currentIndex = i;
		lastUse[i] = ++useCount;
	}

	private boolean start(int kind, int pos)
	{
		// With three images there are always two candidates here. The chosen image becomes current
		// before it is laid out and stays not laid out until the worker finishes, so callers check
		// isReady. The method always returns true, meaning a job was started.
		stop();

		int k = -1;
		for (int i = 0; i < PAGES; i++)
			if ((i != currentIndex) && ((k < 0) || (lastUse[i] < lastUse[k])))
				k = i;

		laidOut[k] = false;
		use(k);

		jobIndex = k;
		jobPosition = pos;
		job = kind;
		notifyAll();

		return true;
	}

	public synchronized boolean loadForward(int pos)
	{
		// A position at or past the end turns into the last page, the one ending at the book's
		// end; position 0 is kept, so an empty book still lays out from 0.
		if ((pos > 0) && (pos >= Displayable1.bookFile.size))
			return loadBackward(Displayable1.bookFile.size);

		for (int i = 0; i < PAGES; i++)
		{
			if (laidOut[i] && (pageStarts[i] == pos))
			{
				use(i);
				return false;
			}
		}

		return start(1, pos);
	}

	public synchronized boolean loadBackward(int pos)
	{
		for (int i = 0; i < PAGES; i++)
		{
			// A page matches if it ends at pos, or if it is the first page and pos falls inside
			// it, so paging back from early in the book lands on the page starting at 0.
			if (laidOut[i] && ((pageEnds[i] == pos) || ((pageStarts[i] == 0) && (pos <= pageEnds[i]))))
			{
				use(i);
				return false;
			}
		}

		return start(2, pos);
	}

	// the buffer the menu draws into: it no longer holds a page
	public synchronized int findPage(int pos)
	{
		// Without a page starting at pos, the current image is taken. It is marked not laid out
		// because the caller draws over it.
		int k = currentIndex;
		for (int i = 0; i < PAGES; i++)
			if (laidOut[i] && (pageStarts[i] == pos))
				k = i;

		laidOut[k] = false;

		return k;
	}

	public synchronized void search(String text, int from)
	{
		stop();

		searchText = text;
		jobPosition = from;
		searchResult = -1;
		progress = 0;
		job = 3;
		notifyAll();
	}

	public void run()
	{
		while (true)
		{
			int kind;
			synchronized (this)
			{
				while ((job == 0) && !released)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
					}
				}

				if (released)
					return;

				// The job is read under the lock but done outside it, so callers can set cancel
				// and call stop in the meantime.
				kind = job;
			}

			try
			{
				if (kind == 3)
					searchResult = find(searchText, jobPosition);
				else
					layoutPage(jobIndex, jobPosition, kind == 2);
			}
			catch (Exception e)
			{
			}

			synchronized (this)
			{
				job = 0;
				notifyAll();
			}

			MIDlet1.canvas.wakeUp();
		}
	}

	// the book's byte at pos, -1 outside it
	private int at(int pos)
	{
		TMyFile file = Displayable1.bookFile;
		if ((pos < 0) || (pos >= file.size))
			return -1;

		// Refills the window, centred on pos, when the book changed or pos lies outside it. For
		// example, pos 5000 loads bytes 3976 to 6023; near the start the window begins at 0.
		if ((file != windowFile) || (pos < windowStart) || (pos >= windowStart + windowLength))
		{
			windowFile = file;
			windowStart = pos - window.length / 2;
			if (windowStart < 0)
				windowStart = 0;

			file.seek(windowStart);
			windowLength = file.read(window, 0, window.length);
			// A short read near the end of the file can leave pos uncovered, and that counts as
			// outside the book.
			if (pos >= windowStart + windowLength)
				return -1;
		}

		return window[pos - windowStart] & 0xff;
	}

	// the '\n' at pos ends a text line that holds nothing
	private boolean isEmptyLine(int pos)
	{
		// Skipping '\r' makes a "\r\n" pair act like '\n'. Stepping to position -1 means the start
		// of the book counts as a preceding line end.
		do
			pos--;
		while (at(pos) == '\r');

		return (pos < 0) || (at(pos) == '\n');
	}

	// the '\n' at pos ends a paragraph, or is joined as a space
	private boolean keepsBreak(int pos)
	{
		if (Displayable1.keepLineBreaks || isEmptyLine(pos))
			return true;

		do
			pos++;
		while (at(pos) == '\r');

		// A single break followed by text is joined. One followed by another '\n', which makes a
		// blank line, or by the end of the book is kept.
		return (at(pos) == '\n') || (at(pos) < 0);
	}

	private boolean isParagraphStart(int pos)
	{
		do
			pos--;
		while (at(pos) == '\r');

		// A paragraph starts at the start of the book or just after a kept line break.
		return (pos < 0) || ((at(pos) == '\n') && keepsBreak(pos));
	}

	private int margin()
	{
		return Displayable1.marginsEnabled ? 3 : 0;
	}

	// lays out one screen line from pos, draws it where g is not null, returns where the next one starts
	private int layoutLine(int pos, Graphics g, int y, int width)
	{
		int w = 0;
		if (Displayable1.indentParagraphs && isParagraphStart(pos))
			w = font.charWidth((byte)' ') * 3;
		int indent = w;

		int count = 0;
		int breakCount = -1;
		int breakPos = -1;
		boolean full = false;
		int i = pos;

		// count stops one short of the buffer, so a hyphen can still be appended.
		while ((at(i) >= 0) && (count < line.length - 1))
		{
			int c = at(i);

			if (c == '\r')
			{
				i++;
				continue;
			}
			if (c == '\n')
			{
				if (isEmptyLine(i) && !Displayable1.keepEmptyLines)
				{
					i++;
					continue;
				}
				if (keepsBreak(i))
				{
					i++;
					break;
				}
				c = ' ';
			}
			if (c == '\t')
				c = ' ';
			// Drops leading spaces and runs of spaces unless keepSpaces is set. Tabs and joined
			// line breaks have already become spaces, so they collapse too.
			if ((c == ' ') && !Displayable1.keepSpaces && ((count == 0) || (line[count - 1] == ' ')))
			{
				i++;
				continue;
			}
			if (c == ' ')
			{
				breakCount = count;
				breakPos = i + 1;
			}

			int cw = font.charWidth((byte)c);
			// A character that does not fit ends the line. The first character is always taken, so
			// every line moves forward by at least one byte.
			if ((w + cw > width) && (count > 0))
			{
				full = true;
				// A space at the edge is consumed, so the next line does not start with it.
				if (c == ' ')
					i++;
				else if (Displayable1.wordWrap && (breakCount >= 0))
				{
					// Word wrap rewinds to just after the last space, which moves the partial word
					// to the next line.
					count = breakCount;
					i = breakPos;
				}
				else if (Displayable1.hyphenate && (line[count - 1] != ' '))
				{
					int hyphenWidth = font.charWidth((byte)'-');
					// Removes characters until a hyphen fits, and restarts reading from the first
					// one removed. For example, with width 50, w 48 and a hyphen 4 wide: 52 > 50,
					// so a 6-wide character is dropped, w becomes 42, and 46 fits.
					while ((count > 1) && (w + hyphenWidth > width))
					{
						count--;
						w -= font.charWidth(line[count]);
						i = lineSource[count];
					}
					// No hyphen is added after a space, where the word already breaks.
					if (line[count - 1] != ' ')
						line[count++] = '-';
				}
				break;
			}

			line[count] = (byte)c;
			lineSource[count] = i;
			count++;
			w += cw;
			i++;
		}

		if (full)
		{
			// the text line ended where the screen line did
			while (at(i) == '\r')
				i++;
			if (at(i) == '\n')
				i++;
		}

		if ((g != null) && (count > 0))
			font.drawBytes(g, margin() + indent, y, line, 0, count, false);

		return i;
	}

	// where the page that ends at pos starts
	private int findBackwardStart(int pos, int lines, int width)
	{
		int[] starts = new int[lines];
		int limit = pos - BACKWARD_LIMIT;
		if (limit < 0)
			limit = 0;

		int from = pos;
		while (true)
		{
			int found = 0;
			while ((from > limit) && (found < lines))
			{
				from--;
				if (isParagraphStart(from))
					found++;
			}

			int count = 0;
			int p = from;
			while (p < pos)
			{
				starts[count % lines] = p;
				count++;
				int next = layoutLine(p, null, 0, width);
				// Stops a line that consumes nothing from looping forever.
				if (next <= p)
					break;
				p = next;
			}

			if (count >= lines)
				return starts[(count - lines) % lines];
			if (from <= limit)
				return from;
		}
	}

	private void layoutPage(int k, int pos, boolean backward)
	{
		int width = pageImages[k].getWidth();
		int height = pageImages[k].getHeight();

		int top = 1;
		int bottom = height;
		if (Displayable1.statusBarMode == 1)
			top += Displayable1.statusBarHeight;
		if (Displayable1.statusBarMode == 2)
			bottom -= Displayable1.statusBarHeight;
		if (Displayable1.optionSymbolEnabled || Displayable1.scrollSymbolEnabled)
			bottom -= Displayable1.font.height;

		int step = font.height + Displayable1.lineSpacing;
		// The first line needs font.height and each further line needs step. For example, top 1,
		// bottom 120, height 10 and spacing 1 give (120-1-10)/11+1 = 10 lines.
		int lines = (bottom - top - font.height) / step + 1;
		if (lines < 1)
			lines = 1;
		timeScale = lines;

		int lineWidth = width - 2 * margin();
		if (backward)
			pos = findBackwardStart(pos, lines, lineWidth);

		Graphics g = pageGraphics[k];
		g.setClip(0, 0, width, height);
		g.setColor(font.backColor);
		g.fillRect(0, 0, width, height);

		int p = pos;
		for (int n = 0; (n < lines) && (at(p) >= 0); n++)
		{
			// A cancelled job returns before the page fields are set, so the image stays not laid
			// out.
			if (cancel)
				return;
			p = layoutLine(p, g, top + n * step, lineWidth);
		}

		g.setClip(0, 0, width, height);
		// the symbols in the reader's own font, as its menus draw them
		TMyFont symbols = Displayable1.font;
		if (Displayable1.optionSymbolEnabled)
			symbols.drawBytes(g, margin(), bottom, Displayable1.OPTION_SYMBOL, 0, 1, false);
		if (Displayable1.scrollSymbolEnabled && (at(p) >= 0))
			symbols.drawBytes(g, width - margin() - symbols.charWidth(Displayable1.SCROLL_DOWN_SYMBOL[0]), bottom, Displayable1.SCROLL_DOWN_SYMBOL, 0, 1, false);

		pageStarts[k] = pos;
		pageEnds[k] = p;
		// A cancel that arrives after the last line still leaves the page marked not laid out.
		laidOut[k] = !cancel;
	}

	// the book's byte at pos in the native encoding
	private int nativeAt(int pos)
	{
		int c = at(pos);
		if ((c >= 128) && (font.charMapIndex > 0))
			c = TCPMan.charTables[font.charMapIndex - 1][c - 128] & 0xff;

		return c;
	}

	// a native byte in its capital form
	private int capital(int c)
	{
		if (c >= 128)
			return TCPMan.charTables[3][c - 128] & 0xff;
		if ((c >= 'a') && (c <= 'z'))
			return c - 32;

		return c;
	}

	private int find(String text, int from)
	{
		// The pattern is encoded to native bytes and capitalised once. Each book byte is converted
		// from the font's code page and capitalised before it is compared, so search ignores case
		// across encodings.
		byte[] pattern = Common.encodeString(MIDlet1.codePages.encode(text));
		for (int k = 0; k < pattern.length; k++)
			pattern[k] = (byte)capital(pattern[k] & 0xff);

		int size = Displayable1.bookFile.size;
		for (int p = from; p + pattern.length <= size; p++)
		{
			if ((p & 1023) == 0)
			{
				if (cancel)
					return -1;
				// For example, searching from 0 in 10000 bytes, position 5120 gives 70*5120/10000
				// = 35.
				progress = (int)(70L * (p - from) / (size - from));
			}

			int k = 0;
			while ((k < pattern.length) && (capital(nativeAt(p + k)) == (pattern[k] & 0xff)))
				k++;
			// An empty pattern never matches, so the search returns -1.
			if ((k > 0) && (k == pattern.length))
				return p;
		}

		return -1;
	}
}
