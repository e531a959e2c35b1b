/*
 * Plays the running MIDlet through scripted key presses, one test per job, and checks the results
 * on the shared GameScene: the hero, the map view, trigger progress, sounds and private fields
 * read by reflection. Each step presses keys through RunningGame and waits for the scene's state
 * number before it asserts, so a state that never comes fails with a timeout. The tests run in
 * name order and share one MIDlet started once, so order matters. j01 must meet the title screen,
 * j02 must run before anything is saved, and j25 must come last because it stops the canvas and
 * destroys the MIDlet. From j06 to j24 each test begins with newGame, so earlier changes to the
 * hero do not carry over.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.RunningGame.*;

import com.nokia.mid.sound.Sound;

import game.Gamelet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of shared/jobs.md, played through the running MIDlet and its data packs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
	/**
	 * Set once in startGame and used by every test and helper in this class.
	 */
	static GameScene s;

	@BeforeClass
	public static void startGame() throws Exception
	{
		s = start();
	}

	/**
	 * Puts the main menu's cursor on an entry counted from the top. From the tests, entry 0 starts
	 * a new story, 1 loads a save, 2 opens the handbook, 3 the about page and 4 ends the
	 * adventure.
	 */
	static void toMenu(int cursor) throws Exception
	{
		// Runs the state change on the event thread so it lands between two frames.
		serially(() -> s.changeState(1));
		// Keys are pressed only after the menu has run eight frames in state 1.
		waitFor("the menu's keys", () -> s.state == 1 && s.frame >= 8);
		// Four UPs are enough to reach entry 0 even from the last entry, 4. For example, toMenu(3)
		// presses UP four times and then DOWN three times.
		for (int i = 0; i < 4; ++i)
		{
			press(UP);
		}
		for (int i = 0; i < cursor; ++i)
		{
			press(DOWN);
		}
	}

	/** The hero's floor and cell, as a floor change places him. */
	static void assertHeroAt(int floor, int col, int row)
	{
		assertEquals(floor, s.player.floor);
		// A cell is 16 pixels, so the shift turns a cell into pixels. Column 6 is 96.
		assertEquals(col << 4, s.player.posX);
		assertEquals(row << 4, s.player.posY);
	}

	/** A stream that hands its bytes over one at a time, as a compressed one may. */
	static DataInputStream inPieces(byte[] data)
	{
		// Wraps the bytes so the loaders are tested against short reads.
		return new DataInputStream(new ByteArrayInputStream(data)
		{
			public synchronized int read(byte[] b, int off, int len)
			{
				// Caps every read at one byte, whatever length the caller asks for.
				return super.read(b, off, Math.min(len, 1));
			}
		});
	}

	static String message() throws Exception
	{
		// Joins the message box's two lines with "/". A message with an empty second line, such as
		// "获得金币10/", ends with the slash.
		return get(s, "topMessage") + "/" + get(s, "bottomMessage");
	}

	@Test
	public void j01Start() throws Exception
	{
		assertEquals(11, canvas.itemTotal);
		waitFor("the title's jingle", () -> SoundPlayer.current == s.jingle);
		// the light blinks on the title, and pulses once a key leaves it
		waitFor("the light to go off", () -> !(Boolean) get(GameCanvas.class, "lightOn"));
		waitFor("the light to come on", () -> (Boolean) get(GameCanvas.class, "lightOn"));
		// MIDP key code 55 is the 7 key. The title then gives way to the menu, state 1.
		press(55);
		waitState(1);
		assertNull(s.titleImage);
		assertEquals(2, get(GameCanvas.class, "lightMode"));
		// a tile block handed over in pieces is read whole
		byte[] block = new byte[2 + 128];
		block[1] = 1;
		Arrays.fill(block, 2, block.length, (byte) 0x11);
		TileRenderer tiles = new TileRenderer();
		tiles.loadPixels(inPieces(block));
		assertEquals(0x11, ((byte[]) get(tiles, "pixelData"))[127]);
	}

	@Test
	public void j02MainMenu() throws Exception
	{
		toMenu(0);
		// Six DOWNs from entry 0 leave the cursor at 4, so it stops at the last entry instead of
		// wrapping.
		for (int i = 0; i < 6; ++i)
		{
			press(DOWN);
		}
		assertEquals(4, get(s, "menuCursor"));
		// No game has been saved yet in this run, so loading does nothing and the menu stays in
		// state 1.
		toMenu(1);
		press(FIRE);
		frames(2);
		assertEquals(1, s.state);
		press(DOWN);
		// F1 selects the handbook, entry 2, just as FIRE does in j04.
		press(F1);
		waitState(4);
	}

	@Test
	public void j03About() throws Exception
	{
		toMenu(3);
		press(FIRE);
		waitState(3);
		// The summed lengths of the first two lines give the start of the third line. The text
		// from there up to index 18 must be the version line.
		assertEquals("版本：V1.0", canvas.helpText.substring(canvas.lineLengths[0] + canvas.lineLengths[1], 18));
		frames(2);
		press(F2);
		waitState(1);
	}

	@Test
	public void j04Handbook() throws Exception
	{
		toMenu(2);
		press(FIRE);
		waitState(4);
		assertEquals(2, canvas.pageTotal);
		assertEquals("9键  楼层选择", canvas.strings.getString(8));
		// Two RIGHTs reach only page 1, and two LEFTs only page 0, so paging stops at both ends.
		press(RIGHT);
		press(RIGHT);
		assertEquals(1, canvas.page);
		press(LEFT);
		press(LEFT);
		assertEquals(0, canvas.page);
		press(F2);
		waitState(1);
		// a string table handed over in pieces is read whole
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		// The table holds a single string, "abc". Even when fed one byte per read, getString(0)
		// returns all three characters.
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(3);
		out.writeInt(3);
		out.writeBytes("abc");
		assertEquals("abc", new StringTable(inPieces(table.toByteArray())).getString(0));
	}

	@Test
	public void j05NewGame() throws Exception
	{
		toMenu(0);
		press(FIRE);
		waitState(16);
		// Waits until the opening lines have started to scroll before F2 skips them.
		waitFor("the opening lines to scroll", () -> s.frame > 40);
		press(F2);
		waitState(15);
		assertFalse(s.scriptRunning);
		assertHeroAt(0, 6, 11);
		assertEquals(1000, s.player.hp);
		// a stopped adventure's gold does not outlast a new story
		winBattle();
		waitState(5);
		press(F2);
		waitState(15);
		assertEquals(10, s.player.gold);
		press(F1);
		// Opens the system menu and picks the entry three DOWNs below the top, which returns to
		// the main menu.
		for (int i = 0; i < 3; ++i)
		{
			press(DOWN);
		}
		press(FIRE);
		waitState(1);
		// The 10 gold won above must be gone after the new story starts.
		newGame();
		assertEquals(0, s.player.gold);
	}

	@Test
	public void j06Walking() throws Exception
	{
		newGame();
		place(0, 1, 10);
		assertEquals(0, s.mapView.originX);
		// Holding RIGHT walks the hero until the view scrolls by one column.
		hold(RIGHT, () -> s.mapView.originX == 1);
		assertEquals(3, s.player.facing);
		// Movement always stops on a whole cell. The view scrolls only once the hero has reached
		// column 5 or beyond.
		assertEquals(0, s.player.posX % 16);
		assertTrue(s.player.posX >= 5 << 4);
		// the border's bit 7 blocks
		place(0, 1, 10);
		// Holds LEFT for at least five frames against column 0. The hero must stay at 16 pixels,
		// facing 0.
		long end = s.tick + 4;
		hold(LEFT, () -> s.tick > end);
		assertEquals(0, s.player.facing);
		assertEquals(1 << 4, s.player.posX);
	}

	@Test
	public void j07PickupsAndDoors() throws Exception
	{
		newGame();
		// Walks up from 9,2 onto the potion at 9,1. HP rises from 1000 to 1050 and a message
		// opens, state 8.
		place(0, 9, 2);
		press(UP);
		waitState(8);
		assertEquals(1050, s.player.hp);
		press(FIRE);
		waitState(15);
		// An emptied cell becomes tile 32, the value these tests expect of every cleared cell.
		assertEquals(32, s.mapView.getTile(9, 1));
		place(0, 3, 2);
		press(UP);
		waitState(8);
		assertEquals(1, s.player.yellowKeys);
		press(FIRE);
		waitState(15);
		place(0, 3, 3);
		// From 3,3 the hero walks right into the yellow door at 4,3. This uses up the key and
		// opens the door without any message, so the state stays 15.
		press(RIGHT);
		assertEquals(0, s.player.yellowKeys);
		assertEquals(32, s.mapView.getTile(4, 3));
		assertEquals(15, s.state);
	}

	@Test
	public void j08Battle() throws Exception
	{
		newGame();
		int gold = s.player.gold;
		place(0, 9, 11);
		press(UP);
		waitState(8);
		// At 9,10 the monster is too strong, so only a message appears and no battle starts.
		assertEquals("敌人太强/完全不是对手", message());
		press(FIRE);
		place(0, 6, 11);
		// From the start cell, UP is held until the battle with the slime begins, state 6.
		hold(UP, () -> s.state == 6);
		assertEquals(100, s.player.monsterHp);
		waitFor("a round", () -> s.player.monsterHp < 100);
		// F2 ends the fight at once. The slime costs 20 HP (1000 to 980) and pays 10 gold.
		press(F2);
		waitState(8);
		assertEquals("获得金币10/", message());
		assertEquals(gold + 10, s.player.gold);
		assertEquals(980, s.player.hp);
		// 1000 is what findCell gives for a cell with no monster, as RulesTest shows for 5,3 on
		// floor 0.
		assertEquals(1000, s.monsters.findCell(0, 6, 8));
		press(FIRE);
		waitState(5);
		assertFalse(s.progress.isTriggerActive(0, 6, 8));
	}

	@Test
	public void j09Triggers() throws Exception
	{
		newGame();
		place(0, 1, 2);
		press(UP);
		// The monster book at 1,1 of floor 0 is collected on the step itself, setting items[0].
		assertEquals(1, s.progress.items[0]);
		place(1, 2, 8);
		press(UP);
		waitState(5);
		press(F2);
		waitState(15);
		// The sign's trigger is off after its story, so walking into it again leaves play running.
		press(UP);
		frames(2);
		assertEquals(15, s.state);
		place(0, 11, 2);
		press(UP);
		// 11,1 holds the upgrade altar, whose trade screen is state 12.
		waitState(12);
		press(F2);
		waitState(15);
		place(0, 6, 2);
		press(UP);
		waitState(15);
		// The stairs at 6,1 lead to floor 1, cell 7,1.
		assertHeroAt(1, 7, 1);
	}

	@Test
	public void j10StoryText() throws Exception
	{
		newGame();
		place(1, 6, 4);
		press(UP);
		waitState(5);
		assertTrue(s.scriptRunning);
		frames(2);
		assertEquals(1, ((byte[]) get(s, "lineData"))[1]);
		assertEquals(18, getBetweenFrames(s, "scrollStep"));
		press(FIRE);
		frames(2);
		assertEquals(0, get(s, "lineIndex"));
		assertEquals(2, getBetweenFrames(s, "scrollStep"));
		press(FIRE);
		assertEquals(1, get(s, "lineIndex"));
		press(F2);
		// F2 skips the rest of the story and goes to the old man's dialog, state 22.
		waitState(22);
	}

	@Test
	public void j11Scripts() throws Exception
	{
		newGame();
		// the sign's story turns its trigger off; the old man's script turns it on again
		place(1, 2, 8);
		press(UP);
		waitState(5);
		press(F2);
		waitState(15);
		assertFalse(s.progress.isTriggerActive(1, 2, 7));
		toOldMansDialog();
		// During the dialog the script places the hero at column 5, facing 0, with the arrow
		// marker at column 9.
		assertEquals(5 << 4, s.player.posX);
		assertEquals(0, s.player.facing);
		assertTrue(s.player.arrowVisible);
		assertEquals(9, s.player.markerCol);
		endOldMansScene();
		assertFalse(s.scriptRunning);
		assertEquals(32, s.mapView.getTile(8, 4));
		assertFalse(s.player.arrowVisible);
		// With talents[0] still 0, the script gives item 2 rather than item 1. RulesTest covers
		// the other branch.
		assertEquals(1, s.progress.items[2]);
		assertEquals(0, s.progress.items[1]);
		assertEquals(0, s.progress.talents[0]);
		assertEquals(1, s.progress.skills[0]);
		assertEquals(32, s.mapView.getTile(1, 2));
		assertFalse(s.progress.isTriggerActive(1, 6, 3));
		assertTrue(s.progress.isTriggerActive(1, 2, 7));
		assertEquals(1000, s.monsters.findCell(1, 5, 3));
		// the event's 1000 and the scripted battle's 15
		assertEquals(1015, s.player.gold);
		// opcode 3: the down stairs put the hero at 6,11 of floor 1
		place(1, 7, 1);
		press(LEFT);
		waitState(15);
		assertHeroAt(0, 6, 11);
	}

	@Test
	public void j12Merchant() throws Exception
	{
		newGame();
		place(1, 10, 8);
		press(UP);
		// The merchant at 10,7 opens dialog state 25. F1 accepts and F2 declines, and with too
		// little gold accepting fails.
		waitState(25);
		press(F1);
		waitState(8);
		assertEquals("不好意思/你的钱不够", message());
		assertFalse(s.scriptRunning);
		press(FIRE);
		waitState(15);
		press(UP);
		waitState(25);
		press(F2);
		waitState(8);
		assertEquals("噢。。。/那太遗憾了", message());
		press(FIRE);
		waitState(15);
		toOldMansDialog();
		endOldMansScene();
		place(1, 10, 8);
		press(UP);
		waitState(25);
		press(F1);
		waitState(15);
		// After the old man's 1015 gold, the 50-gold deal brings 5 yellow keys.
		assertEquals(1015 - 50, s.player.gold);
		assertEquals(5, s.player.yellowKeys);
		press(UP);
		waitState(8);
		// Once the deal is done, the merchant only repeats this line.
		assertEquals("我的话/已经说完了", message());
	}

	@Test
	public void j13UpgradeAltar() throws Exception
	{
		newGame();
		// the slime's 10 gold and its story, then the bat's 15
		winBattle();
		waitState(5);
		press(F2);
		waitState(15);
		winBattle();
		waitState(15);
		place(0, 11, 2);
		press(UP);
		waitState(12);
		press(DOWN);
		// Two wins make 25 gold. The first upgrade costs 20, which leaves 5 and raises defence
		// from 100 to 104.
		press(F1);
		waitState(8);
		assertEquals("交易完成/继续么", message());
		assertEquals(5, s.player.gold);
		assertEquals(104, s.player.def);
		press(FIRE);
		waitState(12);
		// The next upgrade costs 40, more than the 5 gold left, so it fails and attack stays at
		// 100.
		assertEquals("只需40金币！", get(s, "dialogTitle").toString());
		press(FIRE);
		waitState(8);
		assertEquals("交易失败/请仔细察看", message());
		assertEquals(100, s.player.atk);
		press(FIRE);
		waitState(12);
		press(UP);
		assertEquals(2, get(s, "tradeCursor"));
		press(F2);
		waitState(15);
	}

	@Test
	public void j14SystemMenu() throws Exception
	{
		newGame();
		// F1 opens the system menu, state 14, and F2 closes it.
		press(F1);
		waitState(14);
		press(F2);
		waitState(15);
		press(F1);
		// Entry 1 saves. Entry 2 toggles the sound volume between 0 and 64. Two UPs return to
		// entry 0, which resumes play.
		press(DOWN);
		press(FIRE);
		waitState(8);
		assertEquals("存档完成/", message());
		press(FIRE);
		press(F1);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(0, SoundPlayer.volume);
		press(FIRE);
		assertEquals(64, SoundPlayer.volume);
		press(UP);
		press(UP);
		press(FIRE);
		waitState(15);
		press(F1);
		// Four DOWNs, like j05's three, end on an entry that returns to the main menu.
		for (int i = 0; i < 4; ++i)
		{
			press(DOWN);
		}
		press(FIRE);
		waitState(1);
	}

	@Test
	public void j15SaveAndLoad() throws Exception
	{
		newGame();
		pickUp(0, 2, 9);
		place(0, 6, 11);
		winBattle();
		waitState(5);
		press(F2);
		waitState(15);
		toOldMansDialog();
		endOldMansScene();
		pickUp(1, 4, 9);
		place(1, 7, 1);
		press(F1);
		press(DOWN);
		press(FIRE);
		waitState(8);
		// The game saves into record 1 of the "tv11" store, kept in memory for the whole run.
		RecordStore store = RecordStore.openRecordStore("tv11", false);
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();
		// A new story clears the hero first, so every value checked below has to come from the
		// loaded save.
		newGame();
		toMenu(1);
		press(FIRE);
		waitState(15);
		assertHeroAt(1, 7, 1);
		// the blue potion's 200, less the slime's 20 and the bat's 30
		assertEquals(1150, s.player.hp);
		// The old man's 1015 plus the slime's 10.
		assertEquals(1025, s.player.gold);
		assertEquals(1, s.progress.items[2]);
		assertEquals(1, s.progress.items[8]);
		assertEquals(3, s.progress.talents[16]);
		assertEquals(1, s.progress.skills[0]);
		assertEquals(1, s.progress.stepDone[0]);
		assertTrue(MapData.hasFlag(0, 2, 9));
		assertTrue(MapData.hasFlag(1, 1, 2));
		assertEquals(1000, s.monsters.findCell(0, 6, 8));
		assertEquals(1000, s.monsters.findCell(1, 5, 3));
		assertFalse(s.progress.isTriggerActive(0, 6, 8));
		assertFalse(s.progress.isTriggerActive(1, 6, 3));
		assertEquals(3, s.mapView.originX);
		assertEquals(0, s.mapView.originY);
	}

	/** Opens the inventory, moves the cursor from slot 0 to the slot and uses its item. */
	static void useItem(int slot) throws Exception
	{
		// The inventory has five slots to a row. For example, slot 8 takes one DOWN and three
		// RIGHTs.
		press(F2);
		waitState(23);
		for (int i = 0; i < slot / 5; ++i)
		{
			press(DOWN);
		}
		for (int i = 0; i < slot % 5; ++i)
		{
			press(RIGHT);
		}
		assertEquals(slot, s.itemCursor);
		press(FIRE);
	}

	@Test
	public void j16Inventory() throws Exception
	{
		newGame();
		pickUp(1, 10, 9);
		pickUp(1, 8, 9);
		pickUp(1, 6, 9);
		pickUp(1, 4, 9);
		pickUp(2, 1, 1);
		pickUp(2, 11, 1);
		pickUp(2, 2, 8);
		press(F2);
		waitState(23);
		press(LEFT);
		// LEFT on slot 0 wraps to slot 14, the last of three rows. UP then moves to 9, and RIGHT
		// from 9 moves on to 10.
		assertEquals(14, s.itemCursor);
		assertEquals("战斗收入加倍", get(s, "currentText"));
		press(UP);
		press(RIGHT);
		assertEquals("大量恢复生命", get(s, "currentText"));
		press(FIRE);
		assertEquals(2500, s.player.hp);
		assertEquals(0, s.progress.items[10]);
		press(F2);
		waitState(15);
		place(0, 1, 8);
		// Items 6 and 7 move the hero one floor up and one floor down.
		useItem(6);
		waitState(15);
		assertEquals(1, s.player.floor);
		assertEquals(0, s.progress.items[6]);
		useItem(7);
		waitState(15);
		assertEquals(0, s.player.floor);
		assertEquals(0, s.progress.items[7]);
		// the mirror feather: refused on a wall, then three uses
		useItem(8);
		waitState(8);
		assertEquals("有障碍物/无法瞬移", message());
		press(FIRE);
		waitState(15);
		place(1, 1, 10);
		for (int use = 0; use < 3; ++use)
		{
			useItem(8);
			waitState(15);
		}
		// Three uses of the feather starting from 1,10 of floor 1 end at 11,2.
		assertEquals(11 << 4, s.player.posX);
		assertEquals(2 << 4, s.player.posY);
		assertEquals(0, s.progress.items[8]);
		// the hammer breaks the wall beside the hero, the super hammer every wall but the border
		place(0, 5, 2);
		useItem(3);
		assertEquals(32, s.mapView.getTile(4, 2));
		// The tile is masked to eight bits so that bit 7 compares as 0x80. The plain hammer leaves
		// the wall at 8,2 standing.
		assertEquals(31 | 0x80, s.mapView.getTile(8, 2) & 0xFF);
		assertEquals(0, s.progress.items[3]);
		// From slot 3, two DOWNs and two LEFTs reach slot 11. The inventory stays open after the
		// hammer is used.
		press(DOWN);
		press(DOWN);
		press(LEFT);
		press(LEFT);
		press(FIRE);
		assertEquals(32, s.mapView.getTile(8, 2));
		assertEquals(35 | 0x80, s.mapView.getTile(0, 4) & 0xFF);
		// the super key opens the yellow doors only
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		assertEquals(32, s.mapView.getTile(4, 3));
		assertEquals(10, s.mapView.getTile(4, 6));
		assertEquals(0, s.progress.items[13]);
	}

	@Test
	public void j17MapMode() throws Exception
	{
		newGame();
		// MIDP code 48 is key 0, which opens the map view, state 13.
		press(48);
		waitState(13);
		press(LEFT);
		press(UP);
		assertEquals(1, s.mapView.originX);
		assertEquals(4, s.mapView.originY);
		press(F2);
		waitState(15);
		// Leaving map mode puts the view back where play left it.
		assertEquals(2, s.mapView.originX);
		assertEquals(5, s.mapView.originY);
	}

	@Test
	public void j18MonsterInfo() throws Exception
	{
		newGame();
		// Key 1 does nothing until the monster book has been found.
		press(49);
		frames(2);
		assertEquals(15, s.state);
		// the monster book's trigger
		place(0, 1, 2);
		press(UP);
		press(49);
		waitState(9);
		// Each char is a monster kind found on the floor. The slime, kind 1, costs 20, just as in
		// j08, and kind 2 would win, giving -1.
		assertEquals("\3\1\2", s.monsters.nameBuffer.toString());
		assertEquals(20, s.player.estimateDamage(1));
		assertEquals(-1, s.player.estimateDamage(2));
		for (int i = 0; i < 3; ++i)
		{
			press(RIGHT);
		}
		// Three RIGHTs stop at entry 2, the last of the three kinds.
		assertEquals(2, get(s, "charCursor"));
		press(LEFT);
		assertEquals(1, get(s, "charCursor"));
		press(F2);
		waitState(15);
		// floor 4 has no monster
		place(3, 6, 6);
		press(49);
		waitState(9);
		frames(2);
		assertEquals(0, s.monsters.nameBuffer.length());
		press(F2);
		waitState(15);
	}

	@Test
	public void j19Status() throws Exception
	{
		newGame();
		// Key 3 opens the status page, state 7, and FIRE closes it.
		press(51);
		waitState(7);
		frames(2);
		press(FIRE);
		waitState(15);
	}

	@Test
	public void j20ImportantInfo() throws Exception
	{
		newGame();
		// Key 7 does nothing before the wisdom staff is held.
		press(55);
		frames(2);
		assertEquals(15, s.state);
		// the old man gives the wisdom staff and the first entry
		toOldMansDialog();
		endOldMansScene();
		press(55);
		waitState(24);
		assertEquals("四十层以上有魔法守卫", get(s, "currentText"));
		press(UP);
		// UP from entry 0 wraps to 24. Two DOWNs then go from 24 to 0 and on to 1.
		assertEquals(24, s.infoIndex);
		press(DOWN);
		press(DOWN);
		assertEquals(1, s.infoIndex);
		assertEquals("两个魔导师夹击会损失一半生命", get(s, "currentText"));
		frames(2);
		press(F2);
		waitState(15);
	}

	@Test
	public void j21FloorSelect() throws Exception
	{
		newGame();
		// the wind staff
		pickUp(1, 2, 9);
		place(44, 6, 6);
		// Key 9 opens floor selection, state 10. It starts on floor 44, and UP goes no higher.
		press(57);
		waitState(10);
		press(UP);
		assertEquals(44, get(s, "floor"));
		press(DOWN);
		assertEquals(42, get(s, "floor"));
		press(UP);
		assertEquals(44, get(s, "floor"));
		for (int i = 0; i < 3; ++i)
		{
			press(DOWN);
		}
		// F1 confirms the choice and puts the hero on floor 40 at 8,11. F2 leaves without moving
		// him.
		press(F1);
		waitState(15);
		assertHeroAt(40, 8, 11);
		press(57);
		waitState(10);
		press(DOWN);
		press(F2);
		waitState(15);
		assertEquals(40, s.player.floor);
	}

	@Test
	public void j22MagicGuardsAndGameOver() throws Exception
	{
		newGame();
		place(40, 6, 9);
		press(UP);
		waitState(8);
		// Each step between the guards costs HP. The first costs 100, the next 200, and the third
		// halves what is left: 1000, then 900, 700 and 350.
		assertEquals(900, s.player.hp);
		press(FIRE);
		assertEquals(8 << 4, s.player.posY);
		hold(UP, () -> s.state == 8);
		assertEquals(700, s.player.hp);
		press(FIRE);
		hold(UP, () -> s.state == 8);
		assertEquals(350, s.player.hp);
		press(FIRE);
		assertEquals(4 << 4, s.player.posY);
		// down the stairs and up again, until the guards take the last of the life
		place(40, 6, 9);
		press(UP);
		waitState(8);
		press(FIRE);
		hold(UP, () -> s.state == 8);
		// The same climb from 350 ends at 50.
		assertEquals(50, s.player.hp);
		press(FIRE);
		place(40, 6, 9);
		press(UP);
		// The next hit leaves no HP, so the game is over, state 18, and F2 returns to the menu.
		waitState(18);
		press(F2);
		waitState(1);
	}

	@Test
	public void j23Ending() throws Exception
	{
		newGame();
		place(40, 6, 2);
		press(UP);
		waitState(5);
		press(F2);
		// Walking up to the demon king plays his story and then reaches state 17 with the title's
		// jingle.
		waitState(17);
		assertSame(s.jingle, SoundPlayer.current);
		press(F2);
		waitState(1);
		newGame();
		// the sword of floor 3 lets the hero beat the demon king
		pickUp(2, 8, 4);
		place(40, 6, 2);
		// Holding the sword, walking left from 6,2 starts a battle, state 6, that ends in state
		// 17.
		press(LEFT);
		waitState(6);
		press(F2);
		waitState(17);
	}

	/** The system menu's sound entry, then back to play. */
	static void toggleSound() throws Exception
	{
		press(F1);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(F2);
		waitState(15);
	}

	@Test
	public void j24SoundAndLights() throws Exception
	{
		newGame();
		Sound pickup = (Sound) get(s.pickupSound, "sound");
		Sound victory = (Sound) get(s.victorySound, "sound");
		place(0, 9, 2);
		press(UP);
		waitState(8);
		assertEquals(Sound.SOUND_PLAYING, pickup.getState());
		// a pickup plays once; 0 would repeat it until stopped
		assertEquals(1, get(pickup, "loop"));
		press(FIRE);
		place(0, 6, 11);
		winBattle();
		// Starting the victory sound stops the pickup sound.
		assertEquals(Sound.SOUND_STOPPED, pickup.getState());
		assertEquals(Sound.SOUND_PLAYING, victory.getState());
		waitState(5);
		press(F2);
		waitState(15);
		// sound off in the system menu: a pickup plays nothing
		toggleSound();
		place(0, 3, 2);
		press(UP);
		waitState(8);
		assertEquals(Sound.SOUND_STOPPED, pickup.getState());
		// With the sound off, the last sound played stays current.
		assertSame(s.victorySound, SoundPlayer.current);
		press(FIRE);
		waitState(15);
		toggleSound();
		// in play the light pulses: lit for a second, then lit again
		long end = (Long) get(GameCanvas.class, "endTime");
		// Waits for the end time of the next pulse to move past the one just read.
		waitFor("the light's next pulse", () -> (Long) get(GameCanvas.class, "endTime") > end);
		assertTrue((Boolean) get(GameCanvas.class, "lightOn"));
	}

	@Test
	public void j25Lifecycle() throws Exception
	{
		Gamelet midlet = Gamelet.instance;
		GameCanvas first = midlet.canvas;
		midlet.pauseApp();
		midlet.startApp();
		assertSame(first, midlet.canvas);
		assertSame(first, Display.getDisplay(midlet).getCurrent());
		int loops = 0;
		// Counts stack frames running GameCanvas.run across all threads. Exactly one shows that
		// startApp after pauseApp reuses the running loop instead of starting another.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			for (StackTraceElement frame : thread.getStackTrace())
			{
				loops += frame.toString().contains("GameCanvas.run") ? 1 : 0;
			}
		}
		assertEquals(1, loops);
		// 结束冒险 stops the canvas, whose loop then ends the MIDlet
		toMenu(4);
		// The key is pressed directly rather than through press, which would wait for the stopped
		// loop to read it.
		serially(() -> canvas.keyPressed(FIRE));
		waitFor("the canvas to stop", () -> (Boolean) get(canvas, "stopped"));
		long tick = s.tick;
		Thread.sleep(200);
		// No frame runs during 200 ms once the canvas has stopped.
		assertEquals(tick, s.tick);
		midlet.destroyApp(true);
		assertNull(Gamelet.instance);
	}
}
