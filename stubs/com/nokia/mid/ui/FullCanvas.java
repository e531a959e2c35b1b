/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry
 * serves: a Canvas in full-screen mode, so every key, the soft keys included, reaches keyPressed
 * and keyReleased as a key code.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
