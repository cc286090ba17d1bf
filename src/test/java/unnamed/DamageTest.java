package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import quickgame.client.util.ConfigFile;

/** Damage of a hit (RpgGame.calcDamage), level-ups (applyLevelUps) and what training does to a member's skills. */
public class DamageTest {
	/**
	 * JUnit builds a new instance per test, so each test starts from these fresh actors.
	 */
	RpgGame game = new RpgGame();
	Player hero;
	Enemy bandit;

	public DamageTest() throws Exception {
		ItemDef.init(game);
		game.partyMembers = new Player[6];
		hero = new Player((byte) 0, "肖狗胜", (byte) -1, new ConfigFile("/role.s")); // attack 34, defence 8, fist mastery 10
		game.partyMembers[0] = hero;
		// Cloned so the parsed row stays as read when an entry is changed.
		String[] row = new ConfigFile("/wi/w130.s").getValues("e1").clone(); // attack 16, defence 4
		row[2] = "-1";
		bandit = new Enemy(row);
	}

	/** The lowest and highest damage of many hits (each side adds -1..1 at random). */
	int[] damage(Actor attacker, int skillId, int level, Actor defender) throws Exception {
		// calcDamage is private, hence reflection; it returns a byte.
		Method calc = RpgGame.class.getDeclaredMethod("calcDamage", Actor.class, Skill.class, byte.class, Actor.class);
		calc.setAccessible(true);
		Skill skill = new Skill((byte) skillId, new ConfigFile("/skills.s"));
		int[] range = { 999, -999 };
		// 400 hits to meet both ends of the random -1..1 on each side, so results lie within 2 of
		// the mean.
		for (int i = 0; i < 400; i++) {
			int d = (Byte) calc.invoke(game, attacker, skill, (byte) level, defender);
			range[0] = Math.min(range[0], d);
			range[1] = Math.max(range[1], d);
		}
		return range;
	}

	void assertDamage(int expected, int[] range) {
		assertDamage(expected, 2, range);
	}

	void assertDamage(int expected, int spread, int[] range) {
		assertTrue(range[0] + ".." + range[1] + " around " + expected, range[0] >= expected - spread && range[1] <= expected + spread);
	}

	@Test
	public void damage() throws Exception {
		// bare hands, a type-0 skill: attack 34 + power 5 + power * fist mastery 10 / 100 (0) - defence 4
		assertDamage(35, damage(hero, -1, 0, bandit));
		// a sword (attack 5, type 刀剑) with that skill: no mastery bonus
		game.inventory[0] = new Item((byte) 1, (byte) 0, (byte) 1);
		assertDamage(40, damage(hero, -1, 0, bandit));
		// a 刀剑 skill (卧龙刀法, power 10) with the sword and 刀剑 mastery 50: + 10 * 50 / 100
		hero.stats[5] = 50;
		assertDamage(50, damage(hero, -7, 0, bandit));
		// 脑黑金 doubles
		hero.attackMultiplier = 2;
		// Doubling doubles the random part too, hence a spread of 4.
		assertDamage(100, 4, damage(hero, -7, 0, bandit));
		hero.stats[1] = 120;
		// (120 + 10 + 5 - 4) * 2 = 262 exceeds a byte, and even the lowest hit comes out at 127.
		assertEquals(127, damage(hero, -7, 0, bandit)[0]);
		// the hero defends with armour (布衣, defence 3): 16 + 5 - 8 - 3
		game.inventory[1] = new Item((byte) 8, (byte) 1, (byte) 1);
		assertDamage(10, damage(bandit, -11, 0, hero));
		// a hit never heals
		hero.stats[2] = 100;
		// Defence above attack still gives a hit of 1.
		assertEquals(1, damage(bandit, -11, 0, hero)[0]);
	}

	@Test
	public void levelUps() throws Exception {
		Method levelUp = RpgGame.class.getDeclaredMethod("applyLevelUps", Actor.class);
		levelUp.setAccessible(true);
		hero.exp = 9;
		// 9 is below the 10 needed to leave level 1.
		assertEquals(false, levelUp.invoke(game, hero));
		assertEquals(1, hero.stats[0]);
		hero.exp = 10;
		assertEquals(true, levelUp.invoke(game, hero));
		assertEquals(2, hero.stats[0]);
		assertEquals(35, hero.stats[1]);
		assertEquals(9, hero.stats[2]);
		assertEquals(40, hero.stats[3]);
		// leaving level 2 costs its 20: 5 are left over
		hero.exp = 25;
		levelUp.invoke(game, hero);
		assertEquals(3, hero.stats[0]);
		assertEquals(5, hero.exp);
		hero.exp = 5000;
		levelUp.invoke(game, hero);
		assertTrue(hero.stats[0] > 10);
		hero.stats[0] = 100;
		hero.exp = 30000;
		// At level 100 no more experience is taken.
		assertEquals("no level above 100", false, levelUp.invoke(game, hero));
	}

	@Test
	public void training() {
		// a book trained to layer 1 teaches the skill in the first free slot; later layers raise it
		hero.learnSkill((byte) -4, (byte) 1);
		assertEquals(-4, hero.effectTypes[1]);
		assertEquals(1, hero.getSkillLevel((byte) -4));
		hero.upgradeSkill((byte) -4);
		assertEquals(2, hero.getSkillLevel((byte) -4));
		// each layer adds 2 to the skill type's mastery, up to 100
		hero.raiseMastery(1, 2);
		assertEquals(2, hero.stats[5]);
		hero.stats[5] = 99;
		hero.raiseMastery(1, 2);
		assertEquals(100, hero.stats[5]);
		// forgetting the skill in training ends the training
		hero.trainingSkill = -4;
		hero.trainingLevel = 2;
		hero.trainingProgress = 40;
		hero.learnSkill((byte) -7, (byte) 1);
		// Removing slot 1 shifts later skills down and clears the last one.
		hero.removeEffect(1);
		assertEquals(-7, hero.effectTypes[1]);
		assertEquals(0, hero.effectTypes[2]);
		assertEquals(0, hero.trainingLevel);
		assertEquals(0, hero.trainingProgress);
	}
}
