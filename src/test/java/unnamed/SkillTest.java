package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import quickgame.client.util.ConfigFile;

/** Skill.getArea: the tiles a skill hits, by its type, level, direction and the map's edges. */
public class SkillTest {
	/**
	 * Skill ids are passed as a byte and read from /skills.s; the skills these tests use have
	 * negative ids.
	 */
	static Skill skill(int id) throws Exception {
		return new Skill((byte) id, new ConfigFile("/skills.s"));
	}

	// the hit tiles as "col,row" in order, off-map entries as "-"
	static String area(Skill skill, int col, int row, int direction, int level) {
		StringBuilder s = new StringBuilder();
		// The map is 10 columns by 8 rows, so columns 0..9 and rows 0..7 are on it. An off-map
		// tile keeps its slot, so the order of entries stays fixed.
		for (byte[] t : skill.getArea((byte) col, (byte) row, (byte) direction, (byte) level, (byte) 10, (byte) 8)) {
			s.append(t[0] == -1 ? "-" : t[0] + "," + t[1]).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void lineAhead() throws Exception {
		Skill claw = skill(-2); // type 0, ranges 2,2,2,3...
		assertEquals(0, claw.type);
		// Direction 0 is right: from 4,3 at level 0 with range 2, the tiles are 5,3 and 6,3.
		assertEquals("5,3 6,3", area(claw, 4, 3, 0, 0));
		assertEquals("3,3 2,3 1,3", area(claw, 4, 3, 1, 3));
		// Facing up (3) from row 1 with range 2, row -1 falls off the map.
		assertEquals("4,0 -", area(claw, 4, 1, 3, 1));
		// Facing down (2) from row 6, row 8 is past the 8-row edge.
		assertEquals("0,7 -", area(claw, 0, 6, 2, 0));
	}

	@Test
	public void crossAround() throws Exception {
		Skill sword = skill(-8); // type 1, ranges 1,1,2...
		assertEquals(1, sword.type);
		assertEquals("4,2 4,4 3,3 5,3", area(sword, 4, 3, 0, 0));
		// Range 2 around 0,6 gives up, down, left, right at distance 1, then the same at distance
		// 2. Row 8 and columns -1 and -2 are off the map.
		assertEquals("0,5 0,7 - 1,6 0,4 - - 2,6", area(sword, 0, 6, 1, 2));
		assertEquals("a negative mode is its type", 1, skill(-9).type);
	}

	@Test
	public void rectangleInFront() throws Exception {
		Skill staff = skill(-6); // type 2, ranges 1,1,2...
		assertEquals(2, staff.type);
		assertEquals("5,3", area(staff, 4, 3, 0, 0));
		// range 2 facing up: columns 2..6, two rows above
		assertEquals("2,2 2,1 3,2 3,1 4,2 4,1 5,2 5,1 6,2 6,1", area(staff, 4, 3, 3, 2));
		// facing right at the right edge: all off the map
		assertEquals("- - - - - - - - - -", area(staff, 9, 3, 0, 2));
	}

	@Test
	public void squareAround() throws Exception {
		Skill axe = skill(-5); // type 3, ranges 1...
		assertEquals(3, axe.type);
		assertEquals("level 0: the tile faced", "4,4", area(axe, 4, 3, 2, 0));
		// The 3x3 square is listed column by column. The caster's own tile 4,3 shows as "-".
		assertEquals("3,2 3,3 3,4 4,2 - 4,4 5,2 5,3 5,4", area(axe, 4, 3, 2, 1));
		// At 0,0, column -1, row -1 and the centre tile give "-".
		assertEquals("- - - - - 0,1 - 1,0 1,1", area(axe, 0, 0, 0, 1));
	}
}
