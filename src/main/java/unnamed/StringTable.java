/*
 * Reads a count, count+1 short offsets, a byte length and UTF-8 text. getString returns the text
 * between neighbouring offsets, which index characters of the decoded text, and an empty string
 * for indices out of range.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * The string table
 */
public class StringTable
{
	private String text;
	private short[] offsets;
	public int count;

	public StringTable(DataInputStream ds)
	{
		try
		{
			count = ds.readUnsignedShort();
			offsets = new short[count + 1];
			for (int i = 0; i <= count; ++i)
			{
				offsets[i] = ds.readShort();
			}
			int total = ds.readInt();
			byte[] data = new byte[total];
			ds.readFully(data, 0, total);
			text = new String(data, 0, total, "UTF-8");
			data = null;
		}
		catch (Exception ex)
		{
		}
		System.gc();
	}

	/**
	 * 获取索引所处的字符串
	 */
	public String getString(int index)
	{
		if (index >= 0 && index < count)
		{
			return text.substring(offsets[index],
					offsets[index + 1]);
		}
		return "";
	}
}
