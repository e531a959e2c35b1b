/*
 * Decodes 16x16 tiles stored at 4 bits per pixel into 16-bit ARGB 4444 pixels and draws them
 * through Nokia DirectGraphics. Each page has its own 16-color palette and an index into the pixel
 * blocks, so loadPalettes and loadPixels must run before any decoding.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The pixel renderer
 */
public class TileRenderer
{
	private int loadedPage = -1;

	private byte[] pixelData;
	private short[] paletteData;
	private short[] pageIndex;

	public int pixelBlockCount;
	public int pageCount;

	public short transparentColor = -241;

	public short[] buffer = new short[16 * 16];

	public void setTransparentColor(short color)
	{
		transparentColor = color;
		// Palette entries matching the transparent color are cleared
		for (int i = paletteData.length; i-- > 0;)
		{
			if (paletteData[i] == color)
			{
				// A 0 entry has alpha 0, so these colors draw as transparent; pages already
				// decoded into buffer keep the old values.
				paletteData[i] = 0;
			}
		}
	}

	public TileRenderer()
	{
	}

	public void loadPalettes(DataInputStream inputStream)
	{
		int index = 0;
		try
		{
			pageCount = inputStream.readUnsignedShort();
			paletteData = new short[pageCount * 16];
			pageIndex = new short[pageCount];

			for (int page = 0; page < pageCount; ++page)
			{
				pageIndex[page] = inputStream.readShort();

				for (int paletteIndex = 0; paletteIndex < 16; ++paletteIndex)
				{
					short color = inputStream.readShort();
					paletteData[index] = color;
					++index;
				}
			}
		}
		catch (Exception ex)
		{
		}

	}

	public void loadPixels(DataInputStream inputStream)
	{
		try
		{
			pixelBlockCount = inputStream.readUnsignedShort();
			pixelData = new byte[pixelBlockCount * (16 * 16 / 2)];
			inputStream.readFully(pixelData);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Decode a page into the given 256 entry buffer
	 */
	public void decodePage(int page, short[] buffer)
	{
		if (loadedPage == page)
		{
			return;
		}
		// An invalid page or buffer leaves buffer unchanged, so drawTile then draws whatever was
		// decoded last.
		if (page < 0)
		{
			return;
		}
		if (page >= pageCount)
		{
			return;
		}
		if (buffer == null)
		{
			return;
		}
		if (buffer.length != 256)
		{
			return;
		}

		// Each block is 128 bytes (256 pixels at 4 bits), so block 3 starts at byte 384, and each
		// row then takes 8 bytes.
		int ppos = (pageIndex[page] << 7);
		int opos = 0;

		int paletteBase = page << 4;

		for (int y = 0; y < 16; ++y)
		{
			int rowPos = ppos + (y << 3);

			for (int x = 0; x < 16; x += 2)
			{
				int val = pixelData[rowPos + (x >> 1)];

				// The high nibble is the left pixel: byte 0x3A picks palette entries 3 and then 10
				// of the page.
				val = (val >>> 4) & 0xF;
				buffer[opos] = paletteData[paletteBase + val];
				++opos;

				val = pixelData[rowPos + (x >> 1)] & 0xF;
				buffer[opos] = paletteData[paletteBase + val];
				++opos;
			}
		}
	}

	public void selectPage(int page)
	{
		decodePage(page, buffer);
	}

	/**
	 * The draw method
	 */
	public void drawTile(
			Graphics g,
			int x, int y,
			int manipulation,
			int tile)
	{
		selectPage(tile);

		// 16-bit ARGB pixels, 16 per row; the manipulation is passed through.
		DirectUtils.getDirectGraphics(g).drawPixels(buffer, true, 0, 16, x, y, 16, 16, manipulation,
				DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
}
