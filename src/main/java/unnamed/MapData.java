package unnamed;

import java.io.DataInputStream;

/**
 * Holds map data
 */
public class MapData
{
	private final static int FLAG_LENGTH = 32;

	public static byte[] tiles;
	public static byte[] flags;

	private GameScene view;

	public MapData(GameScene view)
	{
		// 51 layers of 13x13 tiles. Each layer has 32 flag bytes, 256 bits, enough for its 169
		// cells.
		tiles = new byte[(13 * 13) * 51];
		flags = new byte[51 * FLAG_LENGTH];
		this.view = view;
	}

	public static void loadTiles(DataInputStream inputStream)
	{
		try
		{
			// Four header bytes are skipped
			inputStream.readByte();
			inputStream.readByte();
			inputStream.readByte();
			inputStream.readByte();

			// The file stores each layer column by column, while the array is row-major at y * 13
			// + x.
			for (int page = 0; page < 51; ++page)
			{
				for (int x = 0; x < 13; ++x)
				{
					for (int y = 0; y < 13; ++y)
					{
						// Read tiles
						byte val =
								inputStream.readByte();
						tiles[page * 13 * 13
								+ y * 13 + x] = val;
					} // end for
				} // end for
			} // end for
		}
		catch (Exception ex)
		{
		}
	}

	public void loadLayer(int layer)
	{
		int x;
		int y;
		int n;
		int m;
		// The finished steps are written into the map before the hero's tiles are replaced.
		view.progress.applyStepsToMap();
		for (x = 0; x < 13; ++x)
		{
			for (y = 0; y < 13; ++y)
			{
				// Get flags
				n = (y * 13 + x) & 7;
				m = ((y * 13 + x) - n) / 8;
				if ((flags[(layer << 5) + m] & (1 << n)) == 0)
				{
					// No flag
					view.mapView.tiles[y * 13 + x] =
							tiles[layer * 13 * 13 + y * 13 + x];
				}// end if
				else
				{
					// Flagged cells load as tile 32 in place of the map tile.
					view.mapView.tiles[y * 13 + x] = 32;
				}
			} // end for
			view.mapView.activeLayer = layer;
		} // end for
	}

	/**
	 * Returns true if the map block has flag
	 */
	public static boolean hasFlag(int layer, int x, int y)
	{
		// Get flags
		int n = (y * 13 + x) & 7;
		int m = ((y * 13 + x) - n) / 8;
		if ((flags[(layer << 5) + m] & (1 << n)) == 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns true for an unflagged tile 31 or 35
	 * that is not on the map border
	 */
	public boolean isBreakable(int layer, int x, int y)
	{
		// Masking with 127 lets a tile with its top bit set match as 31 or 35.
		int tile = rawTile(layer, x, y) & 127;
		switch (tile)
		{
			case 31:
			case 35:
			{
				// Border cells never block; this case falls through to default and returns false.
				if (x != 0 && y != 0
						&& x != 12 && y != 12)
				{
					// It was flaged
					if (hasFlag(layer, x, y))
					{
						return false;
					}
					return true;
				}
			}
			default:
				return false;
		} // switch
	}

	public int rawTile(int layer, int x, int y)
	{
		return tiles[layer * 13 * 13 + y * 13 + x];
	}

	/**
	 * 清除地图标志
	 */
	public void clearFlags()
	{
		flags = null;
		flags = new byte[FLAG_LENGTH * 51];
	}

	/**
	 * 置位一个标志
	 */
	public static void setFlag(int layer, int x, int y)
	{
		int n = (y * 13 + x) & 7;
		int m = ((y * 13 + x) - n) / 8;
		flags[(layer << 5) + m] |= (1 << n);
	}

}
