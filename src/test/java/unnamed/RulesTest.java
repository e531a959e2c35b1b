/*
 * Checks the rules behind the jobs directly, on a new story for each test. newStory plays newGame
 * and keeps the scene and hero. Each test then sets hero or progress fields, calls Player,
 * TriggerManager, MonsterTable, SaveData or TileMapView, or presses keys, and compares the
 * results.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.RunningGame.*;

import org.junit.Before;
import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on, on the running game's data. */
public class RulesTest
{
	GameScene s;
	Player hero;

	@Before
	public void newStory() throws Exception
	{
		newGame();
		s = scene;
		hero = s.player;
	}

	@Test
	public void battleEstimateAgreesWithTheFightAndItsDoublingRules() throws Exception
	{
		// cells: 1 a green slime (type 1), 4 a zombie (11), 6 a dragon (30)
		int[][] fights = { { 1, 100, 0, 0 }, { 4, 200, 0, 0 }, { 4, 200, 4, 0 }, { 6, 400, 5, 0 } };
		// HP is reset to 5000 each time, so the damage taken is 5000 minus what is left. Items 4
		// and 5 are switched on by the third column.
		for (int[] fight : fights)
		{
			hero.hp = 5000;
			hero.atk = fight[1];
			hero.def = 100;
			s.progress.items[4] = (byte) (fight[2] == 4 ? 1 : 0);
			s.progress.items[5] = (byte) (fight[2] == 5 ? 1 : 0);
			// The estimate is taken before the fight, because the fight changes HP.
			int estimate = hero.estimateDamage(MonsterTable.cellImage[fight[0]]);
			hero.loadMonster(fight[0]);
			hero.fightToEnd();
			assertEquals("cell " + fight[0], estimate, 5000 - hero.hp);
		}
		hero.atk = 50;
		// Attack 50 cannot hurt the slime, and 20 HP cannot pay its cost of 20, so both give -1.
		// Defence 120 makes the fight free.
		assertEquals(-1, hero.estimateDamage(1));
		hero.atk = 100;
		hero.hp = 20;
		assertEquals(-1, hero.estimateDamage(1));
		hero.def = 120;
		assertEquals(0, hero.estimateDamage(1));
	}

	@Test
	public void aRoundStrikesFirstAndTheLuckPursePaysDouble() throws Exception
	{
		hero.loadMonster(1);
		// The hero strikes first: the slime drops from 100 to 50 and the hero from 1000 to 980.
		// The second round kills it before it strikes back.
		hero.battleRound();
		assertEquals(50, hero.monsterHp);
		assertEquals(980, hero.hp);
		hero.battleRound();
		assertEquals(980, hero.hp);
		assertEquals(8, s.state);
		assertTrue(hero.actionPending);
		pickUp(2, 9, 8);
		int gold = hero.gold;
		hero.loadMonster(0);
		hero.fightToEnd();
		assertEquals("获得金币30", get(s, "topMessage").toString());
		assertEquals(gold + 30, hero.gold);
	}

	@Test
	public void doorsNeedTheirKeysAndLavaTheIceShovel() throws Exception
	{
		place(0, 3, 3);
		press(RIGHT);
		// Without a key the door, tile 9, stays shut and the hero stays put. Lava, tile 56, blocks
		// until the ice shovel from 2,10 clears it.
		assertEquals(9, s.mapView.getTile(4, 3));
		assertEquals(3 << 4, hero.posX);
		place(2, 1, 7);
		press(UP);
		assertEquals(56, s.mapView.getTile(1, 6));
		assertEquals(7 << 4, hero.posY);
		pickUp(2, 2, 10);
		place(2, 1, 7);
		press(UP);
		assertEquals(32, s.mapView.getTile(1, 6));
		place(2, 8, 8);
		press(DOWN);
		assertEquals(33, s.mapView.getTile(8, 9));
		assertEquals(8 << 4, hero.posY);
		// potions grow with the floor
		place(0, 9, 2);
		// The floor is changed after place, so the map stays on floor 0 while the potion is valued
		// for floor 40: 250 instead of 50.
		hero.floor = 40;
		press(UP);
		assertEquals(1250, hero.hp);
	}

	@Test
	public void guardsHitOnlyAWalkableStepAndNotThroughTheHolyShield() throws Exception
	{
		place(40, 6, 7);
		// The cell to the left cannot be walked on, so the guards do not strike.
		press(LEFT);
		assertEquals(1000, hero.hp);
		assertEquals(15, s.state);
		// a yellow key opens the door to the holy shield of floor 3
		pickUp(0, 3, 1);
		place(2, 6, 4);
		press(UP);
		assertEquals(32, s.mapView.getTile(6, 3));
		pickUp(2, 6, 2);
		place(40, 6, 9);
		hold(UP, () -> hero.posY <= 7 << 4);
		assertEquals(1000, hero.hp);
	}

	@Test
	public void upgradesCostMoreEachTimeAndGrowWithTheFloor() throws Exception
	{
		TriggerManager p = s.progress;
		hero.gold = 1000;
		// The cost goes 20, 40, 80, and then 140 for the third upgrade made on floor 40. Attack
		// gains 2, HP gains 100, and defence gains 20 on floor 40.
		assertEquals(20, p.getUpgradeCost());
		assertTrue(p.purchaseUpgrade(0));
		assertEquals(102, hero.atk);
		assertEquals(40, p.getUpgradeCost());
		p.purchaseUpgrade(2);
		assertEquals(80, p.getUpgradeCost());
		assertEquals(1100, hero.hp);
		place(40, 8, 11);
		p.purchaseUpgrade(1);
		assertEquals(120, hero.def);
		assertEquals(140, p.getUpgradeCost());
	}

	@Test
	public void monsterCellsBelongToTheirFloorAndEachKindShowsOnce() throws Exception
	{
		// Cell 5,3 holds a monster on floor 1 but not on floor 0.
		assertEquals(3, s.monsters.findCell(1, 5, 3));
		assertEquals(1000, s.monsters.findCell(0, 5, 3));
		s.monsters.buildName(40);
		assertEquals("\21\37\31\30", s.monsters.nameBuffer.toString());
		assertEquals("魔王  ", s.monsters.getMonsterName(17));
	}

	@Test
	public void saveFieldsStopAtTheEndOfTheRecord() throws Exception
	{
		SaveData save = new SaveData();
		// a field that runs past the record keeps only what fits
		save.writeValue(0x0102, 0x20000000 | 2574, 0);
		// 0x0102 reads back as 2, so only one byte of the field fits. Byte 3000 lies past the
		// record, so writing there is dropped and reading it gives 0.
		assertEquals(2, save.readValue(0x20000000 | 2574, 0));
		save.writeByte((byte) 9, 3000);
		assertEquals(0, save.readByte(3000));
		assertEquals(0, save.readValue(0x10000000 | 2575, 0));
	}

	@Test
	public void theViewStaysInsideTheMap() throws Exception
	{
		TileMapView view = s.mapView;
		// The origin is clamped to 5,0. Scrolls return pixels moved: 0 at an edge, -32 for two
		// columns left, and 80 when nine rows down stop after five.
		view.setOrigin(20, -5);
		assertEquals(5, view.originX);
		assertEquals(0, view.originY);
		assertEquals(0, view.scrollVertical(-1));
		assertEquals(0, view.scrollHorizontal(1));
		assertEquals(-32, view.scrollHorizontal(-2));
		assertEquals(3, view.originX);
		assertEquals(3, TileMapView.subTileX);
		assertEquals(80, view.scrollVertical(9));
		assertEquals(5, view.originY);
		// Cells outside the map read as -1.
		assertEquals(-1, view.getTile(13, 0));
		assertEquals(-1, view.getTile(0, -1));
	}

	@Test
	public void theScriptTakesTheElseBranchAndJumps() throws Exception
	{
		// With talents[0] at 5 the script takes the else branch: item 1 instead of item 2, and the
		// talent is left unchanged.
		s.progress.talents[0] = 5;
		place(1, 6, 4);
		press(UP);
		waitState(5);
		press(F2);
		waitState(22);
		press(FIRE);
		waitState(6);
		assertEquals(1, s.progress.items[1]);
		assertEquals(0, s.progress.items[2]);
		assertEquals(5, s.progress.talents[0]);
	}
}
