// Stand-in replacement for the app's fork of the org.mcsoxford.rss library: only what the app
// calls.
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** One feed item; an element missing from the feed gives null (false for getPay). */
public class RSSItem
{
	String title;
	Uri link;
	String description;
	Date pubDate;
	String category;
	List<MediaThumbnail> thumbnails = new ArrayList<MediaThumbnail>();
	boolean pay;
	String videoLink;
	String contentId;
	String adVideoLink;

	public String getTitle()
	{
		return title;
	}

	public Uri getLink()
	{
		return link;
	}

	public String getDescription()
	{
		return description;
	}

	public Date getPubDate()
	{
		return pubDate;
	}

	public String getCategory()
	{
		return category;
	}

	public List<MediaThumbnail> getThumbnails()
	{
		return thumbnails;
	}

	public boolean getPay()
	{
		return pay;
	}

	public String getVideoLink()
	{
		return videoLink;
	}

	public String getContentId()
	{
		return contentId;
	}

	public String getAdVideoLink()
	{
		return adVideoLink;
	}
}
