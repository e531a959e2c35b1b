package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.SoundPlayer;

public class Gamelet extends MIDlet
{
	public static Gamelet instance;
	public GameCanvas canvas;

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp()
	{
		// startApp runs again after a pause; returning once the canvas exists keeps a second
		// canvas and draw thread from being started.
		if (null != canvas)
		{
			return;
		}
		// Set before the thread starts, because the canvas loop calls notifyDestroyed through this
		// static when it ends.
		instance = this;
		// Sound init
		SoundPlayer.volume = 64;
		// init canvas
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		// draw loop
		Thread mainThread = new Thread(canvas);
		mainThread.start();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp()
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean arg0)
	{
		// The draw loop ends after its current frame, and with instance cleared it leaves the
		// MIDlet to the platform that destroyed it.
		if (null != canvas)
		{
			canvas.stop();
		}
		instance = null;
	}
}
