/*
 * Reads a file split across numbered resources of 8192 bytes each, presenting them as one file
 * through the prebuffered window. The constructor sums the chunk sizes into size, and fillBuffer
 * maps each window position to a chunk and an offset, keeping one chunk stream open between calls.
 */
import java.io.IOException;
import java.io.InputStream;

public class TMyResourceFile2 extends TMyPrebufferedFile
{
	private InputStream f;
	/**
	 * Bytes already consumed from the open stream f of chunk index.
	 */
	private int offs;
	private int index;
	
	// the file is split into resources of 8192 bytes, named by the chunk index
	InputStream openChunk(int i) throws IOException
	{
		// substring(10) drops the resource2: prefix.
		return Common.openResource(fileName.substring(10) + i + ".txt");
	}

	public TMyResourceFile2(String fname) throws Exception
	{
		super(fname, true);
                
                Common.runGc();

		index = 0;
		size = 0;
		
		// Chunks are opened in turn until one fails; a failure on the first chunk means the file
		// cannot be read at all.
		while (true)
		{
			try
			{
				f = openChunk(index);
			}
			catch (Exception e)
			{
				if (index == 0)
					throw new Exception("");
				
				break;
			}
			
			int fsize;
			
			try
			{
				fsize = f.available();
			}
			catch (Exception e)
			{
				if (index == 0)
					throw new Exception("");
				
				break;
			}

			// available() may not report the size, so read the chunk through to count it
			if (fsize < 2) {
				try {
					fsize = 0;
					int read;
					do {
						read = f.read(buffer, 0, buffer.length);
						if (read == -1) read = 0;
						fsize += read;
					} while (read > 0);
				} catch (Exception e) {
					f.close();
					throw new Exception("");
				}
			}

			f.close();
			
			index++;
			
			size += fsize;
		}

		// Counting consumed the streams, so reading restarts at chunk 0.
		index = 0;
		f = openChunk(index);
		offs = 0;
	}

	public void close()
	{
		try
		{
			f.close();
		}
		catch (Exception e)
		{
		}

		buffer = null;
	}

	protected final boolean fillBuffer()
	{
		// The window starts half a buffer before position so reads in either direction hit it;
		// e.g. position 10000 with a 4096 byte buffer gives start 7952.
		int start = position - buffer.length / 2;
		if (start < 0)
			start = 0;

		int rsize = size - start;
		if (rsize > buffer.length)
			rsize = buffer.length;

		int noffs = 0;
		int loadsize = rsize;

		// When moving forward over an overlap, the kept tail is shifted to the front and only the
		// rest is loaded.
		if (start >= bufferStart)
		{
			int reuseoffs = start - bufferStart;
			int reusesize = bufferLength - reuseoffs;

			if (reusesize > 0)
			{
				System.arraycopy(buffer, reuseoffs, buffer, 0, reusesize);

				noffs = reusesize;
				loadsize = rsize - reusesize;
			}
		}

		bufferLength = rsize;
		bufferStart = start;

		if (loadsize > 0)
		{
			try
			{
				start = bufferStart + noffs;

				int newindex = (start / 8192);
				int newoffs = (start - (newindex * 8192));

				// Streams only go forward, so a different chunk or an earlier offset needs the
				// chunk reopened.
				if ((index != newindex) || (newoffs < offs))
				{
					f.close();

					index = newindex;
					offs = 0;

					f = openChunk(index);
				}

				if (newoffs > offs)
					f.skip(newoffs - offs);
				offs = newoffs;

				// The load runs to the chunk end and any rest comes from the next chunk; e.g.
				// start 7952 with 4096 to load takes 240 bytes from chunk 0 and 3856 from chunk 1.
				int subloadsize = 8192 - newoffs;
				if (subloadsize > loadsize)
				{
					subloadsize = loadsize;
				}
				offs += subloadsize;

				int rest = loadsize - subloadsize;

				int read;
				while (subloadsize > 0)
				{
					read = f.read(buffer, noffs, subloadsize);
					if (read < 0)
						throw new Exception("");
					noffs += read;
					subloadsize -= read;
				}

				if (rest > 0)
				{
					f.close();

					index = newindex + 1;
					offs = rest;

					f = openChunk(index);

					while (rest > 0)
					{
						read = f.read(buffer, noffs, rest);
						if (read < 0)
							throw new Exception("");
						noffs += read;
						rest -= read;
					}
				}
			}
			catch (Exception e)
			{
				// The window fields were already moved, so a failure empties the window to keep
				// unloaded bytes from being served.
				clearBuffer();

				return false;
			}
		}

		return true;
	}
	
	public static final boolean isResource2Name(String name)
	{
		return name.startsWith("resource2:");
	}
}
