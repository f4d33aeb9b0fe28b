/*
 * Tests the rules on screens whose frame loop never runs, calling their methods directly: level
 * loading, where objects may go, the board's edges, the saved record, sprite overlap, image slots
 * and destroying all. The game is started once for the class so the emulator is running for these
 * image and record calls.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest extends GameHarness
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		start();
	}

	@Test
	public void everyLevelFileLoads()
	{
		// Nulling the fields first makes each changeScreen(3) load that level's own parameters and
		// board.
		PuzzleScreen screen = idleScreen();
		for (int level = 0; level < 25; ++level)
		{
			screen.levelParams = null;
			screen.tileMap = null;
			screen.levelIndex = level;
			screen.changeScreen(3);
			int[] params = screen.levelParams;
			String name = "level " + level;
			assertTrue(name, params[1] >= 8 && params[2] >= params[3] && params[3] > 0 && params[13] > 0);
			assertEquals(name, params[1], screen.tileMap.length);
			int exits = 0;
			for (int col = 0; col < params[1]; ++col)
			{
				assertEquals(name, 8, screen.tileMap[col].length);
				for (int row = 0; row < 8; ++row)
				{
					exits += screen.tileMap[col][row] == 7 ? 1 : 0;
				}
			}
			assertEquals(name, 1, exits);
			assertEquals(name, 6, screen.tileMap[params[4]][params[5]]);
			assertTrue(name, params[0] == 0 || params[0] == 1);
		}
	}

	/** A 9 by 8 board, empty but for a block at (4, 4). */
	private PuzzleScreen board()
	{
		PuzzleScreen screen = idleScreen();
		// Only the width, levelParams[1], is set; the other parameters stay 0.
		screen.levelParams = new int[14];
		screen.levelParams[1] = 9;
		screen.tileMap = new byte[9][8];
		screen.tileMap[4][4] = 1;
		return screen;
	}

	private boolean canPlace(PuzzleScreen screen, int tile, int col, int row)
	{
		// canPlaceAt reads the object from selectedSkill, so the value under test is written there
		// first.
		screen.selectedSkill = (byte)tile;
		return screen.canPlaceAt(col, row);
	}

	@Test
	public void canPlaceAtFollowsEachObjectsSupport()
	{
		PuzzleScreen screen = board();
		// a block rests on anything: beside a block, on a block, on the edges
		assertTrue(canPlace(screen, 1, 3, 4) && canPlace(screen, 1, 5, 4) && canPlace(screen, 1, 4, 3));
		// The walls and the floor count as blocks, so (0, 0), (8, 0) and (2, 7) are allowed, while
		// (2, 2) touches nothing.
		assertTrue(canPlace(screen, 1, 0, 0) && canPlace(screen, 1, 8, 0) && canPlace(screen, 1, 2, 7));
		assertFalse(canPlace(screen, 1, 2, 2));
		// \ leans on a wall at its left, / on one at its right
		assertTrue(canPlace(screen, 2, 5, 4) && canPlace(screen, 2, 0, 0));
		assertFalse(canPlace(screen, 2, 3, 4) || canPlace(screen, 2, 8, 0));
		assertTrue(canPlace(screen, 3, 3, 4) && canPlace(screen, 3, 8, 0));
		assertFalse(canPlace(screen, 3, 5, 4) || canPlace(screen, 3, 0, 0));
		// every catapult stands on a block; the vertical ones on nothing else
		for (int tile = 2; tile <= 5; ++tile)
		{
			assertTrue(canPlace(screen, tile, 4, 3) && canPlace(screen, tile, 2, 7));
		}
		assertFalse(canPlace(screen, 4, 3, 4) || canPlace(screen, 5, 5, 4) || canPlace(screen, 5, 0, 0));
		// an occupied cell takes nothing
		assertFalse(canPlace(screen, 1, 4, 4));
		// Tile 4 at (2, 7) is allowed above, so here it is the filled cell that refuses (3, 7).
		screen.tileMap[3][7] = 8;
		assertFalse(canPlace(screen, 4, 3, 7));
	}

	@Test
	public void tileAtCountsTheSidesAndTheBottomAsBlocksAndTheSkyAsOpen()
	{
		PuzzleScreen screen = board();
		// Off the sides or below row 7 reads as block 1; above row 0 within the columns reads as
		// open 0, but above the sides still reads 1, as at (-1, -1).
		assertEquals(1, screen.tileAt(-1, 3));
		assertEquals(1, screen.tileAt(9, 3));
		assertEquals(1, screen.tileAt(2, 8));
		assertEquals(0, screen.tileAt(2, -1));
		assertEquals(1, screen.tileAt(-1, -1));
		assertEquals(1, screen.tileAt(9, -1));
		assertEquals(1, screen.tileAt(4, 4));
		assertEquals(0, screen.tileAt(8, 7));
	}

	@Test
	public void theRecordRoundTrips()
	{
		PuzzleScreen screen = idleScreen();
		screen.options[1] = true;
		screen.values[0] = 17;
		screen.saveRecord(1);
		PuzzleScreen other = idleScreen();
		// A fresh screen starts with false and 0, so these values can only come from record 1.
		other.loadRecord(1);
		assertArrayEquals(new boolean[] { false, true, false }, other.options);
		assertEquals(17, other.values[0]);
	}

	@Test
	public void spritesOverlapOnlyWhereBothAxesMeet()
	{
		Sprite lemming = new Sprite(Image.createImage(16, 16), 1, 1), block = new Sprite(Image.createImage(16, 16), 1, 1);
		block.x = 64;
		assertFalse(lemming.overlaps(block));
		block.x = 0;
		block.y = 64;
		assertFalse(lemming.overlaps(block));
		block.x = 16;
		block.y = 16;
		// With 16 by 16 images at (0, 0) and (16, 16) the sprites meet only at a corner, and that
		// counts as overlap.
		assertTrue(lemming.overlaps(block));
	}

	@Test
	public void getImageAnswersNullWhenTheArtIsMissingOrEverySlotIsNamed()
	{
		PuzzleScreen screen = idleScreen();
		assertNull(screen.getImage("none"));
		// "t" loads while slots are free; once all 30 slots hold other names, it answers null.
		assertNotNull(screen.getImage("t"));
		for (int i = 0; i < 30; ++i)
		{
			screen.images[i] = Image.createImage(1, 1);
			screen.imageNames[i] = "slot" + i;
		}
		assertNull(screen.getImage("t"));
	}

	@Test
	public void destroyingAllBeforeAnyLemmingIsOutStillEndsTheLevel()
	{
		PuzzleScreen screen = idleScreen();
		screen.bufferGraphics = Image.createImage(128, 128).getGraphics();
		screen.levelIndex = 0;
		screen.changeScreen(3);
		screen.changeScreen(4);
		// Destroyed before any release, the level must still reach the result screen within 100
		// updates.
		screen.destroyAllLemmings();
		for (int frame = 0; frame < 100 && screen.screenState == 4; ++frame)
		{
			screen.updateGame();
		}
		assertEquals(6, screen.screenState);
	}
}
