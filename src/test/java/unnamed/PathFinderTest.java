/*
 * Builds a small war field to test PathFinder. An 8 by 6 grid has a wall in column 3, with the
 * hero at 2,4 and one enemy at 5,4. spreadReach fills a grid with each cell's remaining move
 * count, and findPath then walks a path back through those counts. The second test shows which
 * units block a move in modes 0 and 1.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import quickgame.client.util.ConfigFile;

/** The reach of a move (spreadReach) around walls and units, and the path findPath walks back through it. */
public class PathFinderTest {
	// 8 x 6, a wall in column 3 from row 0 to row 3
	static byte[][] terrain() {
		// Arrays are indexed [row][col], so this is 6 rows of 8 columns.
		byte[][] t = new byte[6][8];
		for (int row = 0; row < 4; row++) {
			t[row][3] = 1;
		}
		return t;
	}

	RpgGame game() throws Exception {
		RpgGame game = new RpgGame();
		// Works on a copy of the e1 row; fields 3 and 4 put the enemy at column 5, row 4.
		String[] row = new ConfigFile("/wi/w130.s").getValues("e1").clone();
		row[2] = "-1";
		row[3] = "5";
		row[4] = "4";
		game.enemies = new Enemy[] { new Enemy(row) };
		game.partyMembers = new Player[6];
		game.partyMembers[0] = new Player((byte) 0, "肖狗胜", (byte) -1, new ConfigFile("/role.s"));
		game.partyMembers[0].tileCol = 2;
		game.partyMembers[0].tileRow = 4;
		game.warParticipants = new byte[] { 1, 0, 0, 0, 0, 0 };
		return game;
	}

	@Test
	public void reachGoesAroundWallsAndPathFollowsIt() throws Exception {
		PathFinder finder = new PathFinder((byte) 8, (byte) 6, terrain(), game());
		finder.setMode(2);
		byte[][] grid = new byte[6][8];
		byte[][] cells = new byte[200][2];
		// The start cell holds the full range of 6, and each step costs one. Example: 2,2 down to
		// 2,4 and across to 4,4 is 4 steps, leaving 2. Going round the wall to 4,2 takes 6 steps
		// and leaves 0, which counts as unreached.
		int count = finder.spreadReach(grid, (byte) 2, (byte) 2, 6, 4, 0, cells);
		assertEquals(6, grid[2][2]);
		assertEquals(5, grid[2][1]);
		assertEquals(0, grid[2][3]);
		assertEquals("6 steps round the wall: out of reach", 0, grid[2][4]);
		assertEquals(2, grid[4][4]);
		assertEquals(1, grid[5][4]);
		for (int i = 0; i < count; i++) {
			assertTrue(grid[cells[i][1]][cells[i][0]] > 0);
		}

		// Returns byte[] {col, row} pairs from start to target inclusive, so 5 entries mean 4
		// steps.
		Vector path = finder.findPath(grid, (byte) 2, (byte) 2, (byte) 4, (byte) 4);
		assertEquals(5, path.size());
		assertArrayEquals(new byte[] { 2, 2 }, (byte[]) path.firstElement());
		assertArrayEquals(new byte[] { 4, 4 }, (byte[]) path.lastElement());
		for (int i = 1; i < path.size(); i++) {
			byte[] a = (byte[]) path.elementAt(i - 1);
			byte[] b = (byte[]) path.elementAt(i);
			assertEquals(1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]));
			assertEquals(0, terrain()[b[1]][b[0]]);
		}
	}

	@Test
	public void unitsBlockByMode() throws Exception {
		RpgGame game = game();
		PathFinder finder = new PathFinder((byte) 8, (byte) 6, terrain(), game);
		// mode 0 (a party move): the enemy at 5,4 blocks, the member at 2,4 does not
		finder.setMode(0);
		byte[][] grid = new byte[6][8];
		// From 4,4 with range 3, the cell 6,4 is 2 steps straight through 5,4, but 4 steps round
		// it. So 6,4 is reached only where the unit at 5,4 does not block.
		finder.spreadReach(grid, (byte) 4, (byte) 4, 3, 4, 0, new byte[100][2]);
		assertEquals(0, grid[4][5]);
		assertEquals(0, grid[4][6]);
		assertEquals(1, grid[4][2]);
		// mode 1 (an enemy move): the member blocks, the enemy does not
		finder.setMode(1);
		grid = new byte[6][8];
		finder.spreadReach(grid, (byte) 4, (byte) 4, 3, 4, 0, new byte[100][2]);
		assertEquals(0, grid[4][2]);
		assertEquals(1, grid[4][6]);
	}
}
