package unnamed;

import static org.junit.Assert.*;
import static unnamed.RunningGame.*;

import com.nokia.mid.sound.Sound;

import game.Gamelet;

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
	static GameScene s;

	@BeforeClass
	public static void startGame() throws Exception
	{
		s = start();
	}

	static void toMenu(int cursor) throws Exception
	{
		s.changeState(1);
		waitFor("the menu's keys", () -> s.state == 1 && s.frame >= 8);
		for (int i = 0; i < 4; ++i)
		{
			press(UP);
		}
		for (int i = 0; i < cursor; ++i)
		{
			press(DOWN);
		}
	}

	static String message() throws Exception
	{
		return get(s, "topMessage") + "/" + get(s, "bottomMessage");
	}

	@Test
	public void j01Start() throws Exception
	{
		assertNotNull(s.titleImage);
		assertEquals(11, canvas.itemTotal);
		waitFor("the title's jingle", () -> s.frame >= 8);
		assertSame(s.fader, SoundPlayer.current);
		assertEquals(1, get(GameCanvas.class, "lightMode"));
		press(55);
		waitState(1);
		assertNull(s.titleImage);
	}

	@Test
	public void j02MainMenu() throws Exception
	{
		toMenu(0);
		for (int i = 0; i < 6; ++i)
		{
			press(DOWN);
		}
		assertEquals(4, get(s, "menuCursor"));
		toMenu(1);
		s.saveStore.writeByte((byte) 0, 268500992);
		press(FIRE);
		frames(2);
		assertEquals(1, s.state);
		press(DOWN);
		press(F1);
		waitState(4);
	}

	@Test
	public void j03About() throws Exception
	{
		toMenu(3);
		press(FIRE);
		waitState(3);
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
		press(RIGHT);
		press(RIGHT);
		assertEquals(1, canvas.page);
		press(LEFT);
		press(LEFT);
		assertEquals(0, canvas.page);
		press(F2);
		waitState(1);
	}

	@Test
	public void j05NewGame() throws Exception
	{
		toMenu(0);
		press(FIRE);
		waitState(16);
		waitFor("the opening lines to scroll", () -> s.frame > 40);
		press(F2);
		waitState(11);
		waitState(15);
		assertFalse(s.scriptRunning);
		assertEquals(0, s.world.floor);
		assertEquals(6 << 4, s.world.posX);
		assertEquals(11 << 4, s.world.posY);
		assertEquals(1000, s.world.hp);
		// a stopped adventure's gold does not outlast a new story
		winBattle();
		waitState(5);
		press(F2);
		waitState(15);
		assertEquals(10, s.world.gold);
		press(F1);
		for (int i = 0; i < 3; ++i)
		{
			press(DOWN);
		}
		press(FIRE);
		waitState(1);
		newGame();
		assertEquals(0, s.world.gold);
	}

	@Test
	public void j06Walking() throws Exception
	{
		newGame();
		place(0, 1, 10);
		assertEquals(0, s.hero.originX);
		hold(RIGHT, () -> s.hero.originX == 1);
		assertEquals(3, s.world.facing);
		assertEquals(0, s.world.posX % 16);
		assertTrue(s.world.posX >= 5 << 4);
		// the border's bit 7 blocks
		place(0, 1, 10);
		long end = s.tick + 4;
		hold(LEFT, () -> s.tick > end);
		assertEquals(0, s.world.facing);
		assertEquals(1 << 4, s.world.posX);
	}

	@Test
	public void j07PickupsAndDoors() throws Exception
	{
		newGame();
		place(0, 9, 2);
		press(UP);
		waitState(8);
		assertEquals(1050, s.world.hp);
		press(FIRE);
		waitState(15);
		assertEquals(32, s.hero.getTile(9, 1));
		place(0, 3, 2);
		press(UP);
		waitState(8);
		assertEquals(1, s.world.yellowKeys);
		press(FIRE);
		waitState(15);
		place(0, 3, 3);
		press(RIGHT);
		assertEquals(0, s.world.yellowKeys);
		assertEquals(32, s.hero.getTile(4, 3));
		assertEquals(15, s.state);
	}

	@Test
	public void j08Battle() throws Exception
	{
		newGame();
		int gold = s.world.gold;
		place(0, 9, 11);
		press(UP);
		waitState(8);
		assertEquals("敌人太强/完全不是对手", message());
		press(FIRE);
		place(0, 6, 11);
		hold(UP, () -> s.state == 6);
		assertEquals(100, s.world.monsterHp);
		press(F2);
		waitState(8);
		assertEquals("获得金币10/", message());
		assertEquals(gold + 10, s.world.gold);
		assertEquals(980, s.world.hp);
		assertEquals(1000, s.floorGlyphs.findCell(0, 6, 8));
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
		assertEquals(1, s.progress.items[0]);
		place(1, 2, 8);
		press(UP);
		waitState(5);
		press(F2);
		waitState(15);
		press(UP);
		frames(2);
		assertEquals(15, s.state);
		place(0, 11, 2);
		press(UP);
		waitState(12);
		press(F2);
		waitState(15);
		place(0, 6, 2);
		press(UP);
		waitState(11);
		waitState(15);
		assertEquals(1, s.world.floor);
		assertEquals(7 << 4, s.world.posX);
		assertEquals(1 << 4, s.world.posY);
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
		assertEquals(18, get(s, "scrollStep"));
		press(FIRE);
		frames(2);
		assertEquals(0, get(s, "lineIndex"));
		assertEquals(2, get(s, "scrollStep"));
		press(FIRE);
		assertEquals(1, get(s, "lineIndex"));
		press(F2);
		waitState(19);
	}

	@Test
	public void j11Scripts() throws Exception
	{
		newGame();
		int gold = s.world.gold;
		s.progress.disableTrigger(1, 2, 7);
		place(1, 6, 4);
		press(UP);
		waitState(5);
		press(F2);
		waitState(22);
		assertEquals(5 << 4, s.world.posX);
		assertEquals(0, s.world.facing);
		assertTrue(s.world.arrowVisible);
		assertEquals(9, s.world.markerCol);
		press(FIRE);
		waitState(6);
		assertEquals(32, s.hero.getTile(8, 4));
		assertFalse(s.world.arrowVisible);
		assertEquals(1, s.progress.items[2]);
		assertEquals(0, s.progress.items[1]);
		assertEquals(0, s.progress.talents[0]);
		assertEquals(1, s.progress.skills[0]);
		assertEquals(32, s.hero.getTile(1, 2));
		assertFalse(s.progress.isTriggerActive(1, 6, 3));
		assertTrue(s.progress.isTriggerActive(1, 2, 7));
		assertEquals(gold + 1000, s.world.gold);
		press(F2);
		waitState(8);
		press(FIRE);
		waitState(21);
		waitState(5);
		press(F2);
		waitState(15);
		assertFalse(s.scriptRunning);
		// opcode 3: the down stairs put the hero at 6,11 of floor 1
		place(1, 7, 1);
		press(LEFT);
		waitState(21);
		waitState(15);
		assertEquals(0, s.world.floor);
		assertEquals(6 << 4, s.world.posX);
		assertEquals(11 << 4, s.world.posY);
	}

	@Test
	public void j12Merchant() throws Exception
	{
		newGame();
		s.world.gold = 0;
		place(1, 10, 8);
		press(UP);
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
		s.world.gold = 100;
		press(UP);
		waitState(25);
		press(F1);
		waitState(15);
		assertEquals(50, s.world.gold);
		assertEquals(5, s.world.yellowKeys);
		press(UP);
		waitState(8);
		assertEquals("我的话/已经说完了", message());
	}

	@Test
	public void j13UpgradeAltar() throws Exception
	{
		newGame();
		s.world.gold = 0;
		place(0, 11, 2);
		press(UP);
		waitState(12);
		press(FIRE);
		waitState(8);
		assertEquals("交易失败/请仔细察看", message());
		press(FIRE);
		waitState(12);
		s.world.gold = 100;
		press(DOWN);
		press(F1);
		waitState(8);
		assertEquals(80, s.world.gold);
		assertEquals(104, s.world.def);
		press(FIRE);
		waitState(12);
		assertEquals("只需40金币！", get(s, "dialogTitle").toString());
		press(UP);
		assertEquals(2, get(s, "tradeCursor"));
		press(F2);
		waitState(15);
	}

	@Test
	public void j14SystemMenu() throws Exception
	{
		newGame();
		press(F1);
		waitState(14);
		press(F2);
		waitState(15);
		press(F1);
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
		place(0, 9, 2);
		press(UP);
		press(FIRE);
		place(0, 6, 11);
		hold(UP, () -> s.state == 6);
		press(F2);
		waitState(8);
		press(FIRE);
		waitState(5);
		press(F2);
		place(1, 7, 1);
		s.progress.fireStep(0);
		s.world.gold = 1234;
		s.progress.items[3] = 1;
		s.progress.talents[5] = 7;
		press(F1);
		press(DOWN);
		press(FIRE);
		waitState(8);
		RecordStore store = RecordStore.openRecordStore("tv11", false);
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();
		newGame();
		toMenu(1);
		press(FIRE);
		waitState(15);
		assertEquals(1, s.world.floor);
		assertEquals(7 << 4, s.world.posX);
		assertEquals(1 << 4, s.world.posY);
		assertEquals(1030, s.world.hp);
		assertEquals(1234, s.world.gold);
		assertEquals(1, s.progress.items[3]);
		assertEquals(7, s.progress.talents[5]);
		assertEquals(1, s.progress.stepDone[0]);
		assertEquals(32, s.hero.getTile(8, 4));
		assertTrue(MapData.hasFlag(0, 9, 1));
		assertEquals(1000, s.floorGlyphs.findCell(0, 6, 8));
		assertFalse(s.progress.isTriggerActive(0, 6, 8));
		assertEquals(3, s.hero.originX);
		assertEquals(0, s.hero.originY);
	}

	@Test
	public void j16Inventory() throws Exception
	{
		newGame();
		place(0, 5, 2);
		s.progress.items[3] = 1;
		s.progress.items[8] = 1;
		s.progress.talents[16] = 3;
		s.progress.items[10] = 1;
		press(F2);
		waitState(23);
		press(RIGHT);
		press(DOWN);
		assertEquals(6, s.itemCursor);
		press(UP);
		press(LEFT);
		press(LEFT);
		assertEquals(14, s.itemCursor);
		assertEquals("战斗收入加倍", get(s, "currentText"));
		for (int i = 0; i < 4; ++i)
		{
			press(LEFT);
		}
		press(FIRE);
		assertEquals(2500, s.world.hp);
		assertEquals(0, s.progress.items[10]);
		press(UP);
		press(LEFT);
		press(LEFT);
		press(F1);
		assertEquals(32, s.hero.getTile(4, 2));
		assertEquals(0, s.progress.items[3]);
		for (int i = 0; i < 5; ++i)
		{
			press(RIGHT);
		}
		press(FIRE);
		waitState(15);
		assertEquals(7 << 4, s.world.posX);
		assertEquals(10 << 4, s.world.posY);
		assertEquals(2, s.progress.talents[16]);
	}

	@Test
	public void j17MapMode() throws Exception
	{
		newGame();
		press(48);
		waitState(13);
		press(LEFT);
		press(UP);
		assertEquals(1, s.hero.originX);
		assertEquals(4, s.hero.originY);
		press(F2);
		waitState(15);
		assertEquals(2, s.hero.originX);
		assertEquals(5, s.hero.originY);
	}

	@Test
	public void j18MonsterInfo() throws Exception
	{
		newGame();
		press(49);
		frames(2);
		assertEquals(15, s.state);
		s.progress.items[0] = 1;
		press(49);
		waitState(9);
		assertEquals("\3\1\2", s.floorGlyphs.nameBuffer.toString());
		assertEquals(20, s.world.estimateDamage(1));
		assertEquals(-1, s.world.estimateDamage(2));
		for (int i = 0; i < 3; ++i)
		{
			press(RIGHT);
		}
		assertEquals(2, get(s, "charCursor"));
		press(LEFT);
		assertEquals(1, get(s, "charCursor"));
		press(F2);
		waitState(15);
		for (int i = 0; i < 3; ++i)
		{
			MonsterTable.cellEnabled[i] = 0;
		}
		press(49);
		waitState(9);
		frames(2);
		assertEquals(0, s.floorGlyphs.nameBuffer.length());
		press(F2);
		waitState(15);
	}

	@Test
	public void j19Status() throws Exception
	{
		newGame();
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
		s.progress.items[2] = 1;
		s.progress.skills[0] = 1;
		press(55);
		waitState(24);
		assertEquals("四十层以上有魔法守卫", get(s, "currentText"));
		press(UP);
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
		s.progress.items[1] = 1;
		place(2, 10, 11);
		press(57);
		waitState(10);
		press(DOWN);
		press(F1);
		waitState(11);
		waitState(15);
		assertEquals(1, s.world.floor);
		assertEquals(7 << 4, s.world.posX);
		place(40, 8, 11);
		s.world.maxFloor = 48;
		press(57);
		waitState(10);
		press(UP);
		press(UP);
		press(UP);
		assertEquals(44, get(s, "floor"));
		press(DOWN);
		assertEquals(42, get(s, "floor"));
		press(F2);
		waitState(15);
		assertEquals(40, s.world.floor);
	}

	@Test
	public void j22MagicGuardsAndGameOver() throws Exception
	{
		newGame();
		place(40, 6, 9);
		press(UP);
		waitState(8);
		assertEquals(900, s.world.hp);
		press(FIRE);
		assertEquals(8 << 4, s.world.posY);
		hold(UP, () -> s.state == 8);
		assertEquals(700, s.world.hp);
		press(FIRE);
		hold(UP, () -> s.state == 8);
		assertEquals(350, s.world.hp);
		press(FIRE);
		assertEquals(4 << 4, s.world.posY);
		s.world.hp = 100;
		place(40, 6, 9);
		press(UP);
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
		waitState(17);
		assertSame(s.fader, SoundPlayer.current);
		press(F2);
		waitState(1);
		newGame();
		s.world.atk = 500;
		place(40, 6, 2);
		press(LEFT);
		waitState(6);
		press(F2);
		waitState(17);
	}

	@Test
	public void j24SoundAndLights() throws Exception
	{
		newGame();
		place(0, 9, 2);
		press(UP);
		waitState(8);
		Sound pickup = (Sound) get(s.pickupSound, "sound");
		Sound victory = (Sound) get(s.victorySound, "sound");
		assertEquals(Sound.SOUND_PLAYING, pickup.getState());
		s.victorySound.play();
		assertEquals(Sound.SOUND_STOPPED, pickup.getState());
		assertEquals(Sound.SOUND_PLAYING, victory.getState());
		SoundPlayer.volume = 0;
		s.pickupSound.play();
		SoundPlayer.volume = 64;
		assertEquals(Sound.SOUND_STOPPED, pickup.getState());
		GameCanvas.startBlink(30);
		waitFor("the light to go off", () -> !(Boolean) get(GameCanvas.class, "lightOn"));
		waitFor("the light to come on", () -> (Boolean) get(GameCanvas.class, "lightOn"));
		GameCanvas.startPulse();
		assertEquals(2, get(GameCanvas.class, "lightMode"));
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
		canvas.keyPressed(FIRE);
		waitFor("the canvas to stop", () -> (Boolean) get(canvas, "stopped"));
		long tick = s.tick;
		Thread.sleep(200);
		assertEquals(tick, s.tick);
		midlet.destroyApp(true);
		assertNull(Gamelet.instance);
	}
}
