package it.evletec.android;

import it.evletec.android.rssfeeds.FeedObject;

/**
 * 
 * Class to be used in the Vector of LoadIconsThread
 * Contains all the useful data to process the download
 * 
 * 
 */
public class LoadIconsThreadRequest {
	/**
	 * Read by LoadIconsThread only as a QuestionsFeedObject.
	 */
	public FeedObject feed;
	public ListItemTag tag;
	public int pos;
}
