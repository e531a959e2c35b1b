/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry
 * serves: hands out a DirectGraphics that draws through the given MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format)
			{
				// Pixels are 16-bit ARGB 4444; each nibble is widened to 8 bits. The manipulation
				// turns the picture counter-clockwise by 0, 90, 180 or 270 degrees.
				boolean turned = manipulation == 90 || manipulation == 270;
				int outWidth = turned ? height : width;
				int[] argb = new int[width * height];
				for (int sy = 0; sy < height; ++sy)
				{
					for (int sx = 0; sx < width; ++sx)
					{
						int p = pixels[offset + sy * scanlength + sx];
						int a = transparency ? (p >> 12) & 0xF : 0xF;
						int c = (a << 24) | ((p >> 8) & 0xF) << 16 | ((p >> 4) & 0xF) << 8 | (p & 0xF);
						int dx = sx;
						int dy = sy;
						if (manipulation == 90)
						{
							dx = sy;
							dy = width - 1 - sx;
						}
						else if (manipulation == 180)
						{
							dx = width - 1 - sx;
							dy = height - 1 - sy;
						}
						else if (manipulation == 270)
						{
							dx = height - 1 - sy;
							dy = sx;
						}
						argb[dy * outWidth + dx] = c * 17;
					}
				}
				// An image, unlike drawRGB, is clipped at the edge of the screen.
				g.drawImage(Image.createRGBImage(argb, outWidth, turned ? width : height, true), x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
