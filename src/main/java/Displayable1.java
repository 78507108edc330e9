/*
 * Runs the reader's main screen. It is a full-screen canvas that shows a splash, then pages of a
 * text book, drawn menus and status notices, and it turns key presses into work for one background
 * thread. Key callbacks on the UI thread only store an action code in pendingAction or switch
 * task, then signal wakeEvent. The run loop dispatches on task and taskStep to load pages through
 * the page loader, draw menus, search or show statistics. All drawing goes into the shared
 * backBuffer under screenLock, and paint copies it out turned by appliedRotation. Per-book
 * position, bookmarks and encoding live in a small state file, and all other options in
 * options.dat, each written field by field in the order its reader expects.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Acts both as the canvas and as the command listener for input forms, and its run method is the
 * body of the worker thread started in init; many fields are public static.
 */
public class Displayable1 extends Canvas implements CommandListener,
		Runnable {

	/**
	 * Index of the Back entry in the display menu: 8 on colour screens, which add two colour
	 * entries, otherwise 5. It is set each time that menu is built.
	 */
	private byte displayMenuBackIndex;

	/**
	 * One-byte glyph codes drawn with the menu font's drawBytes as scroll marks beside menu lists;
	 * the scroll-down one also labels a display option.
	 */
	public static final byte[] SCROLL_UP_SYMBOL = new byte[] { -122 };

	public static final byte[] SCROLL_DOWN_SYMBOL = new byte[] { -121 };

	/**
	 * One-byte glyph code used in the label of the display menu's option-symbol toggle.
	 */
	static final byte[] OPTION_SYMBOL = new byte[] { -120 };

	private static final byte[] EXTRA_SYMBOL = new byte[] { -119 };

	/**
	 * Time the splash finished drawing. The first book load holds the splash until two seconds
	 * have passed and then sets this to 0, and 0 later tells the book opener to show its loading
	 * notice.
	 */
	private long splashTime;

	/**
	 * Menu and status bar font, loaded in startup task 4 from a resource chosen by screen size;
	 * its height sets the menu row spacing and menuRows.
	 */
	public static TMyFont font;

	/**
	 * Open book. It is null between openBook closing it and task 6 opening the next one, and
	 * applySettings treats null as a request to open a book.
	 */
	public static TMyFile bookFile = null;

	/**
	 * Per-book state file named after bookPath; it is also the monitor held around each
	 * seek-and-write or seek-and-read sequence on it.
	 */
	private TMyFile stateFile = null;

	public static String bookPath = "";

	/**
	 * Byte offsets of the first character shown and of the one after the last; page numbers shown
	 * to the user are offset / 128 + 1, so offset 1000 appears as page 8.
	 */
	public static int pageStart;

	public static int pageEnd;

	/**
	 * Largest pageStart reached in this book, raised by savePosition and used by the
	 * furthest-position menu entry.
	 */
	private int furthestPosition;

	/**
	 * Five byte offsets; the bookmark menu marks a slot as used with an asterisk only when its
	 * value is nonzero, so offset 0 looks empty.
	 */
	private int[] bookmarks = new int[5];

	/**
	 * Size of the drawing area after rotation; for rotations 1 and 3 these hold the canvas height
	 * and width swapped.
	 */
	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Off-screen image that every screen is composed in. Paint shows it turned by appliedRotation,
	 * and applyRotation replaces it, so draw into it only while holding screenLock.
	 */
	public static Image backBuffer;

	public static Graphics backGraphics;

	// guards backBuffer and backGraphics, which a rotation replaces
	public static final Object screenLock = new Object();

	/**
	 * Page-loader image taken by drawMenuFrame to hold the menu frame. Submenus reuse it, and
	 * applySettings drops the reference, so a frame must be drawn again before the next menu is
	 * shown.
	 */
	private Image menuImage;

	private Graphics menuGraphics;

	/**
	 * Renders pages into its own images. It is created in startup task 4, so anything that calls
	 * it must run after that task.
	 */
	private TPageLoader pageLoader = null;

	/**
	 * Key action waiting for the worker: 1 up, 2 down, 3 select, 4 cancel, 5 statistics, 7 go to
	 * page, 8 special, 0 none. keyPressed writes it and the run loop clears it once handled.
	 */
	private byte pendingAction = 0;

	/**
	 * Acceleration counter for held or quickly repeated scroll keys; page turns jump (scrollRepeat
	 * + 2) / 3 * 128 bytes.
	 */
	private int scrollRepeat = 0;

	/**
	 * After this time the next scroll key no longer counts as a repeat.
	 */
	private long scrollRepeatDeadline = System.currentTimeMillis();

	/**
	 * Set by a scroll key and consumed by the page turner; while a page is still loading it
	 * redirects the load to the key's direction.
	 */
	private boolean scrollKeyPressed;

	/**
	 * Whether the next page load may show the generic page notice; it is cleared when a fast
	 * scroll has already shown a page number.
	 */
	private boolean showPageNotice = true;

	/**
	 * Ends the run loop; shutdown sets it before joining the worker.
	 */
	private boolean stopRequested = false;

	/**
	 * Monitor for task check-and-set steps shared by the key thread and the worker, such as
	 * cancelling a running search.
	 */
	private Integer taskLock = new Integer(0);

	/**
	 * Worker state: 0 reading idle, 1 page forward, 10 page back, 11 reload current page, 3 menu,
	 * 4 startup, 6 open book, 12 statistics, 13 search, 14 after a fatal error, 16 and 17 apply
	 * settings then reload or search, 18 to 20 wait for a notice to expire.
	 */
	public static int task;

	/**
	 * Stage within task; in menu task 3 it holds the id of the open menu instead.
	 */
	public static int taskStep;

	/**
	 * Cursor row inside the visible window; the handlers read the chosen item as menuTop +
	 * menuCursor.
	 */
	public static int menuCursor;

	public static int menuTop;

	/**
	 * Last search progress value drawn, so the progress display is redrawn only when the value
	 * changes.
	 */
	private int lastSearchProgress;

	public static String[] menuItems;

	/**
	 * Menu rows that fit: (screenHeight - 11 - font.height) / (font.height + 1). It is recomputed
	 * whenever a rotation changes the height.
	 */
	public static int menuRows;

	/**
	 * Set by menu options that change page layout; applySettings then passes the loader a font and
	 * saves book state. It is cleared when a menu is opened from reading.
	 */
	private boolean settingsChanged;

	/**
	 * Index of the Back entry in the font menu, fontCount + 3, because three fixed entries come
	 * before the font names.
	 */
	private int fontMenuBackIndex;

	/**
	 * True when the bookmark menu was entered from the main menu, so leaving it or cancelling an
	 * input box returns there instead of to the page.
	 */
	private boolean bookmarkMenuFromMain;

	/**
	 * When set, cancel in the bookmark menu just leaves it instead of jumping to the highlighted
	 * slot.
	 */
	private boolean bookmarkCancelOnly;

	/**
	 * Last search query; empty means the search key asks for a new one.
	 */
	private String searchText;

	/**
	 * Byte offset of the last search hit, or 0; a repeated search starts one past it.
	 */
	private int searchPosition;

	/**
	 * Time of the last key press, page turn or search pass.
	 */
	public static long lastKeyTime = System.currentTimeMillis();

	/**
	 * Start of the current page load; its duration is added to the slideshow deadline once the
	 * page is shown.
	 */
	private long pageLoadStart;

	/**
	 * Reset whenever the timeout setting is changed in the menu.
	 */
	public static long timeoutStart = System.currentTimeMillis();

	/**
	 * When the shown notice expires and the page is reloaded over it; 0 means no notice is
	 * pending.
	 */
	private long noticeDeadline = 0L;

	/**
	 * Time of the next automatic page turn; 0 when the slideshow is off.
	 */
	private long slideshowDeadline = 0L;

	/**
	 * Next time the idle loop redraws the status bar; drawStatusBar sets it 950 ms ahead.
	 */
	private long statusBarRefreshTime = System.currentTimeMillis();

	/**
	 * 0 means off, or 1 to 3 selecting slideshowDelays[speed - 1]; the run loop resets it to 0 for
	 * any task other than reading and page turning.
	 */
	public static int slideshowSpeed = 0;

	/**
	 * Menu options stepped by 5 up to 20 and by 10 up to 60, wrapping to 0, which the menu shows
	 * as texts[89].
	 */
	public static byte intervalSetting;

	public static byte timeoutSetting;

	/**
	 * Range -2 to 3, stepped by the layout menu with wraparound.
	 */
	static byte lineSpacing;

	static boolean hyphenate;

	/**
	 * 0 or 1, toggled in the font menu and compared with the loaded font by applySettings.
	 */
	private static byte upperCaseMode;

	/**
	 * Code page choice 0 to 3 from the encoding menu, also stored per book in the state file.
	 */
	private static byte charMapIndex;

	/**
	 * Book font id, matched against Common.fontIds; only ids 5 to 8 let the user pick colours.
	 */
	private static int fontId;

	/**
	 * Any value above 0 turns the light on at each key press.
	 */
	public static byte lightSetting;

	static boolean wordWrap;

	static boolean keepLineBreaks;

	static boolean keepEmptyLines;

	static boolean indentParagraphs;

	static boolean marginsEnabled;

	/**
	 * 0 no status bar, 1 drawn at the top of the page, 2 at the bottom; with 0, slideshow changes
	 * are announced by notices instead.
	 */
	static byte statusBarMode;

	/**
	 * Swaps the palette roles of text and background; the menu allows it only for invertible
	 * fonts.
	 */
	static boolean invertColors;

	static boolean optionSymbolEnabled;

	static boolean scrollSymbolEnabled;

	static boolean keepSpaces;

	static boolean fontAltMode;

	/**
	 * Delay per slideshow speed. The menu steps each from 100 to 2000 by 100, and the value is
	 * multiplied by TPageLoader.timeScale when used.
	 */
	private static int[] slideshowDelays = new int[3];

	/**
	 * Palette indices 0 to 15 for text and background; applySettings compares them with the loaded
	 * font only for fonts of type 0.
	 */
	public static byte textColorIndex;

	public static byte backgroundColorIndex;

	/**
	 * Rotation chosen by the user, in quarter turns 0 to 3. It takes effect when applyRotation is
	 * called with it; appliedRotation holds the one the buffers are sized for.
	 */
	public static byte rotation = 0;

	public static byte appliedRotation = 0;

	/**
	 * Input form controls filled by Common.showInputBox. finishInput reads them and then clears
	 * the references; inputKind 0 asks for a page number and 4 for a search query.
	 */
	public static TextField inputField;

	public static byte inputKind;

	public static ChoiceGroup inputChoices;

	public static int titleScrollOffset = 0;

	public static long titleScrollTime = 0L;

	private String statusText = "";

	/**
	 * Thread running run(); shutdown joins it.
	 */
	private Thread worker = null;

	/**
	 * Set by requestExit; paint calls MIDlet1.quit when it finds it set.
	 */
	private static boolean exitRequested = false;

	/**
	 * Set once the error alert is up; showNotify quits when the canvas is shown again after the
	 * alert.
	 */
	private boolean fatalErrorShown = false;

	/**
	 * True after the first book finishes loading; shutdown saves options only then.
	 */
	private boolean bookLoaded = false;

	/**
	 * True for widths of at least 128 pixels; it picks the menu font, menu and status bar sizes.
	 */
	private boolean largeScreen;

	/**
	 * Width of the menu panel; the softkey column of softkeyWidth pixels sits to its right.
	 */
	public static int menuWidth;

	public static int softkeyWidth;

	public static int statusBarHeight;

	/**
	 * Signalled after each change of task or pendingAction, and awaited by the run loop with a
	 * timeout between passes.
	 */
	private TEvent wakeEvent = new TEvent();

	/**
	 * Checked once in init; when true, startup sets fontId to 5 after the options load.
	 */
	private boolean memoryCardAvailable;

	/**
	 * Makes checkOrientation compare sizes only on its first call.
	 */
	private boolean orientationCheckPending = true;

	/**
	 * Builds the screen and starts the worker; any exception from init ends in the fatal error
	 * alert.
	 */
	public Displayable1() {
		try {
			init();
			Display.getDisplay(MIDlet1.instance).setCurrent(this);
		} catch (Exception exception) {
			showFatalError(exception.toString() + exception.getMessage());
		}
	}

	/**
	 * Copies an image onto the back buffer at the given corner and repaints only that area. The
	 * clip is reset first so that a clip left by earlier drawing on the shared graphics cannot cut
	 * the copy.
	 */
	private void blitToScreen(int x, int y, Image image) {
		synchronized (screenLock) {
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
		Common.repaintRegion(x, y, image.getWidth(), image.getHeight());
	}

	/**
	 * Draws the splash, loads code pages, sets box sizes and starts the worker in task 4.
	 * Common.phase records how far startup got, for the fatal error message.
	 */
	private void init() throws Exception {
		Common.phase = 1;
		memoryCardAvailable = TMyMMCFile.isAvailable();
		Common.runGc();
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		largeScreen = screenWidth >= 128;
		Common.phase = 20;
		backBuffer = Image.createImage(screenWidth, screenHeight);
		backGraphics = backBuffer.getGraphics();
		Common.phase = 21;
		Common.phase = 22;
		Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int lineHeight = systemFont.getHeight();
		backGraphics.setFont(systemFont);
		Common.phase = 23;
		// The text block is centred vertically with y = (H - (lineHeight + gap) * 2) / 2 - margin.
		// For H 208 and lineHeight 15 this gives (208 - 34) / 2 - 5 = 82, and the following lines
		// fall at 99, 121 and 138. Screens at most 70 pixels tall drop gap and margin.
		int gap = 2;
		int margin = 5;
		if (screenHeight <= 70) {
			gap = 0;
			margin = 0;
		}
		int y = (screenHeight - (lineHeight + gap) * 2) / 2 - margin;
		Common.phase = 24;
		backGraphics.drawString("ReadManiac", screenWidth / 2, y, Graphics.BASELINE | Graphics.HCENTER);
		Common.phase = 26;
		y += lineHeight + gap;
		backGraphics.drawString("Lite v.2.3", screenWidth / 2, y, Graphics.BASELINE | Graphics.HCENTER);
		y += lineHeight + margin + gap;
		backGraphics.drawString(Common.getAppProperty("BookTitle"), screenWidth / 2, y, Graphics.BASELINE | Graphics.HCENTER);
		Common.phase = 27;
		backGraphics.drawString(Common.getAppProperty("BookPart"), screenWidth / 2,
				y + (lineHeight + gap), Graphics.BASELINE | Graphics.HCENTER);
		Common.phase = 28;
		// Dotted inner frame inside a solid outer border.
		backGraphics.setStrokeStyle(Graphics.DOTTED);
		backGraphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
		backGraphics.setStrokeStyle(Graphics.SOLID);
		backGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		Common.phase = 25;
		Common.phase = 2;
		// repaint followed by serviceRepaints puts the splash on screen before the slower setup
		// below runs.
		repaint();
		serviceRepaints();
		splashTime = System.currentTimeMillis();
		Common.runGc();
		Common.phase = 3;
		MIDlet1.codePages = new TCPMan();
		Common.phase = 4;
		// Notice box and status bar sizes follow the screen class.
		if (largeScreen) {
			Common.boxWidth = 96;
			Common.boxHeight = 12;
			statusBarHeight = 8;
		} else {
			Common.boxWidth = 80;
			Common.boxHeight = 11;
			statusBarHeight = 7;
		}
		// The worker's first pass runs startup task 4, which loads fonts, options and the page
		// loader on that thread.
		task = 4;
		wakeEvent.signal();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		worker = new Thread(this);
		worker.start();
		worker.setPriority(Thread.NORM_PRIORITY);
		Common.phase = 5;
	}

	// an 'n' at the given position of texts[118] flips the shown state
	private boolean applyToggleMask(boolean value, int index) {
		return value ^ Common.texts[118].charAt(index) == 'n';
	}

	/**
	 * Rewrites only the position fields of the state file. Seeking to 1 skips the format marker;
	 * pageStart follows, and furthestPosition right after it, written only when it grows. Failures
	 * are ignored.
	 */
	private void savePosition() {
		if (stateFile == null)
			return;
		synchronized (stateFile) {
			try {
				stateFile.seek(1);
				stateFile.writeInt(pageStart);
				if (pageStart > furthestPosition) {
					furthestPosition = pageStart;
					stateFile.writeInt(furthestPosition);
				}
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Handles the input form's commands and exit; OK and CANCEL both close the form through
	 * finishInput.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.EXIT)
			MIDlet1.quit();
		else if (command.getCommandType() == Command.OK)
			finishInput(true);
		else if (command.getCommandType() == Command.CANCEL)
			finishInput(false);
	}

	/**
	 * Auto-repeat counts as fresh presses, which is what feeds the scroll acceleration in
	 * registerScrollKey.
	 */
	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	// repeated scroll keys within 500 ms speed up scrolling
	private void registerScrollKey() {
		scrollKeyPressed = true;
		long now = System.currentTimeMillis();
		// The counter grows faster the longer the repeat lasts: 0, 1, 2, 3, 4, 5, 7, 9, 11, 14.
		// The page turner's jump therefore climbs from 0 to 128, 256, 384 bytes and beyond.
		if (now > scrollRepeatDeadline)
			scrollRepeat = 0;
		else
			scrollRepeat += 1 + scrollRepeat / 5;
		scrollRepeatDeadline = now + 500L;
	}

	/**
	 * Pressing the key of the running speed stops the slideshow. Any other speed starts the
	 * slideshow or switches to that speed, keeping the fraction of the interval still to go.
	 */
	private final void toggleSlideshow(int speed) {
		if (slideshowSpeed == speed) {
			slideshowSpeed = 0;
			slideshowDeadline = 0L;
			if (statusBarMode == 0) {
				Common.showNotice(Common.texts[28]);
				noticeDeadline = System.currentTimeMillis() + 1000L;
			}
		} else {
			long remaining;
			// From a stopped slideshow the deadline is now, so the first turn comes on the next
			// idle pass, or one second later when the notice is shown.
			if (slideshowSpeed == 0) {
				remaining = 0L;
			} else {
				remaining = slideshowDeadline - System.currentTimeMillis();
				if (remaining < 0L)
					remaining = 0L;
				// Rescales the time left to the new delay. With delays of 1200 and 600 units and
				// 300 units left, adjusted = 600 - 300 * 600 / 1200 = 450, so remaining becomes
				// 150, a quarter of either interval. The clamp keeps remaining no larger than the
				// new delay.
				long newDelay = slideshowDelays[speed - 1] * TPageLoader.timeScale;
				long adjusted = newDelay - remaining * newDelay
						/ (slideshowDelays[slideshowSpeed - 1] * TPageLoader.timeScale);
				if (adjusted < 0L) {
					adjusted = 0L;
				}
				remaining = newDelay - adjusted;
			}
			slideshowSpeed = speed;
			slideshowDeadline = System.currentTimeMillis() + remaining;
			if (statusBarMode == 0) {
				Common.showNotice(Common.texts[29] + speed);
				// The speed notice adds one second before the first turn.
				slideshowDeadline += 1000L;
			}
		}
	}

	/**
	 * Runs on the UI thread. Navigation keys only store an action for the worker, while the
	 * slideshow and delay keys change timing fields directly; the final signal wakes the worker
	 * for any key.
	 */
	protected void keyPressed(int keyCode) {
		lastKeyTime = System.currentTimeMillis();
		Common.setLightEnabled(lightSetting > 0);
		// The menu flag goes to Common.isKey only for the four navigation keys.
		boolean inMenu = task == 3;
		if (Common.isKey("UP", keyCode, inMenu)) {
			pendingAction = 1;
			registerScrollKey();
		} else if (Common.isKey("DOWN", keyCode, inMenu)) {
			pendingAction = 2;
			registerScrollKey();
		} else if (Common.isKey("CANCEL", keyCode, inMenu))
			pendingAction = 4;
		else if (Common.isKey("SELECT", keyCode, inMenu))
			pendingAction = 3;
		else if (Common.isKey("STATISTICS", keyCode, false))
			pendingAction = 5;
		else if (Common.isKey("GOTO", keyCode, false))
			pendingAction = 7;
		else if (Common.isKey("SPECIALACTION", keyCode, false) && task == 3)
			pendingAction = 8;
		else if (Common.isKey("SLIDESHOW1", keyCode, false))
			toggleSlideshow(1);
		else if (Common.isKey("SLIDESHOW2", keyCode, false))
			toggleSlideshow(2);
		else if (Common.isKey("SLIDESHOW3", keyCode, false))
			toggleSlideshow(3);
		else if (Common.isKey("SEARCH", keyCode, false)) {
			// Pressing search while a search runs cancels it and clears the query, so the step
			// below then asks for a new one.
			synchronized (taskLock) {
				if (task == 13 && taskStep == 1) {
					pageLoader.stop();
					task = 0;
					searchText = "";
				}
			}
			// Search starts only from reading. An empty query opens the bookmark menu behind an
			// input box of kind 4; otherwise the last query is searched again from just past the
			// previous hit.
			if (task == 0) {
				if (searchText.equals("")) {
					settingsChanged = false;
					showBookmarkMenu(true);
					pendingAction = 0;
					Common.showInputBox(Common.texts[56], TextField.URL,
							searchText, (byte) 4);
				} else {
					task = 13;
					taskStep = 0;
					wakeEvent.signal();
					if (searchPosition > 0)
						searchPosition++;
					pageLoader.search(searchText, searchPosition);
				}
			}
		} else if (Common.isKey("DELAYPAGE", keyCode, false))
			slideshowDeadline += 3000L;
		else if (task == 0 && Common.isKey("ROTATE", keyCode, false)) {
			// Advances the rotation a quarter turn and reloads the page at the new size; allowed
			// only while reading, since menus are drawn at rotation 0.
			applyRotation((byte) ((rotation + 1) % 4), false);
			rotation = appliedRotation;
			task = 11;
			taskStep = 0;
			wakeEvent.signal();
		}
		wakeEvent.signal();
	}

	/**
	 * Takes the loader's image and graphics for the page holding pageStart as the surface for the
	 * menu frame.
	 */
	private void selectMenuBuffer() {
		int index = pageLoader.findPage(pageStart);
		menuImage = pageLoader.pageImages[index];
		menuGraphics = pageLoader.pageGraphics[index];
	}

	/**
	 * Draws the whole menu background into menuImage. It resets rotation to 0, clears any pending
	 * notice, fills the image with a diagonal hatch, then draws a bordered panel menuWidth wide
	 * with a shadow and two softkey boxes on the right. drawMenuTitles uses the same box y values,
	 * so the two methods must change together.
	 */
	private void drawMenuFrame() {
		applyRotation((byte) 0, false);
		noticeDeadline = 0L;
		selectMenuBuffer();
		menuGraphics.setClip(0, 0, screenWidth, screenHeight);
		Common.fillImage(menuImage, menuGraphics, 0);
		// Hatch lines every 2 pixels across, repeated every 10 pixels down.
		menuGraphics.setGrayScale(255);
		for (int y = 0; y < screenHeight + 10; y += 10)
			for (int x = -10; x < screenWidth; x += 2)
				menuGraphics.drawLine(x, y, x + 10, y + 10);

		menuGraphics.setGrayScale(255);
		menuGraphics.fillRect(2, 4, menuWidth - 2, screenHeight - 6);
		menuGraphics.fillRect(2, 2, menuWidth - 3, 2);

		menuGraphics.setGrayScale(0);
		menuGraphics.drawLine(2, 2, menuWidth - 2, 2);
		menuGraphics.drawLine(2, 2, 2, screenHeight - 3);
		menuGraphics.drawLine(2, screenHeight - 3, menuWidth - 5, screenHeight - 3);
		menuGraphics.drawLine(menuWidth - 2, 2, menuWidth - 2, screenHeight - 6);

		menuGraphics.drawLine(3, screenHeight - 2, menuWidth - 2, screenHeight - 2);

		menuGraphics.drawLine(menuWidth - 6, screenHeight - 2, menuWidth - 2, screenHeight - 6);
		menuGraphics.drawLine(menuWidth - 7, screenHeight - 2, menuWidth - 3, screenHeight - 6);

		menuGraphics.drawLine(menuWidth - 1, 4, menuWidth + 1, 4);
		menuGraphics.drawLine(menuWidth - 1, 5, menuWidth + 1, 5);

		menuGraphics.drawLine(menuWidth, 4, menuWidth, screenHeight - 5);
		menuGraphics.drawLine(menuWidth + 1, 4, menuWidth + 1, screenHeight - 5);
		menuGraphics.drawLine(menuWidth - 2, screenHeight - 2, menuWidth + 1, screenHeight - 5);
		menuGraphics.drawLine(menuWidth - 3, screenHeight - 2, menuWidth, screenHeight - 5);
		menuGraphics.drawLine(menuWidth - 4, screenHeight - 2, menuWidth - 1, screenHeight - 5);
		// Upper and lower softkey boxes, two and one font heights above the bottom margin.
		Common.drawSoftkeyBox(menuGraphics, screenHeight - 15 - font.height * 2);
		Common.drawSoftkeyBox(menuGraphics, screenHeight - 9 - font.height);
	}

	/**
	 * Copies the menu frame into the back buffer, centres each softkey label in its box and
	 * inverts the title row. Label x = screenWidth - 2 - softkeyWidth / 2 - labelWidth / 2, for
	 * example 176 - 2 - 19 - 10 = 145 for width 176, softkeyWidth 39 and a 20-pixel label.
	 */
	private void drawMenuTitles(String title, String upperLabel, String lowerLabel) {
		synchronized (screenLock) {
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			int upperY = screenHeight - 15 - font.height * 2;
			int lowerY = screenHeight - 9 - font.height;
			font.drawString(backGraphics, screenWidth - 2 - softkeyWidth / 2
					- font.stringWidth(upperLabel) / 2, upperY + 2, upperLabel);
			font.drawString(backGraphics, screenWidth - 2 - softkeyWidth / 2
					- font.stringWidth(lowerLabel) / 2, lowerY + 2, lowerLabel);
			font.drawString(backGraphics, 4, 4, title);
			Common.drawInvertedRegion(3, 3, menuWidth - 5, font.height + 2, backBuffer, backGraphics);
		}
	}

	/**
	 * Clears the list area and draws up to menuRows items from menuTop, one per font.height + 1
	 * pixels starting at 8 + font.height. It adds scroll marks when items lie above or below the
	 * window, then draws the cursor and repaints the whole screen.
	 */
	private void drawMenuItems() {
		synchronized (screenLock) {
			int row = 0;
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.setGrayScale(255);
			backGraphics.fillRect(4, 12, menuWidth - 7, screenHeight - 18 + 1);
			backGraphics.fillRect(4, screenHeight - 5, menuWidth - 8, 1);
			backGraphics.fillRect(4, screenHeight - 4, menuWidth - 9, 1);
			for (; row < menuRows && row + menuTop < menuItems.length; row++) {
				font.drawString(backGraphics, 6, 8 + font.height + row * (font.height + 1),
						menuItems[row + menuTop]);
			}
			if (menuTop > 0)
				font.drawBytes(backGraphics, menuWidth - 10, 8 + font.height,
						SCROLL_UP_SYMBOL, 0, 1, false);
			if (menuTop + menuRows < menuItems.length)
				font.drawBytes(backGraphics, menuWidth - 10, 8 + font.height
						+ (font.height + 1) * (menuRows - 1), SCROLL_DOWN_SYMBOL, 0, 1, false);
		}
		Common.toggleCursor();
		Common.repaintAll();
	}

	/**
	 * Erases the cursor, moves it and draws it again, then repaints three rows centred on the new
	 * row. Callers move by one row, so this also covers the old row.
	 */
	private void moveCursor(int index) {
		Common.toggleCursor();
		menuCursor = index;
		Common.toggleCursor();
		Common.repaintRegion(4, 7 + font.height + (font.height + 1) * (menuCursor - 1),
				menuWidth - 7, (font.height + 1) * 3);
	}

	/**
	 * Enters menu mode with the menu id in taskStep. A cursor past the visible rows becomes a
	 * scroll: with menuRows 5 and cursor 7 the loop ends at menuTop 3 and menuCursor 4, which is
	 * still item 7.
	 */
	private void openMenu(int menuId, String[] items, int cursor) {
		pageLoader.stop();
		task = 3;
		taskStep = menuId;
		menuItems = items;
		menuCursor = cursor;
		menuTop = 0;
		while (menuCursor >= menuRows) {
			menuCursor--;
			menuTop++;
		}
	}

	/**
	 * Main menu entries, in the order the select handler for menu 0 expects: bundled book,
	 * settings, bookmarks, help, resume reading, exit. Only this method and the bookmark menu
	 * opened from reading draw a new frame; the other menus redraw titles and items over the
	 * existing one.
	 */
	private void showMainMenu(int cursor) {
		pageLoader.stop();
		task = 3;
		wakeEvent.signal();
		Common.showPleaseWait();
		String[] items = new String[6];
		int count = 0;
		items[count++] = Common.texts[124];
		items[count++] = Common.texts[1];
		items[count++] = Common.texts[2];
		items[count++] = Common.texts[3];
		items[count++] = Common.texts[4];
		items[count++] = Common.texts[5];
		openMenu(0, items, cursor);
		drawMenuFrame();
		drawMenuTitles(Common.texts[6], Common.texts[7], Common.texts[8]);
		drawMenuItems();
	}

	/**
	 * Entries 0 to 4 open the font, layout, display, encoding and slideshow menus, 5 and 6 cycle
	 * interval and timeout, and 7 goes back. The cursor argument lets a submenu return with its
	 * own entry highlighted.
	 */
	private void showSettingsMenu(int cursor) {
		Common.showPleaseWait();
		String[] items = new String[8];
		items[0] = Common.texts[12];
		items[1] = Common.texts[13];
		items[2] = Common.texts[15];
		items[3] = Common.texts[14];
		items[4] = Common.texts[83];
		// A zero setting is shown with texts[89] instead of the number.
		if (intervalSetting != 0)
			items[5] = Common.texts[17] + intervalSetting;
		else
			items[5] = Common.texts[17] + Common.texts[89];
		if (timeoutSetting != 0)
			items[6] = Common.texts[18] + timeoutSetting;
		else
			items[6] = Common.texts[18] + Common.texts[89];
		items[7] = Common.texts[4];
		openMenu(2, items, cursor);
		drawMenuTitles(Common.texts[26], Common.texts[7], Common.texts[8]);
		drawMenuItems();
	}

	/**
	 * One entry per speed showing its delay, then Back at index 3.
	 */
	private void showSlideshowMenu(int cursor) {
		Common.showPleaseWait();
		String[] items = new String[4];
		for (int slot = 0; slot < 3; slot++)
			items[slot] = Common.texts[80] + (slot + 1) + Common.texts[81] + slideshowDelays[slot];
		items[3] = Common.texts[4];
		openMenu(8, items, cursor);
		drawMenuTitles(Common.texts[82], Common.texts[7], Common.texts[8]);
		drawMenuItems();
	}

	/**
	 * Entries: go to page, search, five bookmark slots, furthest position, back. From reading it
	 * stops loading and draws a fresh frame first; from the main menu it reuses that menu's frame.
	 */
	private void showBookmarkMenu(boolean fromReader) {
		if (fromReader) {
			pageLoader.stop();
			task = 3;
			wakeEvent.signal();
			drawMenuFrame();
		}
		Common.showPleaseWait();
		bookmarkMenuFromMain = !fromReader;
		String[] items = new String[9];
		items[0] = Common.texts[19];
		items[1] = Common.texts[20];
		for (int slot = 0; slot < 5; slot++) {
			int number = slot + 1;
			if (bookmarks[slot] != 0)
				items[slot + 2] = Common.texts[21] + number + "*";
			else
				items[slot + 2] = Common.texts[21] + number;
		}
		items[7] = Common.texts[22];
		items[8] = Common.texts[4];
		openMenu(3, items, 0);
		drawMenuTitles(Common.texts[23], Common.texts[24], Common.texts[25]);
		drawMenuItems();
	}

	/**
	 * Six toggles and the line spacing value. The index passed to applyToggleMask for each toggle
	 * must match the one used when the same entry is redrawn after selection.
	 */
	private void showLayoutMenu() {
		Common.showPleaseWait();
		String[] items = new String[8];
		items[0] = Common.formatToggle(Common.texts[36], applyToggleMask(wordWrap, 2));
		items[1] = Common.formatToggle(Common.texts[37], applyToggleMask(keepLineBreaks, 3));
		items[2] = Common.formatToggle(Common.texts[38], applyToggleMask(keepEmptyLines, 4));
		items[3] = Common.formatToggle(Common.texts[39], applyToggleMask(indentParagraphs, 5));
		items[4] = Common.formatToggle(Common.texts[40], applyToggleMask(hyphenate, 6));
		items[5] = Common.texts[41] + lineSpacing;
		items[6] = Common.formatToggle(Common.texts[42], applyToggleMask(keepSpaces, 7));
		items[7] = Common.texts[4];
		openMenu(5, items, 0);
		drawMenuTitles(Common.texts[43], Common.texts[7], Common.texts[8]);
		drawMenuItems();
	}

	/**
	 * Colour screens get two extra entries, for text and background colour, which moves Back from
	 * index 5 to 8.
	 */
	private void showDisplayMenu(int cursor) {
		Common.showPleaseWait();
		int size;
		if (Common.isColor) {
			displayMenuBackIndex = 8;
			size = displayMenuBackIndex + 1;
		} else {
			displayMenuBackIndex = 5;
			size = displayMenuBackIndex + 1;
		}
		String[] items = new String[size];
		items[0] = Common.formatToggle(Common.texts[44], applyToggleMask(marginsEnabled, 8));
		items[1] = Common.statusBarLabel();
		items[2] = Common.formatToggle(Common.texts[46]
				+ Common.bytesToString(OPTION_SYMBOL, 0, 1), optionSymbolEnabled);
		items[3] = Common.formatToggle(Common.texts[46]
				+ Common.bytesToString(SCROLL_DOWN_SYMBOL, 0, 1), scrollSymbolEnabled);
		items[4] = Common.formatToggle(Common.texts[47], applyToggleMask(invertColors, 9));
		// Rotation is shown in degrees, 0 to 270.
		items[5] = Common.texts[125] + rotation * 90;
		if (Common.isColor) {
			items[6] = Common.texts[121];
			items[7] = Common.texts[122];
		}
		items[displayMenuBackIndex] = Common.texts[4];
		openMenu(6, items, cursor);
		drawMenuTitles(Common.texts[48], Common.texts[7], Common.texts[8]);
		drawMenuItems();
	}

	/**
	 * Two toggles and a separator come first, then one entry per font and Back. The cursor starts
	 * on the font whose id equals fontId.
	 */
	private void showFontMenu() {
		Common.showPleaseWait();
		String[] items = new String[Common.fontCount + 1 + 3];
		items[0] = Common.formatToggle(Common.texts[99], applyToggleMask(upperCaseMode != 0, 0));
		items[1] = Common.formatToggle(Common.texts[108], applyToggleMask(!fontAltMode, 1));
		items[2] = "-----------";
		int selected = 0;
		for (int index = 0; index < Common.fontCount; index++) {
			// Shows each font file name without folder or extension, from after the last backslash
			// to the first dot, so fonts\Serif.fnt becomes Serif.
			int end = Common.fontNames[index].indexOf(".", 0);
			if (end < 0)
				end = Common.fontNames[index].length();
			int start = Common.fontNames[index].lastIndexOf('\\');
			if (start < 0)
				start = 0;
			else
				start++;
			items[index + 3] = Common.fontNames[index].substring(start, end);
			if (Common.fontIds[index] == fontId)
				selected = index + 3;
		}
		items[Common.fontCount + 3] = Common.texts[4];
		fontMenuBackIndex = Common.fontCount + 3;
		openMenu(4, items, selected);
		drawMenuTitles(Common.texts[49], Common.texts[7], Common.texts[8]);
		drawMenuItems();
	}

	/**
	 * Four code page choices and Back; the cursor starts on the current charMapIndex.
	 */
	private void showEncodingMenu() {
		Common.showPleaseWait();
		String[] items = new String[5];
		items[0] = Common.texts[94];
		items[1] = Common.texts[95];
		items[2] = Common.texts[96];
		items[3] = Common.texts[97];
		items[4] = Common.texts[4];
		openMenu(7, items, charMapIndex);
		drawMenuTitles(Common.texts[27], Common.texts[7], Common.texts[8]);
		drawMenuItems();
	}

	/**
	 * Replaces one label and redraws the list. The cursor is toggled before the redraw because
	 * drawMenuItems ends with a toggle of its own.
	 */
	private void updateMenuItem(int index, String text) {
		Common.toggleCursor();
		menuItems[index] = text;
		drawMenuItems();
	}

	// reloads the font when the options no longer match the loaded one
	private boolean applySettings() {
		// Restores the chosen rotation, which menus reset to 0, and drops the menu image
		// reference.
		applyRotation(rotation, false);
		Common.showPleaseWait();
		TMyFont newFont = null;
		menuImage = null;
		menuGraphics = null;
		int background;
		int foreground;
		// With invertColors the palette roles swap, so the text colour index supplies the
		// background and the background index supplies the text colour.
		if (invertColors) {
			background = Common.palette[textColorIndex];
			foreground = Common.palette[backgroundColorIndex];
		} else {
			foreground = Common.palette[textColorIndex];
			background = Common.palette[backgroundColorIndex];
		}
		// A difference in font id, code page, case mode, inversion or table mode, or in colours
		// for fonts of type 0, clears the loader and builds a new font; otherwise newFont stays
		// null.
		if (fontId != pageLoader.font.fontId || pageLoader.font.charMapIndex != charMapIndex
				|| pageLoader.font.upperCaseMode != upperCaseMode || pageLoader.font.inverted != invertColors
				|| pageLoader.font.useAltTable != fontAltMode
				|| pageLoader.font.fontType == 0 && (pageLoader.font.foreColor != foreground
						|| pageLoader.font.backColor != background)) {
			Common.showNotice(Common.texts[50]);
			pageLoader.clear();
			newFont = Common.createFont(Common.findFont(fontId), upperCaseMode, charMapIndex);
			settingsChanged = true;
		}
		// When only layout options changed, setFont receives null. Its exceptions are ignored, and
		// book state is saved either way.
		if (settingsChanged) {
			try {
				pageLoader.setFont(newFont);
			} catch (Exception exception) {
			}
			saveBookState();
		}
		saveOptions(false);
		// With no open book, one is opened from the empty path, and false tells the caller not to
		// reload a page.
		if (bookFile == null) {
			openBook("");
			return false;
		}
		return true;
	}

	/**
	 * Select, cancel and statistics; these interrupt a page load or a search.
	 */
	private boolean isMenuKey() {
		return pendingAction == 3 || pendingAction == 4 || pendingAction == 5;
	}

	/**
	 * Called while a page is still loading. A scroll key aborts the load and restarts the turn in
	 * that key's direction with scrollRepeat raised by one. A menu key aborts the load, shows
	 * texts[115], records the end reached as the furthest position and reloads from offset 0.
	 */
	private void handleKeyWhileLoading() {
		if (scrollKeyPressed) {
			pageLoader.abortLoading();
			taskStep = 0;
			scrollKeyPressed = false;
			if (pendingAction == 2)
				task = 1;
			if (pendingAction == 1)
				task = 10;
			scrollRepeat++;
		}
		if (isMenuKey()) {
			Common.showNotice(Common.texts[115]);
			pendingAction = 0;
			pageLoader.abortLoading();
			taskStep = 0;
			task = 11;
			scrollRepeat = 0;
			scrollRepeatDeadline = System.currentTimeMillis();
			furthestPosition = pageEnd;
			pageStart = 0;
			pageEnd = 0;
		}
	}

	/**
	 * Colour choice applies only to font ids 5 to 8. Otherwise a notice stays for two seconds, and
	 * task 20 then reopens the display menu on the text colour entry.
	 */
	private boolean isColorFontSelected() {
		if (fontId >= 5 && fontId <= 8)
			return true;
		Common.showNotice(Common.texts[123]);
		noticeDeadline = System.currentTimeMillis() + 2000L;
		task = 20;
		return false;
	}

	/**
	 * Runs once, on the first idle pass. If the canvas height no longer matches the size the
	 * buffers were made for (screenHeight for rotations 0 and 2, screenWidth for 1 and 3), the
	 * rotation is reapplied by force and the page reloaded.
	 */
	private final void checkOrientation() {
		if (!orientationCheckPending)
			return;
		orientationCheckPending = false;
		boolean changed = false;
		if ((rotation == 0 || rotation == 2) && screenHeight != getHeight())
			changed = true;
		if ((rotation == 1 || rotation == 3) && screenWidth != getHeight())
			changed = true;
		if (changed) {
			applyRotation(rotation, true);
			task = 11;
			taskStep = 0;
			wakeEvent.signal();
		}
	}

	/**
	 * Worker loop. Each pass waits on wakeEvent, reads task under taskLock and handles one step;
	 * tasks 1, 10 and 11 leave the switch for the page turner below it, and the rest continue. An
	 * exception becomes the fatal error alert, which sets task 14; that task has no case, so the
	 * loop then only idles.
	 */
	public void run() {
		while (!stopRequested) {
			// Statistics use a 100 ms wait so they are redrawn often; every other task uses 500
			// ms.
			if (task == 12)
				wakeEvent.await(100L);
			else
				wakeEvent.await(500L);
			try {
				int currentTask;
				synchronized (taskLock) {
					currentTask = task;
				}
				// Moving to a menu, search or any task other than reading or page turning stops
				// the slideshow.
				if (currentTask != 0 && currentTask != 1 && currentTask != 11 && currentTask != 10)
					slideshowSpeed = 0;

				switch (currentTask) {
				case 0:
					// An expired notice is removed by reloading the page over it.
					if (noticeDeadline != 0L && noticeDeadline < System.currentTimeMillis()) {
						task = 11;
						taskStep = 0;
						wakeEvent.signal();
						noticeDeadline = 0L;
						continue;
					}
					// A due slideshow turn moves forward one page and sets the next deadline.
					if (slideshowSpeed != 0 && slideshowDeadline != 0L
							&& slideshowDeadline < System.currentTimeMillis()) {
						task = 1;
						taskStep = 0;
						wakeEvent.signal();
						restartSlideshowTimer();
						continue;
					}
					// Redraws the status bar in the back buffer about once a second, at the top
					// for mode 1 and at the bottom for mode 2.
					if (statusBarRefreshTime < System.currentTimeMillis() && statusBarMode != 0) {
						if (statusBarMode == 1) {
							synchronized (screenLock) {
								drawStatusBar(backBuffer, backGraphics, 0);
							}
						} else {
							synchronized (screenLock) {
								drawStatusBar(backBuffer, backGraphics, screenHeight - statusBarHeight);
							}
						}
						Common.repaintAll();
					}
					switch (pendingAction) {
					case 1:
						restartSlideshowTimer();
						// Turning back at offset 0 is ignored, but the action is still cleared.
						if (pageStart > 0) {
							task = 10;
							taskStep = 0;
							wakeEvent.signal();
						}
						pendingAction = 0;
						break;

					case 2:
						restartSlideshowTimer();
						task = 1;
						taskStep = 0;
						wakeEvent.signal();
						pendingAction = 0;
						break;

					case 3:
						settingsChanged = false;
						showMainMenu(0);
						pendingAction = 0;
						break;

					case 4:
						settingsChanged = false;
						showBookmarkMenu(true);
						pendingAction = 0;
						break;

					case 5:
						task = 12;
						wakeEvent.signal();
						pendingAction = 0;
						break;

					// Go to page opens the bookmark menu behind a numeric input prefilled with the
					// current page number, pageStart / 128 + 1.
					case 7:
						showBookmarkMenu(true);
						pendingAction = 0;
						Common.showInputBox(Common.texts[55], TextField.NUMERIC,
								String.valueOf(pageStart / 128 + 1), (byte) 0);
						break;

					default:
						break;
					}
					checkOrientation();
					Common.tick();
					continue;

				case 1:
				case 10:
					break;

				// Menu mode. Up and down move the cursor, select or the statistics key acts on the
				// menu named by taskStep, and cancel goes back; pendingAction is cleared after
				// each key.
				case 3:
					Common.tick();
					switch (pendingAction) {
					case 1:
						// Moving up from the top row scrolls a window up while keeping the item
						// above selected. With menuRows 5, menuTop 7 and cursor 0, the result is
						// menuTop 2 and cursor 4, item 6. At the first item the cursor wraps to
						// the last: 9 items give menuTop 4 and cursor 4.
						if (menuCursor > 0)
							moveCursor(menuCursor - 1);
						else if (menuTop > 0) {
							menuTop--;
							for (int step = 0; step < menuRows - 1 && menuTop > 0; step++) {
								menuTop--;
								menuCursor++;
							}
							drawMenuItems();
						} else {
							menuTop = menuItems.length - menuRows;
							if (menuTop < 0)
								menuTop = 0;
							menuCursor = menuRows - 1;
							if (menuCursor > menuItems.length - 1)
								menuCursor = menuItems.length - 1;
							drawMenuItems();
						}
						pendingAction = 0;
						break;

					// Moving down from the bottom row scrolls forward by up to a window. With 12
					// items, menuRows 5, menuTop 0 and cursor 4, the result is menuTop 5 and
					// cursor 0, item 5. Past the last item the cursor wraps to item 0.
					case 2:
						if (menuCursor < menuRows - 1) {
							if (menuCursor + menuTop < menuItems.length - 1)
								moveCursor(menuCursor + 1);
							else {
								menuTop = 0;
								menuCursor = 0;
								drawMenuItems();
							}
						} else if (menuTop + menuCursor < menuItems.length - 1) {
							menuTop++;
							for (int step = 0; step < menuRows - 1
									&& menuTop < menuItems.length - menuRows; step++) {
								menuTop++;
								menuCursor--;
							}
							drawMenuItems();
						} else {
							menuTop = 0;
							menuCursor = 0;
							drawMenuItems();
						}
						pendingAction = 0;
						break;

					case 3:
					case 5:
						switch (taskStep) {
						case 0:
							// Indices follow the entries built by showMainMenu.
							switch (menuTop + menuCursor) {
							case 0:
								openBook("resource2:res/book");
								break;

							case 1:
								showSettingsMenu(0);
								break;

							case 2:
								showBookmarkMenu(false);
								break;

							case 3:
								// Applies settings and then opens the help resource as the book.
								applySettings();
								openBook("resource:res/rmhelp.txt");
								break;

							case 4:
								// Resume reading: the page reloads only when applySettings found a
								// book open.
								if (applySettings()) {
									task = 11;
									taskStep = 0;
									wakeEvent.signal();
								}
								break;

							case 5:
								requestExit();
								break;

							default:
								break;
							}
							break;

						case 2:
							switch (menuTop + menuCursor) {
							case 0:
								showFontMenu();
								break;

							case 1:
								showLayoutMenu();
								break;

							case 2:
								showDisplayMenu(0);
								break;

							case 3:
								showEncodingMenu();
								break;

							case 4:
								showSlideshowMenu(0);
								break;

							case 5:
								// Steps by 5 and wraps past 20 to 0, for example 10, 15, 20, 0, 5.
								intervalSetting += 5;
								if (intervalSetting > 20)
									intervalSetting = 0;
								if (intervalSetting != 0)
									updateMenuItem(5, Common.texts[17] + intervalSetting);
								else
									updateMenuItem(5, Common.texts[17] + Common.texts[89]);
								break;

							case 6:
								// Changing the timeout restarts its count; the value steps by 10
								// and wraps past 60 to 0.
								timeoutStart = System.currentTimeMillis();
								timeoutSetting += 10;
								if (timeoutSetting > 60)
									timeoutSetting = 0;
								if (timeoutSetting != 0)
									updateMenuItem(6, Common.texts[18] + timeoutSetting);
								else
									updateMenuItem(6, Common.texts[18] + Common.texts[89]);
								break;

							case 7:
								showMainMenu(1);
								break;

							default:
								break;
							}
							break;

						case 3:
							switch (menuTop + menuCursor) {
							case 0:
								// Here the page number input is prefilled from the last shown
								// byte, pageEnd / 128 + 1.
								Common.showInputBox(Common.texts[55], TextField.NUMERIC,
										String.valueOf(pageEnd / 128 + 1), (byte) 0);
								break;

							case 1:
								Common.showInputBox(Common.texts[56], TextField.URL,
										searchText, (byte) 4);
								break;

							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
								// Select stores the current position in slot 0 to 4, then returns
								// to reading.
								setBookmark(menuTop + menuCursor - 2);
								if (applySettings()) {
									task = 11;
									taskStep = 0;
									wakeEvent.signal();
								}
								break;

							case 7:
								gotoFurthestPosition();
								break;

							case 8:
								showMainMenu(2);
								break;

							default:
								break;
							}
							break;

						case 4:
							switch (menuTop + menuCursor) {
							// Entry 2 is the separator and does nothing; entries from 3 map to
							// Common.fontIds[index - 3].
							case 0:
								if (upperCaseMode != 0)
									upperCaseMode = 0;
								else
									upperCaseMode = 1;
								updateMenuItem(0, Common.formatToggle(Common.texts[99],
										applyToggleMask(upperCaseMode != 0, 0)));
								settingsChanged = true;
								break;

							case 1:
								fontAltMode = !fontAltMode;
								updateMenuItem(1, Common.formatToggle(Common.texts[108],
										applyToggleMask(!fontAltMode, 1)));
								settingsChanged = true;
								break;

							case 2:
								break;

							default:
								if (menuTop + menuCursor == fontMenuBackIndex) {
									showSettingsMenu(0);
									break;
								}
								// Picking a font keeps inversion only if that font is invertible,
								// then returns to settings; applySettings detects the change by
								// comparing font ids.
								fontId = Common.fontIds[menuTop + menuCursor - 3];
								invertColors &= Common.fontInvertible[menuTop + menuCursor - 3];
								showSettingsMenu(0);
								break;
							}
							break;

						case 5:
							switch (menuTop + menuCursor) {
							case 0:
								wordWrap = !wordWrap;
								updateMenuItem(0, Common.formatToggle(Common.texts[36],
										applyToggleMask(wordWrap, 2)));
								settingsChanged = true;
								break;

							case 1:
								keepLineBreaks = !keepLineBreaks;
								updateMenuItem(1, Common.formatToggle(Common.texts[37],
										applyToggleMask(keepLineBreaks, 3)));
								settingsChanged = true;
								break;

							case 2:
								keepEmptyLines = !keepEmptyLines;
								updateMenuItem(2, Common.formatToggle(Common.texts[38],
										applyToggleMask(keepEmptyLines, 4)));
								settingsChanged = true;
								break;

							case 3:
								indentParagraphs = !indentParagraphs;
								updateMenuItem(3, Common.formatToggle(Common.texts[39],
										applyToggleMask(indentParagraphs, 5)));
								settingsChanged = true;
								break;

							case 4:
								hyphenate = !hyphenate;
								updateMenuItem(4, Common.formatToggle(Common.texts[40],
										applyToggleMask(hyphenate, 6)));
								settingsChanged = true;
								break;

							case 5:
								// Cycles -2 to 3 with wraparound, for example 2, 3, -2, -1.
								lineSpacing++;
								if (lineSpacing > 3)
									lineSpacing = -2;
								updateMenuItem(5, Common.texts[41] + lineSpacing);
								settingsChanged = true;
								break;

							case 6:
								keepSpaces = !keepSpaces;
								updateMenuItem(6, Common.formatToggle(Common.texts[42],
										applyToggleMask(keepSpaces, 7)));
								settingsChanged = true;
								break;

							case 7:
								showSettingsMenu(1);
								break;

							default:
								break;
							}
							break;

						case 6:
							switch (menuTop + menuCursor) {
							case 0:
								marginsEnabled = !marginsEnabled;
								updateMenuItem(0, Common.formatToggle(Common.texts[44],
										applyToggleMask(marginsEnabled, 8)));
								settingsChanged = true;
								break;

							case 1:
								// Cycles 0, 1, 2: no bar, top, bottom.
								statusBarMode++;
								if (statusBarMode > 2)
									statusBarMode = 0;
								updateMenuItem(1, Common.statusBarLabel());
								settingsChanged = true;
								break;

							case 2:
								optionSymbolEnabled = !optionSymbolEnabled;
								updateMenuItem(2, Common.formatToggle(Common.texts[46]
										+ Common.bytesToString(OPTION_SYMBOL, 0, 1), optionSymbolEnabled));
								settingsChanged = true;
								break;

							case 3:
								scrollSymbolEnabled = !scrollSymbolEnabled;
								updateMenuItem(3, Common.formatToggle(Common.texts[46]
										+ Common.bytesToString(SCROLL_DOWN_SYMBOL, 0, 1), scrollSymbolEnabled));
								settingsChanged = true;
								break;

							case 4:
								// Inversion needs an invertible font. Otherwise task 18 shows the
								// notice for two seconds and then reopens the display menu on this
								// entry.
								if (!font.invertible) {
									Common.showNotice(Common.texts[120]);
									noticeDeadline = System.currentTimeMillis() + 2000L;
									task = 18;
									break;
								}
								invertColors = !invertColors;
								updateMenuItem(4, Common.formatToggle(Common.texts[47],
										applyToggleMask(invertColors, 9)));
								settingsChanged = true;
								break;

							case 5:
								// Only the chosen value changes here; applySettings applies it
								// later.
								rotation = (byte) ((rotation + 1) % 4);
								updateMenuItem(5, Common.texts[125] + rotation * 90);
								break;

							case 6:
								// Colour indices cycle through the 16 palette entries, and only
								// for colour fonts.
								if (6 == displayMenuBackIndex || !isColorFontSelected())
									break;
								textColorIndex++;
								if (textColorIndex >= 16)
									textColorIndex = 0;
								drawMenuItems();
								break;

							case 7:
								if (isColorFontSelected()) {
									backgroundColorIndex++;
									if (backgroundColorIndex >= 16)
										backgroundColorIndex = 0;
									drawMenuItems();
								}
								break;

							default:
								break;
							}
							// Back from the display menu returns to settings on the display entry.
							if (menuTop + menuCursor == displayMenuBackIndex)
								showSettingsMenu(2);
							break;

						case 7:
							// Entries 0 to 3 pick the code page; any choice returns to settings on
							// the encoding entry.
							if (menuTop + menuCursor < 4) {
								charMapIndex = (byte) (menuTop + menuCursor);
								settingsChanged = true;
							}
							showSettingsMenu(3);
							break;

						case 8: {
							// Each delay rises by 100 up to 2000, then wraps to 100.
							int slot = menuTop + menuCursor;
							if (slot < 3) {
								slideshowDelays[slot] += 100;
								if (slideshowDelays[slot] > 2000)
									slideshowDelays[slot] = 100;
								updateMenuItem(slot, Common.texts[80] + (slot + 1)
										+ Common.texts[81] + slideshowDelays[slot]);
								break;
							}
							showSettingsMenu(4);
							break;
						}

						default:
							break;
						}
						break;

					// Cancel: the main menu resumes reading, settings returns to the main menu,
					// and submenus return to settings.
					case 4:
						switch (taskStep) {
						case 0:
							if (applySettings()) {
								task = 11;
								taskStep = 0;
								wakeEvent.signal();
							}
							break;

						case 2:
							showMainMenu(1);
							break;

						case 3:
							// Cancel on a bookmark slot jumps to it, cancel on the furthest entry
							// jumps there, and anywhere else it leaves the menu. A jump happens
							// only after applySettings confirms a book is open.
							if (bookmarkCancelOnly) {
								leaveBookmarkMenu();
								break;
							}
							if (menuTop + menuCursor >= 2 && menuTop + menuCursor <= 6) {
								if (applySettings())
									gotoBookmark(menuTop + menuCursor - 2);
								break;
							}
							if (menuTop + menuCursor == 7) {
								if (applySettings())
									gotoFurthestPosition();
								break;
							}
							leaveBookmarkMenu();
							break;

						// Cancel in a submenu returns to settings with the cursor on the entry
						// that opened it.
						case 4:
							showSettingsMenu(0);
							break;

						case 5:
							showSettingsMenu(1);
							break;

						case 6:
							showSettingsMenu(2);
							break;

						case 7:
							showSettingsMenu(3);
							break;

						case 8:
							showSettingsMenu(4);
							break;

						default:
							break;
						}
						break;

					default:
						break;
					}
					pendingAction = 0;
					Thread.yield();
					continue;

				// Startup on the worker: loads the menu font and sizes the menu, loads options and
				// creates the page loader, then falls through into task 6 to open the book.
				case 4:
					Common.phase = 6;
					if (largeScreen) {
						font = new TMyPngFont("resource:res/" + Common.texts[86] + ".fnt",
								(byte) 0, false, (byte) 0, false);
						// The softkey column takes 39 or 32 pixels on the right, and the menu
						// panel the rest.
						menuWidth = screenWidth - 38 - 7;
						softkeyWidth = 39;
					} else {
						font = new TMyPngFont("resource:res/" + Common.texts[84] + ".fnt",
								(byte) 0, false, (byte) 0, false);
						menuWidth = screenWidth - 38;
						softkeyWidth = 32;
					}
					Common.phase = 7;
					// For example, height 208 and font height 8 give (208 - 19) / 9 = 21 rows.
					menuRows = (screenHeight - 11 - font.height) / (font.height + 1);
					Common.runGc();
					Common.initFonts(font);
					Common.phase = 8;
					loadOptions();
					// With a memory card present, font 5 replaces the stored font choice.
					if (memoryCardAvailable)
						fontId = 5;
					Common.runGc();
					Common.phase = 9;
					pageLoader = new TPageLoader(screenWidth, screenHeight);
					Common.phase = 10;
					task = 6;
					taskStep = 0;
					wakeEvent.signal();
					// fall through

				case 6:
					switch (taskStep) {
					case 0:
						// splashTime is nonzero only during the first load, while the splash is
						// still shown, so the loading notice is skipped then.
						if (splashTime == 0L)
							Common.showNotice(Common.texts[51]);
						Common.runGc();
						searchText = "";
						// Options are saved with the loading flag set before the book is opened.
						saveOptions(true);
						bookFile = null;
						stateFile = null;
						Common.runGc();
						Common.phase = 11;
						// A book that cannot be opened is replaced by the bundled nofile resource.
						try {
							bookFile = TMyFile.open(bookPath);
						} catch (Exception exception) {
							bookPath = "resource:res/nofile.txt";
							bookFile = TMyFile.open(bookPath);
						}
						Common.phase = 12;
						stateFile = TMyMMCFile.open(TMyFile.stateFileName(bookPath));
						Common.phase = 13;
						Common.phase = 14;
						loadBookState();
						Common.phase = 15;
						Common.runGc();
						pageLoader.setFont(Common.createFont(Common.findFont(fontId), upperCaseMode, charMapIndex));
						Common.phase = 16;
						taskStep = 1;
						break;

					case 1:
						break;

					default:
						continue;
					}
					// Reached on each pass of step 1 until the loader reports ready. Options are
					// then saved with the flag cleared, and task 11 shows the page.
					if (pageLoader.isReady()) {
						saveOptions(false);
						bookLoaded = true;
						task = 11;
						taskStep = 0;
						wakeEvent.signal();
						if (splashTime != 0L) {
							// keep the splash screen for at least two seconds
							while (System.currentTimeMillis() - splashTime < 2000L) {
							}
							splashTime = 0L;
						}
					}
					// Reapplies the chosen rotation; applyRotation returns at once when nothing
					// differs.
					applyRotation(rotation, false);
					continue;

				case 11:
					// A font fallback during loading gets a two-second notice, after which task 19
					// resumes the reload.
					if (Common.fontFallback) {
						Common.fontFallback = false;
						Common.showNotice(Common.texts[119]);
						noticeDeadline = System.currentTimeMillis() + 2000L;
						task = 19;
						continue;
					}
					break;

				// Statistics stay up until any action key, which reloads the page.
				case 12:
					if (pendingAction != 0) {
						pendingAction = 0;
						task = 11;
						taskStep = 0;
						wakeEvent.signal();
						continue;
					}
					Common.drawStatistics();
					Common.tick();
					continue;

				// lastKeyTime is refreshed on each pass, so a running search counts as activity.
				case 13:
					lastKeyTime = System.currentTimeMillis();
					switch (taskStep) {
					case 0:
						Common.showNotice(Common.texts[59]);
						taskStep = 1;
						// Starting at 255 makes the first poll draw any other progress value.
						lastSearchProgress = 255;
						continue;

					case 1:
						if (pageLoader.isReady()) {
							taskStep = 2;
							// A negative result means not found: the position resets, the notice
							// stays for one second and the page reloads.
							if (pageLoader.searchResult < 0) {
								searchPosition = 0;
								Common.showNotice(Common.texts[60]);
								Common.sleep(1000);
								task = 11;
								taskStep = 0;
								wakeEvent.signal();
								continue;
							}
							// The page reloads from the hit offset, and that offset is kept so a
							// repeat search starts after it.
							searchPosition = pageLoader.searchResult;
							pageStart = pageLoader.searchResult;
							task = 11;
							taskStep = 0;
							wakeEvent.signal();
							continue;
						}
						if (lastSearchProgress != TPageLoader.progress) {
							Common.showProgress(TPageLoader.progress, -1, 0);
							lastSearchProgress = TPageLoader.progress;
						}
						Common.sleep(500);
						// Select, cancel or statistics stops the search. The check and the stop
						// happen under taskLock, the same lock the search key holds when it
						// cancels a running search.
						synchronized (taskLock) {
							if (task == 13 && isMenuKey()) {
								pageLoader.stop();
								task = 11;
								taskStep = 0;
								wakeEvent.signal();
								pendingAction = 0;
							}
							continue;
						}

					default:
						continue;
					}

				// Set after a page number is entered: apply settings, then reload at the new
				// offset.
				case 16:
					if (applySettings()) {
						task = 11;
						taskStep = 0;
						wakeEvent.signal();
					}
					continue;

				// Set after a search query is entered: apply settings, then search from
				// searchPosition.
				case 17:
					if (applySettings()) {
						task = 13;
						taskStep = 0;
						wakeEvent.signal();
						pageLoader.search(searchText, searchPosition);
					}
					continue;

				// After the two-second inversion notice, reopens the display menu on the invert
				// entry.
				case 18:
					if (noticeDeadline <= System.currentTimeMillis()) {
						showDisplayMenu(4);
						pendingAction = 0;
					}
					continue;

				// After the font fallback notice, resumes the page reload.
				case 19:
					if (noticeDeadline <= System.currentTimeMillis())
						task = 11;
					continue;

				// After the colour notice, reopens the display menu on the text colour entry.
				case 20:
					if (noticeDeadline <= System.currentTimeMillis()) {
						showDisplayMenu(6);
						pendingAction = 0;
					}
					continue;

				default:
					continue;
				}

				// page turning for tasks 1 (forward), 10 (backward) and 11 (reload)
				noticeDeadline = 0L;
				lastKeyTime = System.currentTimeMillis();
				// Step 0 moves the window for a fast scroll, step 1 starts the load once the
				// loader is free, and step 2 waits for the load and shows the page.
				switch (taskStep) {
				case 0: {
					scrollKeyPressed = false;
					pageLoadStart = System.currentTimeMillis();
					// The jump grows with scrollRepeat: 0 gives no jump, because the next page
					// simply follows pageEnd; 1 to 3 give 128 bytes and 4 to 6 give 256. Results
					// are clamped to the book size or to 0.
					int step = (scrollRepeat + 2) / 3 * 128;
					switch (task) {
					case 1:
						pageStart += step;
						pageEnd += step;
						if (pageEnd > bookFile.size)
							pageEnd = bookFile.size;
						if (pageStart > bookFile.size)
							pageStart = bookFile.size;
						// After a fast scroll the target page number is shown at once, in place of
						// the generic notice.
						if (scrollRepeat != 0) {
							Common.showNotice(Common.texts[57] + (pageStart / 128 + 1));
							showPageNotice = false;
						}
						break;

					case 10:
						pageStart -= step;
						pageEnd -= step;
						if (pageStart < 0)
							pageStart = 0;
						if (pageEnd < 0)
							pageEnd = 0;
						if (scrollRepeat != 0) {
							Common.showNotice(Common.texts[57] + (pageEnd / 128 + 1));
							showPageNotice = false;
						}
						break;

					default:
						break;
					}
					taskStep = 1;
					// An unfinished load is aborted before a new one is started.
					if (!pageLoader.isReady())
						pageLoader.abortLoading();
					break;
				}

				case 1:
					break;

				case 2: {
					if (pageLoader.isReady()) {
						// The loader's current page sets the real start and end, which may differ
						// from the requested offsets.
						pageStart = pageLoader.pageStarts[pageLoader.currentIndex];
						pageEnd = pageLoader.pageEnds[pageLoader.currentIndex];
						// The status bar is drawn into the page image itself, so it is shown along
						// with the page.
						if (statusBarMode != 0) {
							pageLoader.pageGraphics[pageLoader.currentIndex].setClip(0, 0,
									screenWidth, screenHeight);
							if (statusBarMode == 1)
								drawStatusBar(pageLoader.pageImages[pageLoader.currentIndex],
										pageLoader.pageGraphics[pageLoader.currentIndex], 0);
							else
								drawStatusBar(pageLoader.pageImages[pageLoader.currentIndex],
										pageLoader.pageGraphics[pageLoader.currentIndex],
										screenHeight - statusBarHeight);
						}
						blitToScreen(0, 0, pageLoader.pageImages[pageLoader.currentIndex]);
						// After the position is saved, the next page is loaded ahead in the
						// direction of travel; a reload loads ahead forward.
						savePosition();
						switch (task) {
						case 1:
						case 11:
							pageLoader.loadForward(pageEnd);
							break;

						case 10:
							pageLoader.loadBackward(pageStart);
							break;

						default:
							break;
						}
						task = 0;
						pendingAction = 0;
						wakeEvent.signal();
						showPageNotice = true;
						// Time spent loading is added to the slideshow deadline.
						slideshowDeadline += System.currentTimeMillis() - pageLoadStart;
						continue;
					}
					// While loading, read progress is shown whenever the book file reports 0 or
					// more, and keys may redirect or cancel the load.
					int progress = bookFile.getProgress();
					if (progress >= 0)
						Common.showProgress(progress, -1, 0);
					handleKeyWhileLoading();
					continue;
				}

				default:
					continue;
				}
				// Steps 0 and 1 reach this point. When the loader is free the load starts and
				// taskStep moves to 2; otherwise keys are checked and the next pass tries again.
				boolean notice = showPageNotice;
				if (pageLoader.isReady()) {
					taskStep = 2;
					wakeEvent.signal();
					boolean loaded = false;
					switch (task) {
					case 1:
						loaded = pageLoader.loadForward(pageEnd);
						break;

					case 10:
						loaded = pageLoader.loadBackward(pageStart);
						break;

					case 11:
						// A reload lays the page out forward from pageStart, so pageEnd is reset
						// to it.
						pageEnd = pageStart;
						loaded = pageLoader.loadForward(pageStart);
						break;

					default:
						break;
					}
					// When the load call returns false the page notice is skipped.
					if (!loaded)
						notice = false;
				} else {
					handleKeyWhileLoading();
				}
				if (notice)
					Common.showNotice(Common.texts[57]);
				showPageNotice = false;
			} catch (Exception exception) {
				showFatalError(exception.toString() + "\n" + exception.getMessage());
			}
		}
	}

	/**
	 * Writes the whole state record from the start: marker 50, pageStart, furthestPosition,
	 * charMapIndex as a byte, then the five bookmarks. loadBookState reads the same order, and
	 * savePosition rewrites the two positions in place after the marker.
	 */
	private void saveBookState() {
		if (stateFile == null)
			return;
		synchronized (stateFile) {
			try {
				stateFile.seek(0);
				// format marker
				stateFile.writeByte((byte) 50);
				stateFile.writeInt(pageStart);
				stateFile.writeInt(furthestPosition);
				stateFile.writeByte(charMapIndex);
				stateFile.writeInt(bookmarks[0]);
				stateFile.writeInt(bookmarks[1]);
				stateFile.writeInt(bookmarks[2]);
				stateFile.writeInt(bookmarks[3]);
				stateFile.writeInt(bookmarks[4]);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Resets bookmarks and positions, then reads the state file if it starts with marker 50,
	 * keeping any fields read before a failure. Resource books start on code page 0 unless their
	 * state says otherwise; other books keep the current charMapIndex. The record is written back
	 * afterwards, so a new or unreadable file gets a valid one.
	 */
	private void loadBookState() {
		bookmarks[0] = 0;
		bookmarks[1] = 0;
		bookmarks[2] = 0;
		bookmarks[3] = 0;
		bookmarks[4] = 0;
		pageStart = 0;
		furthestPosition = 0;
		if (TMyResourceFile.isResourceName(bookPath))
			charMapIndex = 0;
		if (stateFile == null)
			return;
		synchronized (stateFile) {
			try {
				stateFile.seek(0);
				if (stateFile.readByte() != 50)
					throw new Exception();
				pageStart = stateFile.readInt();
				// A negative stored position is clamped to 0, and an out-of-range code page falls
				// back to 0.
				if (pageStart < 0)
					pageStart = 0;
				furthestPosition = stateFile.readInt();
				charMapIndex = stateFile.readByte();
				if (charMapIndex < 0 || charMapIndex > 3)
					charMapIndex = 0;
				bookmarks[0] = stateFile.readInt();
				bookmarks[1] = stateFile.readInt();
				bookmarks[2] = stateFile.readInt();
				bookmarks[3] = stateFile.readInt();
				bookmarks[4] = stateFile.readInt();
			} catch (Exception exception) {
			}
		}
		saveBookState();
	}

	/**
	 * Sets defaults, then overrides them from options.dat when its first byte is 58, reading
	 * fields in the order saveOptions writes them and replacing many out-of-range values. Returns
	 * the stored loading flag, or false when the file could not be read that far.
	 */
	private boolean loadOptions() {
		intervalSetting = 10;
		timeoutSetting = 30;
		hyphenate = true;
		fontId = Common.defaultFontId;
		textColorIndex = 0;
		backgroundColorIndex = 1;
		// Devices reporting under 300000 bytes of total memory start with font 5.
		if (Runtime.getRuntime().totalMemory() < 300000L)
			fontId = 5;
		lineSpacing = 1;
		charMapIndex = 0;
		upperCaseMode = 0;
		lightSetting = 5;
		wordWrap = true;
		keepLineBreaks = true;
		keepEmptyLines = true;
		indentParagraphs = true;
		marginsEnabled = true;
		statusBarMode = 2;
		invertColors = false;
		fontAltMode = false;
		optionSymbolEnabled = true;
		scrollSymbolEnabled = false;
		keepSpaces = true;
		slideshowDelays[0] = 1200;
		slideshowDelays[1] = 900;
		slideshowDelays[2] = 600;
		bookPath = "resource2:res/book";
		boolean loading = false;
		TMyFile file = null;
		try {
			file = TMyMMCFile.open("options.dat");
			if (file.readByte() != 58) {
				file.close();
				throw new Exception();
			}
			intervalSetting = file.readByte();
			if (intervalSetting < 0 || intervalSetting > 20)
				intervalSetting = 10;
			timeoutSetting = file.readByte();
			if (timeoutSetting < 0 || timeoutSetting > 60)
				timeoutSetting = 30;
			lineSpacing = file.readByte();
			if (lineSpacing < -2 || lineSpacing > 3)
				lineSpacing = 0;
			charMapIndex = file.readByte();
			if (charMapIndex < 0 || charMapIndex > 3)
				charMapIndex = 0;
			upperCaseMode = file.readByte();
			if (upperCaseMode < 0 || upperCaseMode > 1)
				upperCaseMode = 0;
			fontId = file.readInt();
			// An unknown stored font id falls back to the default font.
			if (Common.findFont(fontId) == -1) {
				fontId = Common.defaultFontId;
				invertColors = false;
			}
			textColorIndex = file.readByte();
			backgroundColorIndex = file.readByte();
			lightSetting = file.readByte();
			wordWrap = file.readBoolean();
			keepLineBreaks = file.readBoolean();
			keepEmptyLines = file.readBoolean();
			indentParagraphs = file.readBoolean();
			marginsEnabled = file.readBoolean();
			statusBarMode = file.readByte();
			// The stored book path is read past only when its length is 1 to 254; bookPath keeps
			// the default set above.
			int pathLength = file.readInt();
			if (pathLength > 0 && pathLength < 255)
				file.read(new byte[pathLength], 0, pathLength);
			invertColors = file.readBoolean();
			fontAltMode = file.readBoolean();
			optionSymbolEnabled = file.readBoolean();
			scrollSymbolEnabled = file.readBoolean();
			hyphenate = file.readBoolean();
			keepSpaces = file.readBoolean();
			// Delays below 100 are raised to 100.
			for (int slot = 0; slot < 3; slot++) {
				slideshowDelays[slot] = file.readInt();
				if (slideshowDelays[slot] < 100)
					slideshowDelays[slot] = 100;
			}
			rotation = file.readByte();
			loading = file.readBoolean();
			file.close();
		} catch (Exception exception) {
			if (file != null)
				file.close();
		}
		// Positions are reset here; per-book positions come from the state file later.
		pageStart = 0;
		furthestPosition = 0;
		Common.setLightEnabled(lightSetting > 0);
		return loading;
	}

	/**
	 * Closes the current book together with its state file, which are open as a pair, records the
	 * path and hands the opening to the worker through task 6 under taskLock.
	 */
	private void openBook(String path) {
		Common.showPleaseWait();
		if (bookFile != null) {
			pageLoader.stop();
			bookFile.close();
			stateFile.close();
			bookFile = null;
			stateFile = null;
		}
		bookPath = path;
		synchronized (taskLock) {
			task = 6;
			taskStep = 0;
			wakeEvent.signal();
		}
	}

	/**
	 * A slot outside 0 to 4 is skipped by catching the exception; state is saved either way.
	 */
	private void setBookmark(int slot) {
		try {
			bookmarks[slot] = pageStart;
		} catch (Exception exception) {
		}
		saveBookState();
	}

	/**
	 * Task 11 reloads with pageEnd reset to the bookmark offset.
	 */
	private void gotoBookmark(int slot) {
		pageStart = bookmarks[slot];
		task = 11;
		taskStep = 0;
		wakeEvent.signal();
	}

	private void gotoFurthestPosition() {
		try {
			pageStart = furthestPosition;
			task = 11;
			taskStep = 0;
			wakeEvent.signal();
		} catch (Exception exception) {
		}
	}

	/**
	 * Returns to the main menu on the bookmarks entry when the menu came from there; otherwise
	 * applies settings and resumes reading at the chosen rotation.
	 */
	private void leaveBookmarkMenu() {
		if (bookmarkMenuFromMain)
			showMainMenu(2);
		else if (applySettings()) {
			applyRotation(rotation, false);
			task = 11;
			taskStep = 0;
			wakeEvent.signal();
		}
	}

	/**
	 * Returns from an input box: to menu mode with the existing menu image when the bookmark menu
	 * came from the main menu, otherwise to reading.
	 */
	private final void cancelInput() {
		if (bookmarkMenuFromMain) {
			task = 3;
			repaint();
		} else if (applySettings()) {
			task = 11;
			taskStep = 0;
			wakeEvent.signal();
		}
	}

	/**
	 * Restores the canvas, clears the form references and acts on inputKind: 0 jumps to a page
	 * number and 4 starts a search. Cancel or bad input goes through cancelInput.
	 */
	private void finishInput(boolean accepted) {
		String text;
		if (inputField != null) {
			text = inputField.getString();
			text.trim();
		} else {
			text = null;
		}
		Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.canvas);
		inputField = null;
		if (accepted && inputChoices != null) {
			inputChoices.isSelected(0);
			if (inputChoices.size() > 1)
				inputChoices.isSelected(1);
		}
		inputChoices = null;
		lastKeyTime = System.currentTimeMillis();
		switch (inputKind) {
		case 0:
			if (accepted) {
				try {
					// Page n maps to offset (n - 1) * 128, so 1 gives 0 and 10 gives 1152. A value
					// below 1 is clamped to 0, and non-numeric text falls to cancelInput.
					pageStart = (Integer.valueOf(text).intValue() - 1) * 128;
					if (pageStart < 0)
						pageStart = 0;
					task = 16;
					wakeEvent.signal();
					break;
				} catch (Exception exception) {
					cancelInput();
					break;
				}
			}
			cancelInput();
			break;

		case 4: {
			String query = text.trim();
			if (accepted && !query.equals("")) {
				// A new query searches from the start; the same query with an earlier hit
				// continues one byte past it.
				if (!searchText.equals(query))
					searchPosition = 0;
				else if (searchPosition > 0)
					searchPosition++;
				searchText = query;
				leaveBookmarkMenu();
				// Task 17 replaces whatever task leaveBookmarkMenu set.
				task = 17;
				wakeEvent.signal();
				break;
			}
			cancelInput();
			break;
		}

		default:
			break;
		}
	}

	// the flag marks that a book is being opened
	private void saveOptions(boolean loading) {
		// Field order must match loadOptions, which reads by position, so new fields go at the end
		// of both. Write errors are ignored.
		try {
			TMyFile file = TMyMMCFile.open("options.dat");
			file.writeByte((byte) 58);
			file.writeByte(intervalSetting);
			file.writeByte(timeoutSetting);
			file.writeByte(lineSpacing);
			file.writeByte(charMapIndex);
			file.writeByte(upperCaseMode);
			file.writeInt(fontId);
			file.writeByte(textColorIndex);
			file.writeByte(backgroundColorIndex);
			file.writeByte(lightSetting);
			file.writeBoolean(wordWrap);
			file.writeBoolean(keepLineBreaks);
			file.writeBoolean(keepEmptyLines);
			file.writeBoolean(indentParagraphs);
			file.writeBoolean(marginsEnabled);
			file.writeByte(statusBarMode);
			// The length written is the path's character count, and that many bytes of its encoded
			// form follow.
			int pathLength = bookPath.length();
			file.writeInt(pathLength);
			file.write(Common.encodeString(MIDlet1.codePages.encode(bookPath)), 0, pathLength);
			file.writeBoolean(invertColors);
			file.writeBoolean(fontAltMode);
			file.writeBoolean(optionSymbolEnabled);
			file.writeBoolean(scrollSymbolEnabled);
			file.writeBoolean(hyphenate);
			file.writeBoolean(keepSpaces);
			for (int slot = 0; slot < 3; slot++)
				file.writeInt(slideshowDelays[slot]);
			file.writeByte(rotation);
			file.writeBoolean(loading);
			file.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Shows a modal alert with the message, the startup phase and task/step, then parks the worker
	 * in task 14. When the canvas returns, showNotify quits.
	 */
	private void showFatalError(String message) {
		try {
			String details = message + ",phase:" + Common.phase + ",task:" + task + '/' + taskStep;
			Alert alert = new Alert("Fatal error", details, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(MIDlet1.instance).setCurrent(alert, this);
			fatalErrorShown = true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		task = 14;
		wakeEvent.signal();
	}

	/**
	 * Only sets a flag and repaints; paint then calls MIDlet1.quit.
	 */
	public static void requestExit() {
		exitRequested = true;
		MIDlet1.canvas.repaint();
	}

	/**
	 * Saves options only if a book ever finished loading. The worker is stopped and joined before
	 * the loader is released and the files are closed, so it is no longer running when they close.
	 */
	public void shutdown() {
		if (bookLoaded) {
			TMyMMCFile.flushAll();
			saveOptions(false);
		}
		if (worker != null) {
			stopRequested = true;
			try {
				wakeEvent.signal();
				worker.join();
			} catch (Exception exception) {
			}
		}
		if (pageLoader != null) {
			pageLoader.stop();
			pageLoader.release();
			pageLoader = null;
		}
		if (bookFile != null)
			bookFile.close();
		if (stateFile != null)
			stateFile.close();
	}

	/**
	 * Draws the back buffer turned by appliedRotation under screenLock, so a rotation cannot swap
	 * the buffer mid-draw, then handles a pending exit request.
	 */
	protected void paint(Graphics graphics) {
		synchronized (screenLock) {
			graphics.drawImage(Common.rotateImage(appliedRotation, backBuffer, backGraphics),
					0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (exitRequested) {
			exitRequested = false;
			MIDlet1.quit();
		}
	}

	/**
	 * Called when the canvas is shown again; after a fatal error alert, this is where the
	 * application quits.
	 */
	protected void showNotify() {
		if (fatalErrorShown) {
			fatalErrorShown = false;
			MIDlet1.quit();
		}
	}

	/**
	 * Draws page number / total pages, the time and, while a slideshow runs, its speed and a
	 * shrinking bar. Unless colours are inverted, the bar area is then inverted.
	 */
	private void drawStatusBar(Image image, Graphics graphics, int y) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setGrayScale(255);
		graphics.fillRect(0, y, screenWidth, statusBarHeight);
		graphics.setGrayScale(0);
		int charWidth;
		int lineOffset;
		if (largeScreen) {
			charWidth = 5;
			lineOffset = 4;
		} else {
			charWidth = 4;
			lineOffset = 3;
		}
		if (slideshowSpeed > 0) {
			// bar shrinking towards the next automatic page turn
			int barLeft = charWidth * 10 + 2;
			// The bar length is 29 * timeLeft / delay pixels, capped at 29. On a large screen
			// barLeft is 52, so with delay 1200 units and 600 left the line runs to 52 + 14 = 66.
			int delay = slideshowDelays[slideshowSpeed - 1] * TPageLoader.timeScale;
			int barRight = (int) (barLeft + 29L * (slideshowDeadline - System.currentTimeMillis()) / delay);
			if (barRight > barLeft + 29)
				barRight = barLeft + 29;
			graphics.drawLine(barRight, y + lineOffset, barLeft, y + lineOffset);
			font.drawString(graphics, charWidth * 9 + 2, y + 1, Integer.toString(slideshowSpeed));
		}
		font.drawString(graphics, 1, y + 1,
				(pageStart / 128 + 1) + "/" + (bookFile.size / 128 + 1));
		font.drawString(graphics, screenWidth - charWidth * 6 - 4, y + 1, Common.currentTimeString());
		statusBarRefreshTime = System.currentTimeMillis() + 950L;
		if (!invertColors)
			Common.drawInvertedRegion(0, y, screenWidth, statusBarHeight, image, graphics);
	}

	/**
	 * Lets other code wake the worker.
	 */
	public void wakeUp() {
		wakeEvent.signal();
	}

	// reloads the page, as after a notice
	public static void requestRepaint() {
		// Static, so it can be called without an instance; it wakes the worker through
		// MIDlet1.canvas.
		task = 11;
		taskStep = 0;
		MIDlet1.canvas.wakeUp();
	}

	/**
	 * Sets the next turn one full delay from now, if a slideshow is running.
	 */
	private void restartSlideshowTimer() {
		if (slideshowSpeed != 0)
			slideshowDeadline = System.currentTimeMillis()
					+ slideshowDelays[slideshowSpeed - 1] * TPageLoader.timeScale;
	}

	public void stopSlideshow() {
		slideshowSpeed = 0;
		slideshowDeadline = 0L;
	}

	/**
	 * Resizes everything for a rotation in quarter turns; it does nothing when that rotation is
	 * already applied unless force is set. Odd rotations swap width and height. The back buffer,
	 * menuRows and the loader's page size are rebuilt under screenLock. It needs font and
	 * pageLoader, so it must not run before startup task 4.
	 */
	private final void applyRotation(byte newRotation, boolean force) {
		if (appliedRotation == newRotation && !force)
			return;
		synchronized (screenLock) {
			appliedRotation = newRotation;
			if (newRotation % 2 == 0) {
				screenHeight = getHeight();
				screenWidth = getWidth();
			} else {
				screenHeight = getWidth();
				screenWidth = getHeight();
			}
			backBuffer = null;
			backGraphics = null;
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
			menuRows = (screenHeight - 11 - font.height) / (font.height + 1);
			pageLoader.resize();
		}
	}
}
