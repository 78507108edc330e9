/*
 * Starts the application once, creating a Common and the Displayable1 canvas, and shuts the canvas
 * down when the platform destroys the MIDlet or quit() is called.
 */
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet
{
	public static MIDlet1 instance;
	public static Displayable1 canvas;
	public static TCPMan codePages;

	protected void startApp()
	{
		// resumed after pauseApp
		if (instance == this)
			return;

		instance = this;
		new Common();
		canvas = new Displayable1();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		if (canvas != null)
			canvas.shutdown();
	}

	public static void quit()
	{
		canvas.shutdown();
		// The canvas is shut down first because notifyDestroyed does not make the platform call
		// destroyApp.
		instance.notifyDestroyed();
	}
}
