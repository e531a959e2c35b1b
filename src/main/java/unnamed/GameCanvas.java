/*
 * Runs a full-screen 128x128 frame loop on its own thread: run() requests a repaint, waits for it
 * with serviceRepaints, then yields until frameDelay milliseconds have passed. paint() both
 * advances the game and draws it. Until state goes negative, paint plays a startup sequence of
 * steps 0, 10, 1, 20 and 2, showing a logo and a sliding image, and after that it hands every
 * frame to GameScene. Key callbacks only record codes, which applyInput passes to the scene once
 * per frame, and the static backlight helpers are polled at the start of each frame.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas
 */
public class GameCanvas
		extends FullCanvas
		implements Runnable
{
	// === Constants ===
	public final static Font font = Font.getFont(
			Font.FACE_SYSTEM,
			Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	/**
	 * Minimum frame length in milliseconds, counted from before the repaint, so a frame that
	 * paints slower than this gets no wait.
	 */
	public static long frameDelay = 100L;
	// === Input vars ===
	public int pressedKey;
	public int heldKey;
	public int releasedKey;
	/**
	 * Frames since the last press; keyPressed resets it and applyInput increments it before
	 * reporting a held key, so the first report gets age 1.
	 */
	public int keyAge;
	private GameScene view;
	private boolean stopped;
	/**
	 * Startup step; any negative value means the scene runs, and drawState sets -100 when the
	 * startup ends.
	 */
	private int state = 0;
	private Image image;
	// Help card
	public byte lineLengths[] =
			new byte[] { 4, 8, 7, 7, 10, 1, 13, 16 };
	/**
	 * drawHelp cuts this text into consecutive pieces of lineLengths characters, so their sum, 66,
	 * must not exceed its length.
	 */
	public String helpText =
			("版本：V1.0中国大陆地区由示例发行公司独家发行"
					+ " (C) 样例工坊 2005"
					+ "Power by EXAMPLE"
			);
	// String table
	public StringTable strings;
	// List view
	public int page;
	public int pageTotal;
	public int itemTotal;
	// Light settings
	private static long startTime, endTime;
	private static boolean lightOn;
	private static final int LIGHT_BLINK = 1;
	private static final int LIGHT_PULSE = 2;
	private static int lightMode;

	/**
	 * The constructor
	 */
	public GameCanvas()
	{
		view = new GameScene(this);
		pressedKey = 0x0FFFFFFF;
		heldKey = 0x0FFFFFFF;
		releasedKey = 0x0FFFFFFF;
		keyAge = 0;
		stopped = false;
	}

	/**
	 * Call to stop the canvas
	 */
	public void stop()
	{
		stopped = true;
	}

	public static boolean active = true;

	/**
	 * Draw loop
	 */
	public void run()
	{
		try
		{
			while (!stopped)
			{
				updateLight();

				// Set time
				long frameEnd =
						System.currentTimeMillis() + frameDelay;

				repaint();
				serviceRepaints();
				// Yields until the frame's end time, so a 100 ms delay starting at time 5000
				// returns at 5100 or later.
				while (frameEnd > System.currentTimeMillis())
					Thread.yield();
			} // end while
		}
		catch (Exception e)
		{
		}
		// Stopping or any exception ends the loop and exits the MIDlet, unless destroyApp has
		// already run.
		if (null != Gamelet.instance)
		{
			Gamelet.instance.notifyDestroyed();
		}
	} // run

	/**
	 * 更新一个状态
	 */
	private void processFrame()
	{
		// Scene logic runs only after startup; during startup drawState advances its own steps.
		if (state < 0)
		{
			view.onResume();
			applyInput();
			view.update();
		}
		System.gc();
	} // processFrame

	/**
	 * 处理输入
	 */
	private void applyInput()
	{
		// Get input
		view.handleKey(pressedKey);
		// The press is consumed once: handleKey is still called on frames without a press, with
		// the no-key code 0x0FFFFFFF.
		pressedKey = 0x0FFFFFFF;
		keyAge++;
		view.onKeyHeld(heldKey, keyAge);
		// Check key up
		if (releasedKey != 0x0FFFFFFF)
		{
			view.onKeyReleased(releasedKey);
			releasedKey = 0x0FFFFFFF;
			// A release ends the hold, so onKeyHeld stops getting the old key from the next frame
			// on.
			heldKey = 0x0FFFFFFF;
		}
	}

	/**
	 * 输出一个图像到屏幕上
	 */
	public void paint(Graphics g)
	{
		if (view == null)
		{
			return;
		}

		g.setClip(0, 0, 128, 128);
		// Logic runs before drawing, so each paint shows the state this frame produced.
		processFrame();

		if (state < 0)
		{
			view.render(g);
		}
		else
		{
			drawState(g);
		}
	}

	/**
	 * 绘制一个状态
	 */
	private void drawState(Graphics g)
	{
		switch (state)
		{
			case 0:
				ResourceReader logoReader =
						new ResourceReader('l', 0, 0);
				image = logoReader.nextImage();
				view.fillScreen(g, 0xFFFFFF);
				g.drawImage(image, 5, 5,
						Graphics.TOP | Graphics.LEFT);
				image = null;
				// The second image of the logo resource stays in image for the slide of step 1 and
				// the display of step 2.
				image = logoReader.nextImage();
				logoReader.closeStream();
				logoReader = null;
				state = 10;
				break;
			case 1:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 128 - 51, 128, 51);
				// stateTime 0 is the slide-in phase; after six frames it switches to a second
				// phase that moves the image left one pixel a frame, from 81 to 76, then goes to
				// step 20.
				if (view.stateTime == 0)
				{
					++view.frame;
					if (view.frame > 5)
					{
						view.stateTime = 1;
						view.frame = 0;
					}
					// Frames 1 to 5 move x from -22 to 82, the x where the second phase starts at
					// 82 minus frame; the sixth frame, which starts that phase, stays at 82.
					g.drawImage(image,
							view.stateTime == 0 ? view.frame * 26 - 48 : 82, 128,
							Graphics.BOTTOM | Graphics.LEFT);
				}
				else
				{
					++view.frame;
					if (view.frame > 5)
					{
						state = 20;
					}
					g.drawImage(image, 82 - view.frame,
							128, Graphics.BOTTOM | Graphics.LEFT);
				}
				break;
			case 2:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 128 - 51, 128, 51);
				g.drawImage(image, 128 - 51, 128,
						Graphics.BOTTOM | Graphics.LEFT);
				// stateTime enters at 1 from step 1, so the image is held here for nine frames.
				++view.stateTime;
				if (view.stateTime == 10)
				{
					System.gc();
					view.changeState(0);
					pressedKey = 0x0FFFFFFF;
					heldKey = 0x0FFFFFFF;
					releasedKey = 0x0FFFFFFF;
					keyAge = 0;
					state = -100;
				}
				break;
			case 10:
				view.frame = 0;
				view.stateTime = 0;
				view.initGame();
				state = 1;
				break;
			case 20:
				view.loadAssets();
				state = 2;
				break;
		} // switch
	} // drawState

	/**
	 * Draw a help page
	 */
	public void drawHelp(Graphics g)
	{
		// Field
		view.drawTileArea(g, 0, 0, 8, 8);
		// Card paper
		g.setColor(0x000000);
		// Lines
		int y = 16 - 6;
		// p is where the current line starts in helpText; lines are 13 pixels apart from y 10, so
		// the eighth sits at 101.
		int p = 0;
		for (int i = 0; i < lineLengths.length; ++i)
		{
			g.drawSubstring(helpText, p, lineLengths[i], 5, y,
					Graphics.LEFT | Graphics.TOP);
			y += 13;
			p += lineLengths[i];
		}
		// Buttons
		drawSoftKeyRight(g, "返回", 0x000000);
	}

	/**
	 * Draw the left softkey label
	 */
	public void drawSoftKeyLeft(Graphics g, String label, int color)
	{
		g.setColor(color);
		g.drawString(label, 6, 128 - 3,
				Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Draw the right softkey label
	 */
	public void drawSoftKeyRight(Graphics g, String label, int color)
	{
		g.setColor(color);
		g.drawString(label, 128 - 6, 128 - 3,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draw a map list view
	 */
	public void drawList(Graphics g)
	{
		// Background field
		view.drawTileArea(g, 0, 0, 8, 8);
		g.setColor(0x000000);
		// Exists a page before
		if (page > 0)
		{
			g.drawLine(6, 128 / 2, 6, 128 / 2 - 6);
			g.drawLine(5, 128 / 2, 2, 128 / 2 - 3);
			g.drawLine(2, 128 / 2 - 3, 5, 128 / 2 - 6);
		}// end if
		// Exists a page after
		if (page < (pageTotal - 1))
		{
			g.drawLine(128 - 7, 128 / 2, 128 - 7, 128 / 2 - 6);
			g.drawLine(128 - 6, 128 / 2, 128 - 3, 128 / 2 - 3);
			g.drawLine(128 - 3, 128 / 2 - 3, 128 - 6, 128 / 2 - 6);
		} // end if
		// List view
		int y = 7;
		// Eight items per page: page 1 lists indices 8 to 15, stopping early at itemTotal.
		int i = page * 8;
		int j = 0;
		while ((j < 8) && (i < itemTotal))
		{
			g.drawString(strings.getString(i), 10, y,
					Graphics.LEFT | Graphics.TOP);
			y += 13;
			++j;
			++i;
		} // end while
		// Range text
		g.drawString("- " + (page + 1) + "/" + pageTotal + " -", 128 / 2, 128 - 3,
				Graphics.BOTTOM | Graphics.HCENTER);
		// Buttons
		drawSoftKeyRight(g, "返回", 0x000000);
	} // drawList

	// === Buttons ===
	public void keyPressed(int keyCode)
	{
		pressedKey = keyCode;
		heldKey = keyCode;
		keyAge = 0;
	}

	public void keyReleased(int keyCode)
	{
		releasedKey = keyCode;
	}

	// === LED togglers ===
	public static void flashLight(long millis)
	{
		startTime = System.currentTimeMillis();
		endTime = startTime + millis;
		lightOn = true;

		DeviceControl.setLights(0, 100);
	}

	public static void lightOff(long millis)
	{
		startTime = System.currentTimeMillis();
		endTime = startTime + millis;
		lightOn = false;

		DeviceControl.setLights(0, 0);
	}

	private static void updateLight()
	{
		switch (lightMode)
		{
			case LIGHT_BLINK:
			{
				// Blink toggles the light each time the period ends, reusing its length, so
				// startBlink(500) gives 500 ms on and 500 ms off, checked once a frame.
				if (endTime <= System.currentTimeMillis())
				{
					if (lightOn)
					{
						lightOff(endTime - startTime);
					}
					else
					{
						flashLight(endTime - startTime);
					}
				}
			}
			break;

			case LIGHT_PULSE:
			{
				if (endTime <= System.currentTimeMillis())
				{
					flashLight(1000);
				}
			}
			break;
		} // switch lightMode
	} // updateLight

	public static void startBlink(long duration)
	{
		lightMode = LIGHT_BLINK;
		flashLight(duration);
	}

	public static void startPulse()
	{
		lightMode = LIGHT_PULSE;
		flashLight(1000);
	}
} // GameCanvas
