/*
 * Base for read-only files that serve reads from a window of the file kept in memory, which
 * subclasses refill through fillBuffer. The window covers bytes bufferStart up to bufferStart +
 * bufferLength, and each read first checks whether position falls inside it and calls fillBuffer
 * when it does not.
 */
import java.io.IOException;

public abstract class TMyPrebufferedFile extends TMyFile
{
	protected int bufferStart, bufferLength;
	protected byte[] buffer;
	protected int position;

	/**
	 * A zero length leaves the window empty, so the next read refills it.
	 */
	protected void clearBuffer()
	{
		bufferLength = 0;
	}

	protected TMyPrebufferedFile(String name, boolean allocateBuffer) throws Exception
	{
		super(name);

		if (allocateBuffer)
		{
			Common.runGc();
			// Devices reporting more than 300000 bytes of total heap get a 4096 byte buffer,
			// others 1024.
			buffer = new byte[Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 1024];
		}

		clearBuffer();
		position = 0;
	}

	public int getPosition()
	{
		return position;
	}

	public void seek(int pos)
	{
		// Positions are clamped to the range 0 through size.
		if (pos > size)
			pos = size;
		if (pos < 0)
			position = 0;
		else
			position = pos;
	}

	protected abstract boolean fillBuffer();

	public int read(byte[] buf, int p, int l)
	{
		if (position + l > size)
			l = size - position;
		// Reads are cut at end of file, so a read at the end returns 0.
		if (l == 0)
			return 0;

		if ((position >= bufferStart) && (position < (bufferStart + bufferLength)))
		{
			int rsize = (bufferStart + bufferLength) - position;

			if (rsize >= l)
			{
				System.arraycopy(buffer, position - bufferStart, buf, p, l);
				position += l;

				return l;
			}
			else
			{
				System.arraycopy(buffer, position - bufferStart, buf, p, rsize);
				position += rsize;

				fillBuffer();
				// A read spanning the window end copies what it has, refills, and recurses for the
				// rest; e.g. 10 bytes with 4 left in the window returns 4 plus the recursive read
				// of 6.
				return rsize + read(buf, p + rsize, l - rsize);
			}
		}
		else
		{
			if (!fillBuffer())
				return 0;
			return read(buf, p, l);
		}
	}

	public boolean readInto(byte[] buf, int p)
	{
		if (position >= size)
			return false;

		boolean ret = true;
		if ((position < bufferStart) || (position >= (bufferStart + bufferLength)))
			ret = fillBuffer();

		buf[p] = buffer[position - bufferStart];
		position++;

		return ret;
	}

	/**
	 * Steps back one byte before reading it, so repeated calls read the file backwards; returns
	 * false at position 0.
	 */
	public boolean readPrevious(byte[] buf, int p)
	{
		if (position == 0)
			return false;

		position--;

		boolean ret = true;
		if ((position < bufferStart) || (position >= (bufferStart + bufferLength)))
			ret = fillBuffer();

		buf[p] = buffer[position - bufferStart];

		return ret;
	}

	public byte readByte() throws IOException
	{
		// At end of file this returns 0 rather than failing; only a failed refill throws.
		if (position >= size)
			return 0;

		if ((position < bufferStart) || (position >= (bufferStart + bufferLength)))
			if (!fillBuffer())
				throw new IOException(fileName);

		byte ret = buffer[position - bufferStart];
		position++;

		return ret;
	}
}
