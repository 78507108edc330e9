/*
 * Keeps a named file as the first record of a record store of the same name. The constructor loads
 * that record whole into a byte array. Reads and writes then work on the array at one position,
 * and flush writes the array's first size bytes back as record 1 if anything changed. open puts
 * each file in a static list, so flushAll can save every file still in it, and close saves a file
 * and takes it out of the list.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// a file kept in a record store named by the file, read and written in memory
public class TMyMMCFile extends TMyFile
{
	private static Vector openFiles = new Vector();

	private byte[] data;
	private int position;
	private boolean modified;

	private TMyMMCFile(String name) throws Exception
	{
		super(name);

		RecordStore store = RecordStore.openRecordStore(name, true);
		if (store.getNumRecords() > 0)
			data = store.getRecord(1);
		store.closeRecordStore();

		// A new or empty store has no record, so the file starts with zero bytes.
		if (data == null)
			data = new byte[0];
		size = data.length;
		position = 0;
	}

	public static TMyFile open(String name) throws Exception
	{
		TMyMMCFile file = new TMyMMCFile(name);
		openFiles.addElement(file);

		return file;
	}

	// a memory card file system is there (JSR-75)
	public static boolean isAvailable()
	{
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	public static void flushAll()
	{
		for (int i = 0; i < openFiles.size(); i++)
			((TMyMMCFile)openFiles.elementAt(i)).flush();
	}

	private synchronized void flush()
	{
		if (!modified)
			return;

		try
		{
			RecordStore store = RecordStore.openRecordStore(fileName, true);
			try
			{
				// Record ids in a MIDP record store start at 1, so the store's first record is the
				// one replaced here.
				if (store.getNumRecords() > 0)
					store.setRecord(1, data, 0, size);
				else
					store.addRecord(data, 0, size);
			}
			finally
			{
				store.closeRecordStore();
			}

			modified = false;
		}
		catch (Exception e)
		{
		}
	}

	public void close()
	{
		flush();
		openFiles.removeElement(this);
	}

	public void seek(int pos)
	{
		position = pos;
	}

	public synchronized int read(byte[] buf, int p, int l)
	{
		// Clamps the count to the bytes left, so a position at or past the end returns 0 rather
		// than failing.
		if (position + l > size)
			l = size - position;
		if (l <= 0)
			return 0;

		System.arraycopy(data, position, buf, p, l);
		position += l;

		return l;
	}

	public synchronized byte readByte() throws IOException
	{
		if (position >= size)
			throw new IOException(fileName);

		return data[position++];
	}

	public synchronized void writeByte(byte b)
	{
		if (position >= data.length)
		{
			// Grows to 64 bytes past the write position, so a run of writes reallocates once every
			// 64 bytes. Only the first size bytes are copied, because nothing after them is in
			// use.
			byte[] grown = new byte[position + 64];
			System.arraycopy(data, 0, grown, 0, size);
			data = grown;
		}

		data[position++] = b;
		if (position > size)
			size = position;
		modified = true;
	}
}
