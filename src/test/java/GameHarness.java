import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet as the host does, headless, and presses keys through the canvas with the
 * emulator's key codes.
 */
public class GameHarness
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts GameMidlet and waits for the main menu. */
	public static PuzzleScreen start() throws Exception
	{
		launch();
		waitFor(() -> GameMidlet.screen != null && GameMidlet.screen.screenState == 2 && GameMidlet.screen.frameCount > 0);
		return GameMidlet.screen;
	}

	/** Ends a MIDlet still running, then starts GameMidlet on the emulator's record store. */
	public static void launch() throws Exception
	{
		if (MIDletBridge.getMicroEmulator() == null)
		{
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		}
		else
		{
			Thread frameLoop = frameLoop();
			if (GameMidlet.screen != null)
			{
				GameMidlet.screen.requestStop();
			}
			// The ended MIDlet's thread hands the display to the host's launcher: that must be
			// over before the next MIDlet takes the display.
			if (frameLoop != null)
			{
				frameLoop.join(60000);
			}
			((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
	}

	private static Thread frameLoop()
	{
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
		{
			for (StackTraceElement call : thread.getValue())
			{
				if (call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run"))
				{
					return thread.getKey();
				}
			}
		}
		return null;
	}

	/** Presses a key, releases it once a frame has taken it, and waits for that frame's end. */
	public static void press(int key)
	{
		final PuzzleScreen screen = GameMidlet.screen;
		screen.keyPressed(key);
		waitFor(() -> !screen.hasInput());
		screen.keyReleased(key);
		final long frame = screen.frameCount;
		waitFor(() -> screen.frameCount != frame);
	}

	/** Picks an item of the main menu and fires it. */
	public static void chooseMenuItem(int item)
	{
		PuzzleScreen screen = GameMidlet.screen;
		for (int i = 0; i < 5 && screen.menuCursor != item; ++i)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	/** Waits for the game screen of a level; the intro before it passes by itself. */
	public static void waitForGame(int level)
	{
		final PuzzleScreen screen = GameMidlet.screen;
		waitFor(() -> screen.screenState == 4 && screen.levelIndex == level && screen.frameCount > 0);
	}

	/**
	 * Through the keys alone: fire opens the bar, the arrows pick the slot, fire gives the cursor,
	 * the arrows move it and fire places the object.
	 */
	public static void place(int slot, int col, int row)
	{
		PuzzleScreen screen = GameMidlet.screen;
		press(FIRE);
		for (int i = 0; i < 6 && screen.selectedSkill != slot; ++i)
		{
			press(RIGHT);
		}
		press(FIRE);
		for (int i = 0; i < 40 && screen.cursorColumn != col; ++i)
		{
			press(screen.cursorColumn < col ? RIGHT : LEFT);
		}
		for (int i = 0; i < 8 && screen.cursorRow != row; ++i)
		{
			press(screen.cursorRow < row ? DOWN : UP);
		}
		press(FIRE);
	}

	/** A screen whose frame loop does not run, for the rules: tests call its methods directly. */
	public static PuzzleScreen idleScreen()
	{
		PuzzleScreen screen = new PuzzleScreen();
		screen.options = new boolean[3];
		screen.values = new int[1];
		screen.images = new Image[30];
		screen.imageNames = new String[30];
		return screen;
	}

	public static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				PuzzleScreen screen = GameMidlet.screen;
				throw new AssertionError(screen == null ? "timed out, no screen" : "timed out in screen " + screen.screenState + ", level " + screen.levelIndex + ", phase " + screen.phase + "/" + screen.menuPanelState + ", paused " + screen.paused + ", saved " + screen.savedCount + ", dead " + screen.deadCount);
			}
			try { Thread.sleep(1); }
			catch (InterruptedException e) {}
		}
	}
}
