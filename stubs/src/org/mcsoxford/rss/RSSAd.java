// Stand-in replacement for the app's fork of the org.mcsoxford.rss library: only what the app
// calls.
package org.mcsoxford.rss;

/** The channel's own ad in this fork: the link it opens and its banner icon (normal and HD). */
public class RSSAd
{
	String adLink;
	String adImg;
	String adHDImg;

	public String getAdLink()
	{
		return adLink;
	}

	public String getAdImg()
	{
		return adImg;
	}

	public String getAdHDImg()
	{
		return adHDImg;
	}
}
