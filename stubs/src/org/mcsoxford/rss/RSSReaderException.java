// Stand-in replacement for the app's fork of the org.mcsoxford.rss library: only what the app
// calls.
package org.mcsoxford.rss;

/** The feed's server answered with a status other than 200. */
public class RSSReaderException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RSSReaderException(int status, String message)
	{
		super(status + " " + message);
	}
}
