/*
 * Base of the program's files. open() picks a subclass by the form of the name, and the helpers
 * build big-endian shorts, ints and booleans from readByte(). Every write goes through
 * writeByte(), which by default throws an IOException naming the file, so only subclasses that
 * override it can be written.
 */
import java.io.IOException;

public abstract class TMyFile
{
	public int size;
	public String fileName;

	public TMyFile(String name)
	{
		fileName = name;
	}

	public static TMyFile open(String name) throws Exception
	{
		if (TMyResourceFile2.isResource2Name(name))
			return new TMyResourceFile2(name);
		if (TMyResourceFile.isResourceName(name))
			return TMyResourceFile.open(name);

		throw new Exception(name);
	}

	// a record store name (at most 32 chars) for the state of one book
	public static String stateFileName(String bookPath)
	{
		// The hex hash of the full path keeps books with the same file name apart: a hash shown as
		// 1a2b and the name a.txt give 1a2ba.txt.
		String name = Integer.toHexString(bookPath.hashCode()) + bookPath.substring(bookPath.lastIndexOf('/') + 1);
		if (name.length() > 32)
			name = name.substring(0, 32);

		return name;
	}

	public abstract void close();

	public abstract void seek(int pos);

	public abstract int read(byte[] buf, int p, int l);

	public abstract byte readByte() throws IOException;

	public short readShort() throws IOException
	{
		return (short)(((readByte() & 0xff) << 8) | (readByte() & 0xff));
	}

	public int readInt() throws IOException
	{
		// The low short is masked so that its sign bits do not overwrite the high half.
		return (readShort() << 16) | (readShort() & 0xffff);
	}

	public boolean readBoolean() throws IOException
	{
		return readByte() != 0;
	}

	public void writeByte(byte b) throws IOException
	{
		throw new IOException(fileName);
	}

	public void writeInt(int v) throws IOException
	{
		writeByte((byte)(v >> 24));
		writeByte((byte)(v >> 16));
		writeByte((byte)(v >> 8));
		writeByte((byte)v);
	}

	public void writeBoolean(boolean v) throws IOException
	{
		writeByte((byte)(v ? 1 : 0));
	}

	public void write(byte[] buf, int p, int l) throws IOException
	{
		for (int i = 0; i < l; i++)
			writeByte(buf[p + i]);
	}

	// percent (0..70) of a stream read so far, or -1
	public int getProgress()
	{
		return -1;
	}
}
