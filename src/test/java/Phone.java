import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// the real MIDlet, started headless in MicroEmulator and driven by its keys
public class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, SOFT2 = -7;
	public static final int STATISTICS = '0', GOTO = '1', SEARCH = '3', SLIDESHOW1 = '7', SLIDESHOW2 = '8', SLIDESHOW3 = '9', ROTATE = '*';

	// the first screen the canvas showed, one row of pixels
	public static int[] firstRow;

	private static long lastPress;

	// starts the MIDlet once; record stores are files in a new home
	public static synchronized void start() throws Exception
	{
		if (MIDlet1.canvas != null)
			return;

		// A new home keeps record stores from earlier runs out. ".d" keeps it apart from the temp
		// file itself.
		System.setProperty("user.home", File.createTempFile("home", "").getPath() + ".d");
		launch();
		// Read before settle(), while the first screen is still up.
		firstRow = new int[Displayable1.screenWidth];
		Displayable1.backBuffer.getRGB(firstRow, 0, firstRow.length, 0, 0, firstRow.length, 1);
		Thread.sleep(300);
		settle();
	}

	// starts a new MIDlet after the last one ended
	public static void restart() throws Exception
	{
		launch();
		Thread.sleep(300);
		settle();
	}

	private static void launch() throws Exception
	{
		Object last = MIDlet1.canvas;
		new Thread()
		{
			public void run()
			{
				Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "MIDlet1" });
			}
		}.start();

		// launch() waits until a new canvas replaces the one before, so restart() works after an
		// exit.
		while (MIDlet1.canvas == last)
			Thread.sleep(5);
	}

	public static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static TPageLoader loader() throws Exception
	{
		Field field = Displayable1.class.getDeclaredField("pageLoader");
		field.setAccessible(true);
		return (TPageLoader)field.get(MIDlet1.canvas);
	}

	// waits until the reader has done what the keys asked
	public static void settle() throws Exception
	{
		int last = -1;
		int same = 0;
		// The task must stay stable for six 50 ms polls in a row. Waiting gives up after 400
		// polls, about 20 s.
		for (int i = 0; (i < 400) && (same < 6); i++)
		{
			Thread.sleep(50);
			int task = Displayable1.task;
			boolean stable = (task == 0) || (task == 3) || (task == 12) || (task == 21) || (task == 14);
			same = (stable && (task == last)) ? same + 1 : 0;
			last = task;
		}
	}

	// presses closer than 500 ms count as a held key
	public static void press(int code) throws Exception
	{
		// 520 ms keeps each press clear of the 500 ms held key window.
		long wait = lastPress + 520 - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		lastPress = System.currentTimeMillis();
		display().keyPressed(code);
		display().keyReleased(code);
		settle();
	}

	public static void press(int code, int times) throws Exception
	{
		for (int i = 0; i < times; i++)
			press(code);
	}

	// types into the input form that is shown and presses OK, or Cancel where text is null
	public static void answer(String text) throws Exception
	{
		if (text != null)
			Displayable1.inputField.setString(text);
		// Only the command's type is set, OK or CANCEL. Its label is empty.
		display().commandAction(new Command("", (text != null) ? Command.OK : Command.CANCEL, 1), display().getCurrent());
		settle();
	}

	public static int[] pixels(int x, int y, int w, int h)
	{
		int[] pixels = new int[w * h];
		Displayable1.backBuffer.getRGB(pixels, 0, w, x, y, w, h);

		return pixels;
	}

	// dark pixels of the screen image in a region
	public static int darkPixels(int x, int y, int w, int h)
	{
		int[] pixels = pixels(x, y, w, h);
		int dark = 0;
		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] & 0xff) < 128)
				dark++;

		return dark;
	}
}
