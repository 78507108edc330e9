/*
 * Opens files named with the resource: prefix as application resources, wrapped in a stream file
 * without progress reporting.
 */
import java.io.InputStream;

public final class TMyResourceFile
{
	public static final TMyStreamFile open(String name) throws Exception
	{
		// substring(9) drops the 9 character prefix.
		return new TMyStreamFile(name, new TResourceStreamProvider(name.substring(9)), false);
	}

	public static final boolean isResourceName(String name)
	{
		return name.startsWith("resource:");
	}

	private static final class TResourceStreamProvider implements TMyStreamFile.TStreamProvider
	{
		private String resourceName;

		TResourceStreamProvider(String name)
		{
			resourceName = name;
		}

		public final InputStream open() throws Exception
		{
			return Common.openResource(resourceName);
		}

		public final void close(InputStream s)
		{
			try
			{
				s.close();
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * Nothing is held beyond the stream itself, so release has no work.
		 */
		public final void release()
		{
		}
	}
}
