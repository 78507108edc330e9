/*
 * Gives random access over a forward-only input stream from a provider that can reopen it from the
 * start. Bytes are skipped to reach a requested position and going backwards reopens the stream;
 * the prebuffered window limits how often that happens. With progress reporting on, skipping
 * updates a percentage another thread can poll and can be cancelled from another thread.
 */
import java.io.InputStream;

public class TMyStreamFile extends TMyPrebufferedFile
{
	/**
	 * open returns a fresh stream from the start, close ends one stream, and release frees what
	 * the provider holds once the file is done.
	 */
	public interface TStreamProvider
	{
		InputStream open() throws Exception;

		void close(InputStream s);

		void release();
	}

	private TStreamProvider fixedSizeProvider;
	/**
	 * Count of bytes already consumed from f, that is the stream's current offset.
	 */
	private int available;
	private InputStream f;
	/**
	 * -1 when no skip is running, otherwise 0 to 70.
	 */
	private int availablepercent = -1;
	/**
	 * volatile so a cancel from another thread is seen by the skipping loop.
	 */
	private volatile boolean cancelRequested;
	private boolean reportPercentage;

	public TMyStreamFile(String path, TStreamProvider prov, boolean reportpercent) throws Exception
	{
		super(path, true);

		this.fixedSizeProvider = prov;
		this.reportPercentage = reportpercent;

		Common.runGc();

		try
		{
			f = fixedSizeProvider.open();
		}
		catch (Exception e)
		{
			fixedSizeProvider.release();

			throw new Exception("");
		}

		available = 0;
		size = f.available();

		// available() may not report the size, so read the stream through to count it
		if (size < 2)
		{
			try
			{
				size = 0;
				int read;
				do
				{
					read = f.read(buffer, 0, buffer.length);
					if (read == -1)
						read = 0;
					size += read;
				}
				while (read > 0);

				// The stream now sits at its end, which available records.
				available = size;
			}
			catch (Exception e)
			{
				fixedSizeProvider.close(f);
				fixedSizeProvider.release();

				throw new Exception("");
			}
		}
	}

	public void close()
	{
		fixedSizeProvider.close(f);
		fixedSizeProvider.release();

		buffer = null;
	}

	public int getProgress()
	{
		return availablepercent;
	}

	public void cancel()
	{
		cancelRequested = true;
	}

	private final boolean ensureAvailable(int pos) throws Exception
	{
		// Clearing first means only a cancel made during this call stops it.
		cancelRequested = false;

		if (available > pos)
		{
			fixedSizeProvider.close(f);
			f = fixedSizeProvider.open();

			available = 0;
		}

		while (available < pos)
		{
			if (reportPercentage && cancelRequested)
			{
				cancelRequested = false;
				availablepercent = -1;

				return false;
			}

			if (reportPercentage)
				availablepercent = available * 70 / pos;

			int rem = pos - available;
			int read = f.read(buffer, 0, (rem < buffer.length) ? rem : buffer.length);
			if (read < 0)
				throw new Exception("");
			available += read;
		}

		cancelRequested = false;
		availablepercent = -1;

		return true;
	}

	protected final boolean fillBuffer()
	{
		int start = position - buffer.length / 2;
		if (start < 0)
			start = 0;

		int rsize = size - start;
		if (rsize > buffer.length)
			rsize = buffer.length;

		int noffs = 0;
		int loadsize = rsize;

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
				// advance the stream to the first missing byte, reopening it if it is already past
				if (!ensureAvailable(bufferStart + noffs))
				{
					clearBuffer();

					return false;
				}

				// Counts the bytes about to be read, keeping available equal to the stream offset.
				available += loadsize;

				int read;
				while (loadsize > 0)
				{
					read = f.read(buffer, noffs, loadsize);
					if (read < 0)
						throw new Exception("");
					noffs += read;
					loadsize -= read;
				}
			}
			catch (Exception e)
			{
				clearBuffer();

				return false;
			}
		}

		return true;
	}
}
