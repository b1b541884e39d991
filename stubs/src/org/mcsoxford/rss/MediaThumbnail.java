// Stand-in replacement for the app's fork of the org.mcsoxford.rss library: only what the app
// calls.
package org.mcsoxford.rss;

import android.net.Uri;

/** A media:thumbnail of an item; toString gives its URL. */
public class MediaThumbnail
{
	private final Uri url;

	MediaThumbnail(Uri url)
	{
		this.url = url;
	}

	public Uri getUrl()
	{
		return url;
	}

	@Override
	public String toString()
	{
		return url.toString();
	}
}
