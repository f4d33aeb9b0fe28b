/*
 * Creates one PuzzleScreen on first start and runs it on its own thread; the static instance lets
 * the canvas reach the display and end the app.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	protected static GameMidlet instance = null;
	protected static PuzzleScreen screen = null;
	
	public GameMidlet()
	{
		instance = this;
	}
	
	protected void startApp()
	{
		// startApp runs again after a pause, and the null check stops a second game thread from
		// starting.
		if (screen == null)
		{
			screen = new PuzzleScreen();
			(new Thread(screen)).start();
		}
	}
	
	protected void pauseApp() {}
	
	protected void destroyApp(boolean unconditional)
	{
		screen.stopRequested = false;
		screen = null;
		instance = null;
	}
}
