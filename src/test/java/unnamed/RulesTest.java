package unnamed;

import static org.junit.Assert.*;
import static unnamed.RunningGame.*;

import java.lang.reflect.Method;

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
		hero = s.world;
	}

	@Test
	public void battleEstimateAgreesWithTheFightAndItsDoublingRules() throws Exception
	{
		// cells: 1 a green slime (type 1), 4 a zombie (11), 6 a dragon (30)
		int[][] fights = { { 1, 100, 0, 0 }, { 4, 200, 0, 0 }, { 4, 200, 4, 0 }, { 6, 400, 5, 0 } };
		for (int[] fight : fights)
		{
			hero.hp = 5000;
			hero.atk = fight[1];
			hero.def = 100;
			s.progress.items[4] = (byte) (fight[2] == 4 ? 1 : 0);
			s.progress.items[5] = (byte) (fight[2] == 5 ? 1 : 0);
			int estimate = hero.estimateDamage(MonsterTable.cellImage[fight[0]]);
			hero.loadMonster(fight[0]);
			hero.fightToEnd();
			assertEquals("cell " + fight[0], estimate, 5000 - hero.hp);
		}
		// the cross doubles against the zombie: fewer rounds, less damage
		s.progress.items[4] = 0;
		int plain = hero.estimateDamage(11);
		s.progress.items[4] = 1;
		assertTrue(hero.estimateDamage(11) < plain);
		hero.atk = 50;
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
		hero.battleRound();
		assertEquals(50, hero.monsterHp);
		assertEquals(980, hero.hp);
		hero.battleRound();
		assertEquals(980, hero.hp);
		assertEquals(8, s.state);
		assertTrue(hero.actionPending);
		int gold = hero.gold;
		s.progress.items[14] = 1;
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
		assertEquals(9, s.hero.getTile(4, 3));
		assertEquals(3 << 4, hero.posX);
		place(0, 3, 6);
		hero.blueKeys = 1;
		press(RIGHT);
		assertEquals(32, s.hero.getTile(4, 6));
		assertEquals(0, hero.blueKeys);
		place(0, 7, 6);
		press(RIGHT);
		assertEquals(11, s.hero.getTile(8, 6));
		place(2, 1, 7);
		press(UP);
		assertEquals(56, s.hero.getTile(1, 6));
		assertEquals(7 << 4, hero.posY);
		s.progress.items[12] = 1;
		press(UP);
		assertEquals(32, s.hero.getTile(1, 6));
		place(2, 8, 8);
		press(DOWN);
		assertEquals(33, s.hero.getTile(8, 9));
		assertEquals(8 << 4, hero.posY);
		// potions grow with the floor
		place(0, 9, 2);
		hero.floor = 40;
		press(UP);
		assertEquals(1250, hero.hp);
	}

	@Test
	public void feathersMirrorHammersAndSuperKey() throws Exception
	{
		place(0, 5, 2);
		s.progress.items[6] = 1;
		hero.useItem(6);
		assertEquals("有障碍物/无法上升", get(s, "topMessage") + "/" + get(s, "bottomMessage"));
		assertEquals(1, s.progress.items[6]);
		place(0, 1, 8);
		hero.useItem(6);
		assertEquals(1, hero.floor);
		assertEquals(0, s.progress.items[6]);
		place(1, 6, 8);
		s.progress.items[7] = 1;
		hero.useItem(7);
		assertEquals(8, s.state);
		assertEquals(1, s.progress.items[7]);
		place(0, 6, 4);
		s.progress.items[8] = 1;
		s.progress.talents[16] = 3;
		hero.useItem(8);
		assertEquals(8, s.state);
		place(0, 5, 10);
		for (int use = 0; use < 3; ++use)
		{
			hero.useItem(8);
			waitState(15);
		}
		assertEquals(7 << 4, hero.posX);
		assertEquals(0, s.progress.items[8]);
		place(0, 6, 11);
		hero.useItem(11);
		assertEquals(32, s.hero.getTile(4, 1));
		assertEquals(32, s.hero.getTile(1, 4));
		assertEquals(35 | 0x80, s.hero.getTile(0, 4) & 0xFF);
		hero.useItem(13);
		assertEquals(32, s.hero.getTile(4, 3));
		assertEquals(32, s.hero.getTile(8, 3));
		assertEquals(10, s.hero.getTile(4, 6));
	}

	@Test
	public void guardsHitOnlyAWalkableStepAndNotThroughTheHolyShield() throws Exception
	{
		place(40, 6, 7);
		hero.facing = 0;
		press(LEFT);
		assertEquals(1000, hero.hp);
		assertEquals(15, s.state);
		place(40, 6, 9);
		s.progress.items[9] = 1;
		hold(UP, () -> hero.posY <= 7 << 4);
		assertEquals(1000, hero.hp);
	}

	@Test
	public void upgradesCostMoreEachTimeAndFailWhenPoor() throws Exception
	{
		TriggerManager p = s.progress;
		hero.gold = 30;
		assertEquals(20, p.getUpgradeCost());
		assertTrue(p.purchaseUpgrade(0));
		assertEquals(102, hero.atk);
		assertEquals(40, p.getUpgradeCost());
		assertFalse(p.purchaseUpgrade(1));
		assertEquals(10, hero.gold);
		assertEquals(40, p.getUpgradeCost());
		hero.gold = 1000;
		p.purchaseUpgrade(2);
		assertEquals(80, p.getUpgradeCost());
		assertEquals(1100, hero.hp);
		place(40, 8, 11);
		p.purchaseUpgrade(1);
		assertEquals(120, hero.def);
		assertEquals(140, p.getUpgradeCost());
	}

	@Test
	public void triggersAndMonsterCellsTurnOffAndOnTogether() throws Exception
	{
		TriggerManager p = s.progress;
		assertTrue(p.isTriggerActive(0, 6, 8));
		assertEquals(4, p.getTriggerArg(0, 6, 8));
		p.disableTrigger(0, 6, 8);
		assertFalse(p.isTriggerActive(0, 6, 8));
		assertEquals(1000, s.floorGlyphs.findCell(0, 6, 8));
		p.enableTrigger(0, 6, 8);
		assertTrue(p.isTriggerActive(0, 6, 8));
		assertEquals(1, s.floorGlyphs.findCell(0, 6, 8));
		// cells are looked up within their floor's group only
		assertEquals(3, s.floorGlyphs.findCell(1, 5, 3));
		assertEquals(1000, s.floorGlyphs.findCell(0, 5, 3));
		assertEquals(3, MonsterTable.getGroupEnd(0));
		assertEquals(7, MonsterTable.getGroupStart(40));
		assertEquals(12, MonsterTable.getGroupEnd(40));
		s.floorGlyphs.buildName(40);
		assertEquals("\21\37\31\30", s.floorGlyphs.nameBuffer.toString());
		assertEquals("魔王  ", s.floorGlyphs.getMonsterName(17));
	}

	@Test
	public void flaggedCellsAndStepsLoadIntoTheFloor() throws Exception
	{
		MapData.setFlag(2, 6, 3);
		assertTrue(MapData.hasFlag(2, 6, 3));
		assertFalse(MapData.hasFlag(2, 7, 3));
		s.floors.loadLayer(2);
		assertEquals(2, s.hero.activeLayer);
		assertEquals(32, s.hero.getTile(6, 3));
		assertEquals(9, s.floors.rawTile(2, 6, 3));
		assertTrue(s.floors.isBreakable(2, 5, 3));
		assertFalse(s.floors.isBreakable(2, 0, 3));
		MapData.setFlag(2, 5, 3);
		assertFalse(s.floors.isBreakable(2, 5, 3));
		s.progress.stepDone[0] = 1;
		s.floors.loadLayer(1);
		assertEquals(32, s.hero.getTile(8, 4));
		assertEquals(32, s.floors.rawTile(1, 8, 4));
	}

	@Test
	public void saveFieldsAreLittleEndianAndBounded() throws Exception
	{
		SaveData save = new SaveData();
		save.writeValue(0x12345678, 1073807364, 0);
		assertEquals(0x78, save.readByte(4) & 0xFF);
		assertEquals(0x12, save.readByte(7));
		assertEquals(0x12345678, save.readValue(1073807364, 0));
		save.writeValue(0xABCD, 536936468, 3);
		assertEquals(0xABCD, save.readValue(536936468, 3));
		assertEquals((byte) 0xCD, save.readByte(26));
		assertEquals(1632, save.getAddress(375390654));
		assertEquals(1, save.getByteCount(375390654));
		// a field that runs past the record keeps only what fits
		save.writeValue(0x0102, 0x20000000 | 2574, 0);
		assertEquals(2, save.readValue(0x20000000 | 2574, 0));
		save.writeByte((byte) 9, 3000);
		assertEquals(0, save.readByte(3000));
		assertEquals(0, save.readValue(0x10000000 | 2575, 0));
	}

	@Test
	public void aSaveIsReadBackWhole() throws Exception
	{
		place(1, 10, 8);
		hero.gold = 777;
		hero.yellowKeys = 3;
		hero.redKeys = 2;
		hero.maxFloor = 40;
		s.progress.purchaseCount = 2;
		s.progress.items[13] = 1;
		s.progress.skills[24] = 1;
		s.progress.equipped[10] = 0;
		s.progress.talents[24] = 9;
		s.progress.stepDone[0] = 1;
		s.progress.disableTrigger(40, 6, 1);
		MapData.setFlag(50, 12, 12);
		MonsterTable.cellEnabled[496] = 0;
		s.saveGame();
		newGame();
		s.loadGame();
		assertEquals(1, hero.floor);
		assertEquals(40, hero.maxFloor);
		assertEquals(10 << 4, hero.posX);
		assertEquals(777, hero.gold);
		assertEquals(3, hero.yellowKeys);
		assertEquals(2, hero.redKeys);
		assertEquals(2, s.progress.purchaseCount);
		assertEquals(1, s.progress.items[13]);
		assertEquals(1, s.progress.skills[24]);
		assertEquals(0, s.progress.equipped[10]);
		assertEquals(9, s.progress.talents[24]);
		assertEquals(1, s.progress.stepDone[0]);
		assertFalse(s.progress.isTriggerActive(40, 6, 1));
		assertTrue(MapData.hasFlag(50, 12, 12));
		assertEquals(0, MonsterTable.cellEnabled[496]);
		assertEquals(64, SoundPlayer.volume);
	}

	@Test
	public void theViewStaysInsideTheMap() throws Exception
	{
		TileMapView view = s.hero;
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
		assertEquals(-1, view.getTile(13, 0));
		assertEquals(-1, view.getTile(0, -1));
	}

	@Test
	public void theScriptTakesTheElseBranchAndJumps() throws Exception
	{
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

	@Test
	public void textsOutOfRangeAreEmpty() throws Exception
	{
		StringTable handbook = canvas.strings;
		assertEquals("", handbook.getString(-1));
		assertEquals("", handbook.getString(handbook.count));
		assertEquals("方向键  移动", handbook.getString(0));
		Method load = GameScene.class.getDeclaredMethod("loadStoryText", int.class);
		load.setAccessible(true);
		assertEquals("右边的墙后藏着生命之壶", load.invoke(s, 2));
		assertNull(load.invoke(s, 5000));
		assertEquals(0, get(s, "lineIndex"));
	}

	@Test
	public void indexesWrapOrClamp() throws Exception
	{
		assertEquals(0, GameScene.nextIndexWrap(14, 15, true));
		assertEquals(14, GameScene.nextIndexWrap(14, 15, false));
		assertEquals(14, GameScene.prevIndexWrap(0, 15, true));
		assertEquals(0, GameScene.prevIndexWrap(0, 15, false));
	}

	@Test
	public void tilesDecodeHighNibbleFirst() throws Exception
	{
		short[] pixels = new short[256];
		s.tileRenderer.decodePage(1, pixels);
		assertEquals((short) 0xF765, pixels[0]);
		assertEquals((short) 0xF765, pixels[2 * 16 + 1]);
		assertFalse(pixels[2 * 16 + 2] == (short) 0xF765);
		assertEquals(pixels[2 * 16 + 2], pixels[13 * 16 + 13]);
		assertEquals((short) 0xF765, pixels[13 * 16 + 14]);
	}
}
