package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Part behaviour on the 160x176 map of puzzle 1, with the parts set out by hand
public class EntityTest {

	static LevelScreen level;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	// A running scene: type, x, y, shape per part (shape -1: lit from the start)
	static Entity[] scene(int... parts) {
		level = LevelScreenTest.play(1, 0);
		level.entityList.next = level.entityList.prev = level.entityList;
		Entity[] e = new Entity[parts.length / 4];
		for (int i = 0; i < e.length; i++) {
			e[i] = new Entity(parts[i * 4]);
			e[i].x = parts[i * 4 + 1] << 8;
			e[i].y = parts[i * 4 + 2] << 8;
			e[i].shape = (byte) Math.max(0, parts[i * 4 + 3]);
			e[i].payload = parts[i * 4 + 3] < 0 ? new byte[1] : null;
			level.addEntityFirst(e[i]);
		}
		for (int i = 0; i < e.length; i++) {
			e[i].setAnimState((byte) 0);
			e[i].setAnimState((byte) 1);
		}
		return e;
	}

	static int count(int type) {
		return LevelScreenTest.count(level, type);
	}

	static boolean gone(Entity e) {
		return (e.flags & 0x10) != 0;
	}

	@Test
	public void bodiesFallBounceRollDownRampsAndRise() {
		// bouncy ball, box, balloon, dead ball onto a ramp and onto a mirrored ramp
		Entity[] e = scene(7, 24, 16, 0, 15, 56, 16, 0, 8, 88, 150, 0, 7, 120, 80, 5 << 2, 1, 120, 120, 0, 7, 148, 16, 5 << 2,
				1, 140, 160, 1);
		int lowest = 0, rise = 0;
		for (int t = 0; t < 60; t++) {
			Emulator.tick(0);
			lowest = Math.max(lowest, e[0].y);
			rise = Math.max(rise, lowest - e[0].y);
		}
		assertEquals(170 << 8, lowest);
		assertTrue(rise > 8 << 8);
		assertEquals(168 << 8, e[1].y);
		assertEquals(8 << 8, e[2].y);
		assertTrue(e[3].x < 104 << 8);
		assertTrue(e[5].x > 152 << 8);
	}

	@Test
	public void fireLightsCandlesAndSetsOffExplosives() {
		// lit candle, candle; flint struck by a box, dynamite over its flame; a box, balloon (under a wall) and ball near the blast
		Entity[] e = scene(32, 16, 168, -1, 32, 24, 168, 0, 37, 104, 172, 0, 15, 100, 120, 0, 33, 112, 158, 0,
				15, 136, 168, 0, 8, 120, 146, 0, 7, 88, 170, 5 << 2, 34, 40, 100, 0, 32, 48, 120, -1, 3, 120, 134, 0);
		Emulator.ticks(4);
		assertEquals(2, e[1].mode);
		assertEquals(3, count(35));
		// the crate went off over the lit candle
		assertTrue(gone(e[8]));
		Emulator.ticks(20);
		assertEquals(1, e[2].mode);
		assertTrue(gone(e[4]));
		assertTrue(gone(e[5]) && gone(e[6]));
		assertTrue(e[7].x < 80 << 8);
		assertEquals(2, count(30));
	}

	@Test
	public void missileTakesOffFromItsWickAndExplodesWhereItHits() {
		Entity[] e = scene(40, 24, 100, -1, 3, 140, 100, 2, 40, 120, 40, 1);
		e[2].payload = new byte[1];
		e[2].setAnimState((byte) 1);
		Emulator.tick(0);
		assertEquals(2, count(43));
		Emulator.ticks(12);
		assertEquals(0, count(43) - LevelScreenTest.count(level, 43));
		assertTrue(e[0].x > 24 << 8 && e[2].x < 120 << 8);
		assertEquals(2, count(31));
		Emulator.ticks(30);
		assertTrue(gone(e[0]) && gone(e[2]));
		assertTrue(e[0].x < 140 << 8);
		assertEquals(2, count(30));
	}

	@Test
	public void hotAirBalloonRisesWhenItsRopeBurns() {
		Entity[] e = scene(38, 80, 60, 0, 9, 80, 172, 0);
		e[0].linkedEntity = e[1];
		Emulator.ticks(10);
		assertEquals(60 << 8, e[0].y);
		Entity candle = new Entity(32);
		candle.x = 80 << 8;
		candle.y = 160 << 8;
		candle.payload = new byte[1];
		level.addEntityFirst(candle);
		candle.setAnimState((byte) 1);
		Emulator.ticks(2);
		assertNull(e[0].linkedEntity);
		Emulator.ticks(40);
		assertEquals(16 << 8, e[0].y);
		assertEquals(2, e[0].mode);
	}

	@Test
	public void thumbtackBasketMouseAndNitro() {
		// balloon under a thumbtack, ball over a basket, mouse walking left to a wall then back to its cheese, nitro dropped
		Entity[] e = scene(8, 24, 100, 0, 19, 24, 40, 0, 7, 64, 40, 1 << 2, 11, 64, 168, 0, 48, 120, 172, 1, 3, 96, 164, 6,
				47, 152, 172, 0, 41, 140, 40, 0);
		Emulator.ticks(60);
		assertTrue(gone(e[0]));
		assertEquals(2, e[2].mode);
		assertEquals(2, e[3].mode);
		assertEquals(2, e[4].mode);
		assertTrue(gone(e[7]));
	}

	@Test
	public void layoutKeysResizeTurnAndBlock() {
		Entity wall = new Entity(3);
		wall.flags = 0x03;
		for (int i = 1; i <= 5; i++) {
			assertEquals((i - 1 & 3) * 16 + 16 << 7, wall.halfWidth);
			wall.resize();
		}
		wall.rotate();
		assertEquals(3, wall.animState);
		assertEquals(16 << 8, wall.halfHeight);
		assertEquals(4 << 8, wall.halfWidth);
		Entity ramp = new Entity(1);
		ramp.flags = 0x46;
		ramp.x = 80 << 8;
		ramp.y = 80 << 8;
		ramp.placeHitboxes();
		assertTrue(ramp.leftHitbox.x < ramp.rightHitbox.x);
		ramp.rotate();
		assertEquals(2, ramp.sprite.direction);
		assertTrue(ramp.leftHitbox.x > ramp.rightHitbox.x);
		// a part over the ramp's low end clears it, one on its high end is blocked
		Entity box = new Entity(15);
		box.x = 100 << 8;
		box.y = 70 << 8;
		assertFalse(box.collidesWith(ramp));
		box.x = 64 << 8;
		assertTrue(box.collidesWith(ramp));
	}

	@Test
	public void hotAirBalloonGoalNeedsItsRopeGone() throws Exception {
		LevelScreen l = LevelScreenTest.play(1, 21);
		Entity balloon = l.entityList.prev;
		LevelScreenTest.keys(LevelScreenTest.RUN);
		balloon.mode = 2;
		assertFalse(LevelScreenTest.run(l));
		LevelScreenTest.keys(LevelScreenTest.OK, LevelScreenTest.RUN);
		balloon.mode = 2;
		balloon.linkedEntity = null;
		assertTrue(LevelScreenTest.run(l));
	}
}
