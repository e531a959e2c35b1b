package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import game.Gamelet;

import javax.microedition.lcdui.Display;

/**
 * The running MIDlet for the tests: game.Gamelet started once in MicroEmulator's Headless mode,
 * keys pressed through GameCanvas on the host's event thread, and bounded waits on the scene's
 * state.
 */
public class RunningGame
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, F1 = -6, F2 = -7, FIRE = 53;
	public static GameCanvas canvas;
	public static GameScene scene;
	static Display display;

	public static synchronized GameScene start() throws Exception
	{
		if (scene == null)
		{
			GameCanvas.frameDelay = 15L;
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"game.Gamelet" });
			waitFor("the MIDlet's canvas", () -> Gamelet.instance != null && Gamelet.instance.canvas != null);
			canvas = Gamelet.instance.canvas;
			display = Display.getDisplay(Gamelet.instance);
			Field view = GameCanvas.class.getDeclaredField("view");
			view.setAccessible(true);
			scene = (GameScene) view.get(canvas);
			waitFor("the title", () -> scene.state == 0 && scene.titleImage != null);
		}
		return scene;
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (state " + (scene == null ? "-" : "" + scene.state) + ")");
			}
			Thread.sleep(5);
		}
	}

	public static void waitState(int state) throws Exception
	{
		waitFor("state " + state, () -> scene.state == state);
	}

	/** Waits until the game has run a few frames. */
	public static void frames(int count) throws Exception
	{
		long target = scene.tick + count;
		waitFor(count + " frames", () -> scene.tick >= target);
	}

	/**
	 * Runs an action on the host's event thread, between two frames, where the host delivers the
	 * keys and the game runs its frames, and waits until it has run.
	 */
	public static void serially(Runnable action) throws Exception
	{
		AtomicBoolean done = new AtomicBoolean();
		display.callSerially(() -> {
			action.run();
			done.set(true);
		});
		waitFor("the event thread", done::get);
	}

	/** Presses and releases a key, one frame apart, as a player does. */
	public static void press(int key) throws Exception
	{
		serially(() -> canvas.keyPressed(key));
		waitFor("the press to be read", () -> canvas.pressedKey == 0x0FFFFFFF);
		serially(() -> canvas.keyReleased(key));
		waitFor("the release to be read", () -> canvas.releasedKey == 0x0FFFFFFF);
	}

	/** Holds a key until the condition holds, then releases it. */
	public static void hold(int key, Condition until) throws Exception
	{
		serially(() -> canvas.keyPressed(key));
		try
		{
			waitFor("the held key's effect", until);
		}
		finally
		{
			serially(() -> canvas.keyReleased(key));
			waitFor("the release to be read", () -> canvas.releasedKey == 0x0FFFFFFF);
		}
	}

	/** A private field of the game's own classes, read as the tests need it. */
	public static Object get(Object owner, String name) throws Exception
	{
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	/** A private field that each frame builds anew, read between two frames. */
	public static Object getBetweenFrames(Object owner, String name) throws Exception
	{
		Object[] value = new Object[1];
		serially(() -> {
			try
			{
				value[0] = get(owner, name);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		return value[0];
	}

	/** From anywhere: the main menu, then a new game as a player starts it, on the main screen. */
	public static void newGame() throws Exception
	{
		start();
		if (scene.state == 0)
		{
			waitFor("the title's keys", () -> scene.frame >= 8);
			press(FIRE);
		}
		serially(() -> scene.changeState(1));
		waitFor("the menu's keys", () -> scene.state == 1 && scene.frame >= 8);
		press(FIRE);
		waitState(16);
		press(F2);
		waitState(15);
		frames(2);
	}

	/** Puts the hero on a cell, as a floor change does, and waits for the main screen. */
	public static void place(int floor, int col, int row) throws Exception
	{
		serially(() -> scene.player.moveTo(floor, col, row));
		waitState(15);
	}

	/** Walks up onto the item at a cell from the cell below it, and confirms its message. */
	public static void pickUp(int floor, int col, int row) throws Exception
	{
		place(floor, col, row + 1);
		press(UP);
		waitState(8);
		press(FIRE);
		waitState(15);
	}

	/** Walks up into the next monster, fights it to the end with F2 and confirms the gold. */
	public static void winBattle() throws Exception
	{
		hold(UP, () -> scene.state == 6);
		press(F2);
		waitState(8);
		press(FIRE);
	}

	/** The old man's scene on floor 2, up to his dialog. */
	public static void toOldMansDialog() throws Exception
	{
		place(1, 6, 4);
		press(UP);
		waitState(5);
		press(F2);
		waitState(22);
	}

	/** The rest of the old man's scene: the dialog, his gifts, the scripted battle and his farewell. */
	public static void endOldMansScene() throws Exception
	{
		press(FIRE);
		waitState(6);
		press(F2);
		waitState(8);
		press(FIRE);
		waitState(5);
		press(F2);
		waitState(15);
	}
}
