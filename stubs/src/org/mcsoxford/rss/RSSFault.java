// Stand-in replacement for the app's fork of the org.mcsoxford.rss library: only what the app
// calls.
package org.mcsoxford.rss;

/** The feed could not be fetched or parsed. */
public class RSSFault extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RSSFault(Throwable cause)
	{
		super(cause);
	}
}
