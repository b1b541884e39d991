// Stand-in replacement for the app's fork of the org.mcsoxford.rss library: only what the app
// calls.
package org.mcsoxford.rss;

import java.util.ArrayList;
import java.util.List;

/** A channel: its items in feed order and, in this fork, its ad (null when it has none). */
public class RSSFeed
{
	List<RSSItem> items = new ArrayList<RSSItem>();
	RSSAd ad;

	public List<RSSItem> getItems()
	{
		return items;
	}

	public RSSAd getAd()
	{
		return ad;
	}
}
