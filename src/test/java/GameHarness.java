import java.util.function.BooleanSupplier;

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

	/**
	 * Ends a MIDlet still running, then starts GameMidlet on the emulator's record store and waits
	 * for the main menu.
	 */
	public static PuzzleScreen start() throws Exception
	{
		if (MIDletBridge.getMicroEmulator() == null)
		{
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		}
		else
		{
			if (GameMidlet.screen != null)
			{
				GameMidlet.screen.requestStop();
				waitFor(() -> GameMidlet.instance == null);
			}
			((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		waitFor(() -> GameMidlet.screen != null && GameMidlet.screen.screenState == 2 && GameMidlet.screen.frameCount > 0);
		return GameMidlet.screen;
	}

	/** Presses and releases a key, then waits until a frame has taken it and ended. */
	public static void press(int key)
	{
		final PuzzleScreen screen = GameMidlet.screen;
		screen.keyPressed(key);
		screen.keyReleased(key);
		waitFor(() -> !screen.hasInput());
		final long frame = screen.frameCount;
		waitFor(() -> screen.frameCount != frame);
	}

	public static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting");
			}
			try { Thread.sleep(2); }
			catch (InterruptedException e) {}
		}
	}
}
