/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves: the one call the game makes, drawing 16-bit pixels, and the name of their format.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
	int TYPE_USHORT_4444_ARGB = 4444;

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
