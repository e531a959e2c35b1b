/*
 * Reads blocks in order from a packed resource named by one character: a count byte, that many int
 * offsets, then the block data. Block i spans offsets[i] to offsets[i+1], and current tracks which
 * block the stream stands at.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Packed resource reader
 */
public class ResourceReader
{
	private char name;
	public int frameCount = 0;
	private int index;
	private int[] offsets;
	private byte[] buffer;
	private DataInputStream stream;
	private int current;

	/**
	 * Constructor
	 */
	public ResourceReader(char name, int index, int current)
	{
		this.name = name;
		this.index = index;
		this.current = 0;
		try
		{
			stream = new DataInputStream(
					"".getClass().getResourceAsStream(
							"/" + this.name));
			frameCount = stream.readUnsignedByte();
			offsets = new int[frameCount];
			int i;
			for (i = 0; i < frameCount; ++i)
			{
				offsets[i] = stream.readInt();
			}
		}
		catch (Exception ex)
		{
		}
		// When index is above 0, loadBuffer first reads offsets[index] bytes, leaving the stream
		// after them.
		loadBuffer();
		this.current = this.index;
	}

	/**
	 * Loads a buffer to read
	 */
	private void loadBuffer()
	{
		if (index > 0)
		{
			try
			{
				buffer = new byte[offsets[index]];
				stream.readFully(buffer);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/*
	 * Closes the stream
	 */
	public void closeStream()
	{
		closeQuietly(stream);
		stream = null;
	}

	public static void closeQuietly(DataInputStream stream)
	{
		try
		{
			if (stream != null)
			{
				stream.close();
			}
		}
		catch (Exception ignore)
		{
		}
	}

	/**
	 * Returns the stream and advances to the next block
	 */
	public DataInputStream nextStream()
	{
		// Returns the stream
		++current;
		// The caller must read exactly nextLength() bytes, taken before this call, to keep the
		// stream in step.
		return stream;
	}

	/**
	 * Next image
	 */
	public Image nextImage()
	{
		Image image = null;
		try
		{
			// Offsets {0, 300, 800} give a first image of 300 bytes and a second of 500; a failed
			// read returns null but still advances current.
			byte[] data = new byte[offsets[current + 1] -
					offsets[current]];
			stream.readFully(data);

			image = Image.createImage(data, 0, data.length);
			data = null;
		}
		catch (Exception ex)
		{
		}
		++current;
		return image;
	}

	/**
	 * 当前块的长度
	 */
	public int nextLength()
	{
		return offsets[current + 1] - offsets[current];
	}
}
