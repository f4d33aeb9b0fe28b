/*
 * Plays the game by its keys: before each test a new GameMidlet starts with 5 ms frames, and each
 * test presses keys and waits on PuzzleScreen fields. The tests read screenState 2 as the main
 * menu, 3 as an intro, 4 as play and 6 as a result, where resultIndex 1 is a win and 0 a loss.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class GameTest extends GameHarness
{
	/** One solution a level: {slot, column, row} for each object, slot 0..4 = W \ / D J. */
	private static final int[][][] SOLUTIONS =
	{
		{}, { { 0, 3, 3 } }, { { 0, 6, 4 } }, { { 4, 4, 5 } }, { { 3, 3, 5 } }, { { 2, 6, 5 } },
		{ { 1, 1, 5 } }, { { 0, 3, 3 }, { 0, 8, 3 } }, { { 0, 3, 4 }, { 4, 8, 3 } }, { { 4, 4, 5 } },
		{ { 2, 10, 5 }, { 4, 3, 4 } }, { { 1, 1, 5 }, { 0, 9, 5 } }, { { 4, 3, 5 }, { 3, 9, 5 } },
		{ { 0, 11, 5 }, { 4, 3, 5 } }, { { 1, 1, 5 }, { 3, 9, 4 } }, { { 0, 4, 3 }, { 2, 14, 3 } },
		{ { 0, 3, 4 }, { 4, 6, 3 }, { 3, 11, 3 } }, { { 0, 3, 5 }, { 4, 9, 5 }, { 0, 13, 4 } },
		{ { 2, 14, 5 }, { 3, 4, 4 } }, { { 1, 1, 5 }, { 0, 8, 5 }, { 4, 12, 4 } },
		{ { 0, 4, 1 }, { 0, 8, 1 }, { 2, 14, 1 } }, { { 4, 5, 5 }, { 0, 10, 4 }, { 4, 12, 3 } },
		{ { 1, 1, 5 }, { 0, 8, 5 }, { 3, 13, 4 } }, { { 0, 3, 1 }, { 4, 11, 6 }, { 3, 15, 6 } },
		{ { 1, 1, 5 }, { 0, 8, 5 }, { 4, 10, 4 }, { 3, 15, 2 } }
	};

	private PuzzleScreen screen;

	@Before
	public void startGame() throws Exception
	{
		GameCanvas.frameDelay = 5;
		this.screen = start();
	}

	/** Stands in for the record of a level entered before: SPIEL FORTSETZEN starts there. */
	private void resumeAt(int level)
	{
		// Menu item 1 starts at the level in values[0], so the levels before it are skipped
		// unplayed.
		this.screen.values[0] = level;
		chooseMenuItem(1);
		waitForGame(level);
	}

	@Test
	public void levelZeroLeftAloneIsWonAndLevelOneFollows()
	{
		chooseMenuItem(0);
		waitFor(() -> this.screen.screenState == 3);
		assertEquals(0, this.screen.levelIndex);
		waitForGame(0);
		// Left alone, level 0 ends won, with at least the quota levelParams[3] saved.
		waitFor(() -> this.screen.screenState == 6);
		assertEquals(1, this.screen.resultIndex);
		assertTrue(this.screen.savedCount >= this.screen.levelParams[3]);
		waitFor(() -> this.screen.screenState == 3);
		assertEquals(1, this.screen.levelIndex);
	}

	@Test
	public void everyLevelIsWonByTheKeysAloneAndTheLastLeadsToTheMenu()
	{
		resumeAt(1);
		for (int level = 1; level < SOLUTIONS.length; ++level)
		{
			waitForGame(level);
			// The lemmings are frozen while the objects are placed; the press after the loop lets
			// them go.
			press(SOFT_RIGHT);
			assertTrue("level " + level, this.screen.paused);
			for (int[] object : SOLUTIONS[level])
			{
				int count = this.screen.skillCounts[object[0]];
				place(object[0], object[1], object[2]);
				// Slot s is stored as tile s + 1, so slot 0 leaves 1 in the cell.
				assertEquals("level " + level, object[0] + 1, this.screen.tileMap[object[1]][object[2]]);
				assertEquals(count - 1, this.screen.skillCounts[object[0]]);
			}
			press(SOFT_RIGHT);
			waitFor(() -> this.screen.screenState == 6);
			assertEquals("level " + level, 1, this.screen.resultIndex);
		}
		// After the last level's result the game returns to the main menu, not to an intro.
		waitFor(() -> this.screen.screenState == 2);
	}

	@Test
	public void fireWhereCanPlaceAtRefusesPlacesNothing()
	{
		resumeAt(1);
		press(SOFT_RIGHT);
		place(0, 3, 0);
		// Row 0 is refused for slot 0: the cell stays empty, the slot's one object stays in the
		// bar and subScreen stays at 2.
		assertEquals(0, this.screen.tileMap[3][0]);
		assertEquals(1, this.screen.skillCounts[0]);
		assertEquals(2, this.screen.subScreen);
	}

	@Test
	public void continueResumesAtTheLevelLastEnteredAfterARestart() throws Exception
	{
		chooseMenuItem(0);
		// Level 0 wins by itself, so waiting for level 1 means level 1 has been entered and stored
		// in the memory record store, which outlives the MIDlet.
		waitForGame(1);
		PuzzleScreen again = start();
		assertEquals(1, again.values[0]);
		this.screen = again;
		chooseMenuItem(1);
		waitFor(() -> again.screenState == 3);
		assertEquals(1, again.levelIndex);
	}

	private void openPauseMenuAndChoose(int item)
	{
		press(SOFT_LEFT);
		// The panel opens over several frames, so the choice waits for menuPanelState 1.
		assertEquals(1, this.screen.phase);
		waitFor(() -> this.screen.menuPanelState == 1);
		for (int i = 0; i < 5 && this.screen.menuSelection != item; ++i)
		{
			press(DOWN);
		}
		press(FIRE);
		// Continue sets phase back to 0; the other items leave the game screen.
		waitFor(() -> this.screen.phase == 0 || this.screen.screenState != 4);
	}

	@Test
	public void pauseMenuContinuesGoesToTheMenuAndDestroysAll()
	{
		chooseMenuItem(0);
		waitForGame(0);
		openPauseMenuAndChoose(0);
		assertEquals(4, this.screen.screenState);
		assertEquals(0, this.screen.phase);
		openPauseMenuAndChoose(4);
		waitFor(() -> this.screen.screenState == 6);
		assertEquals(0, this.screen.resultIndex);
		// Destroying all loses the level with levelParams[2] counted dead, and level 0 is then
		// played again.
		assertEquals(this.screen.levelParams[2], this.screen.deadCount);
		waitForGame(0);
		openPauseMenuAndChoose(1);
		waitFor(() -> this.screen.screenState == 2);
	}

	@Test
	public void theBarsLastSlotDestroysAllAndTheLevelIsReplayed()
	{
		resumeAt(2);
		press(FIRE);
		// One LEFT from slot 0 wraps to slot 5, the bar's last.
		press(LEFT);
		assertEquals(5, this.screen.selectedSkill);
		press(FIRE);
		waitFor(() -> this.screen.screenState == 6);
		assertEquals(0, this.screen.resultIndex);
		assertEquals(0, this.screen.savedCount);
		waitForGame(2);
	}

	@Test
	public void rightSoftKeyFreezesTheLemmingsAndASecondPressLetsThemGo() throws Exception
	{
		chooseMenuItem(0);
		waitForGame(0);
		waitFor(() -> this.screen.releasedCount > 0);
		press(SOFT_RIGHT);
		int x = this.screen.lemmingSprites[0].x, released = this.screen.releasedCount;
		Thread.sleep(20 * GameCanvas.frameDelay);
		assertEquals(x, this.screen.lemmingSprites[0].x);
		assertEquals(released, this.screen.releasedCount);
		press(SOFT_RIGHT);
		// The sprites may be null if the level has ended first.
		waitFor(() -> this.screen.lemmingSprites == null || this.screen.lemmingSprites[0].x != x);
	}

	@Test
	public void viewModeArrowsScrollWithinTheBoard()
	{
		resumeAt(15);
		press(SOFT_RIGHT);
		// The assertions take level 15 as 16 columns of 16 pixels with 8 in view: each arrow moves
		// 32 pixels and the camera stops at 128, so five more RIGHTs from 32 stay at 128 and one
		// LEFT gives 96.
		assertEquals(0, Sprite.cameraX);
		press(RIGHT);
		assertEquals(32, Sprite.cameraX);
		for (int i = 0; i < 5; ++i)
		{
			press(RIGHT);
		}
		assertEquals((16 - 8) * 16, Sprite.cameraX);
		press(LEFT);
		assertEquals((16 - 10) * 16, Sprite.cameraX);
		for (int i = 0; i < 5; ++i)
		{
			press(LEFT);
		}
		assertEquals(0, Sprite.cameraX);
		for (int i = 0; i < 3; ++i)
		{
			press(DOWN);
		}
		// Each DOWN moves 17 pixels and the camera stops at 34, so three presses from 0 give 34,
		// not 51.
		assertEquals(2 * 17, Sprite.cameraY);
		press(UP);
		assertEquals(17, Sprite.cameraY);
		press(UP);
		press(UP);
		assertEquals(0, Sprite.cameraY);
	}

	@Test
	public void timeRunningOutBelowTheQuotaFailsTheLevel()
	{
		chooseMenuItem(0);
		waitForGame(0);
		press(SOFT_RIGHT);
		// levelParams[13] is the limit in seconds and elapsedTime counts milliseconds; freezing
		// first keeps the saved count under the quota.
		final long end = this.screen.levelParams[13] * 1000L;
		// Stands in for a minute of waiting: the clock is moved on until the level ends.
		waitFor(() ->
		{
			if (this.screen.screenState == 4 && this.screen.elapsedTime < end - 200)
			{
				this.screen.elapsedTime = end - 200;
			}
			return this.screen.screenState == 6;
		});
		assertEquals(0, this.screen.resultIndex);
		assertTrue(this.screen.savedCount < this.screen.levelParams[3]);
	}
}
