/*
 * Keeps the game's state in one 2575-byte array stored as record 1 of the record store tv11; load
 * runs in the constructor and save rewrites the whole record. Fields are addressed by packed int
 * descriptors: the low 16 bits give the base offset and bits 28 to 30 give the byte count per
 * element. readValue and writeValue move little-endian values of that size at base plus index
 * times count.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Manages the saved game data
 */
public class SaveData
{
	// === Vars ===
	private byte[] data; // Data
	private int recordId; // Saved RS id
	public boolean isNew; // New game?

	/**
	 * The constructor
	 */
	public SaveData()
	{
		data = new byte[2575];
		recordId = 1;
		isNew = false;
		// Load
		load();
	}

	// === Serialization ===

	/**
	 * Writes to RecordStore
	 */
	public void save()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(
					"tv11",
					true);
		}
		catch (RecordStoreException ex)
		{
			return;
		} // end try .. catch

		if (null == rs)
		{
			return;
		}

		try
		{
			// Failures while writing are dropped silently.
			rs.setRecord(recordId, data, 0, data.length);
		}
		catch (RecordStoreException ex)
		{
		} // end try

		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch (RecordStoreException ex)
		{
			ex.printStackTrace();
		} // end try
		rs = null;
	}

	/**
	 * Loads data from Record Store
	 */
	private void load()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(
					"tv11",
					true);
		}
		catch (RecordStoreException ex)
		{
			return;
		}

		if (null == rs)
		{
			return;
		}

		try
		{
			// An empty store gets a zeroed record; the first record added to a store gets ID 1,
			// which recordId assumes.
			if (rs.getNumRecords() == 0)
			{
				// Empty..save new
				isNew = true;
				data = null;
				data = new byte[2575];
				rs.addRecord(data, 0, 2575);
			}
			else
			{
				// Data exists
				data = null;
				data = rs.getRecord(recordId);
				isNew = false;
			} // end if
		}
		catch (RecordStoreException ex)
		{
		} // end try

		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch (RecordStoreException ex)
		{
			ex.printStackTrace();
		} // end try
		rs = null;
	} // load

	// === Data getter ===
	public int getAddress(int offset)
	{
		return (offset >> 16) & 0xFFF;
	}

	public int getByteCount(int offset)
	{
		return (offset >> 28) & 7;
	}

	public int getBaseOffset(int offset)
	{
		return offset & 0xFFFF;
	}

	public byte readByte(int offset)
	{
		offset = getBaseOffset(offset);
		if (offset < data.length)
			return data[offset];
		return 0;
	}

	public int readValue(int offset, int index)
	{
		int value = 0;
		int length = getByteCount(offset);
		// Bounding
		offset = getBaseOffset(offset) + index * length;
		if (offset >= 2575)
		{
			return 0;
		}
		// Read
		for (int i = 0; offset < 2575 && i < length; ++i)
		{
			// Adding 256 and masking makes each byte unsigned. Descriptor 0x20000010 with index 3
			// gives count 2 and offset 16 + 6 = 22, so the value is data[22] + data[23] * 256.
			value +=
					((data[offset] + 256) & 0xFF) << (i << 3);
			++offset;
		} // end for
		return value;
	}

	// === Data setter ===
	public void writeByte(byte data, int offset)
	{
		offset = getBaseOffset(offset);
		if (offset < 2575)
			this.data[offset] = data;
	}

	public void writeValue(int value, int offset, int index)
	{
		int length = getByteCount(offset);
		// Bounding
		offset = getBaseOffset(offset) + index * length;
		if (offset >= 2575)
		{
			return;
		}
		// Write
		for (int i = 0; offset < 2575 && i < length; ++i)
		{
			// Low byte first: 0x1234 written with count 2 stores 0x34 and then 0x12.
			data[offset] = (byte) (value & 0xFF);
			value >>= 8;
			++offset;
		} // end for
	} // writeValue
}
