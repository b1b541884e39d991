package it.evletec.android.news;

/**
 * feed downloading events callback interface
 *
 */
public interface FeedDownloaderListener {

	/**
	 * an error occurred during feeds downloading
	 * @param ex exception thrown by feed downloading thread
	 */
	public void onError(Exception ex);
	
	/**
	 * feed were downloaded
	 */
	public void onFeedDownloaded();
}
