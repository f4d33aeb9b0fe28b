/*
 * Checks the main menu with 20 ms frames: how long loading lasts, which key reaches which query,
 * wrapping of the menu cursor, the sound option and its label, help scrolling, and quitting with
 * the record kept for the next start.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends GameHarness
{
	private PuzzleScreen screen;

	@Before
	public void startGame() throws Exception
	{
		GameCanvas.frameDelay = 20;
		this.screen = start();
	}

	@Test
	public void startPassesTheLoadingBarIntoTheMainMenu() throws Exception
	{
		// At 100 ms a frame, the loading screen, from state 0 to the menu, must last at least 600
		// ms, six frames.
		GameCanvas.frameDelay = 100;
		launch();
		waitFor(() -> GameMidlet.screen != null && GameMidlet.screen.screenState == 0);
		long loading = System.currentTimeMillis();
		waitFor(() -> GameMidlet.screen.screenState == 2);
		assertTrue(System.currentTimeMillis() - loading >= 600);
		assertEquals(0, GameMidlet.screen.menuCursor);
	}

	@Test
	public void eachArrowAndFireReachTheMethodOfTheirName()
	{
		// A bare screen with no frame loop: keyPressed alone sets what isUp and the other queries
		// answer, and each key is released before the next is pressed.
		PuzzleScreen canvas = new PuzzleScreen();
		int[] keys = { UP, DOWN, LEFT, RIGHT, FIRE };
		for (int i = 0; i < keys.length; ++i)
		{
			canvas.keyPressed(keys[i]);
			boolean[] answers = { canvas.isUp(), canvas.isDown(), canvas.isLeft(), canvas.isRight(), canvas.isFire() };
			for (int j = 0; j < answers.length; ++j)
			{
				assertEquals("key " + keys[i] + ", method " + j, i == j, answers[j]);
			}
			canvas.keyReleased(keys[i]);
		}
		canvas.keyPressed(SOFT_LEFT);
		assertTrue(canvas.isSoftLeft() && !canvas.isFire());
	}

	@Test
	public void menuNextAndPreviousWrap()
	{
		press(UP);
		// Five items wrap both ways: UP from 0 gives 4, and LEFT and RIGHT move like UP and DOWN.
		assertEquals(4, this.screen.menuCursor);
		press(DOWN);
		assertEquals(0, this.screen.menuCursor);
		press(LEFT);
		assertEquals(4, this.screen.menuCursor);
		press(RIGHT);
		assertEquals(0, this.screen.menuCursor);
		press(RIGHT);
		assertEquals(1, this.screen.menuCursor);
	}

	@Test
	public void soundItemFlipsItsOptionAndLabel()
	{
		boolean on = this.screen.options[0];
		chooseMenuItem(2);
		assertEquals(!on, this.screen.options[0]);
		assertEquals(on ? "TON AN" : "TON AUS", this.screen.mainMenuItems[2]);
		// The cursor stays on item 2, so a second fire flips the option back.
		press(FIRE);
		assertEquals(on, this.screen.options[0]);
		assertEquals(on ? "TON AUS" : "TON AN", this.screen.mainMenuItems[2]);
	}

	@Test
	public void helpScrollsWithinItsBoundsAndAnotherKeyReturns()
	{
		// Two LEFTs wrap from 0 to 4 and then reach 3, the help item.
		press(LEFT);
		press(LEFT);
		press(FIRE);
		assertEquals(7, this.screen.screenState);
		assertTrue(this.screen.helpFirstLineCount > 1);
		press(UP);
		assertEquals(0, this.screen.helpFirstLine);
		press(RIGHT);
		assertEquals(1, this.screen.helpFirstLine);
		for (int i = 0; i < this.screen.helpFirstLineCount + 2; ++i)
		{
			// Extra DOWNs stop at helpFirstLineCount - 1.
			press(DOWN);
		}
		assertEquals(this.screen.helpFirstLineCount - 1, this.screen.helpFirstLine);
		press(LEFT);
		assertEquals(this.screen.helpFirstLineCount - 2, this.screen.helpFirstLine);
		press(FIRE);
		assertEquals(2, this.screen.screenState);
	}

	@Test
	public void quitSavesTheRecordAndEndsTheMidlet() throws Exception
	{
		boolean on = this.screen.options[0];
		// Sound is flipped before quitting, so the restarted screen shows it only if the record
		// was saved.
		chooseMenuItem(2);
		chooseMenuItem(4);
		waitFor(() -> GameMidlet.instance == null);
		assertFalse(this.screen.stopRequested);
		PuzzleScreen again = start();
		assertNotSame(this.screen, again);
		assertEquals(!on, again.options[0]);
		assertEquals(on ? "TON AN" : "TON AUS", again.mainMenuItems[2]);
	}
}
