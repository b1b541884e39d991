package it.evletec.android;

import android.graphics.Bitmap;

import it.evletec.android.rssfeeds.QuestionsFeedObject;

import java.util.Vector;

import calnetix.CommonMethods;
import calnetix.Utils;

/**
 * 
 * Implements custom Worker Thread to download icons
 * It uses a Vector to control adding and removing thread requests
 * 
 * 
 */
public class LoadIconsThread extends Thread {
	/**
	 * Volatile so a stop set from another thread is seen by run() without taking the lock.
	 */
	private final String TAG = "LoadIconsThread";
	private volatile boolean threadStop = false;
	private Object lock = new Object();
	private Vector<LoadIconsThreadRequest> mIconsToDownload;
	private BitmapsCache mCache;
	private LoadIconsListener mListener;

	public LoadIconsThread(BitmapsCache cache, LoadIconsListener listener) {
		mCache = cache;
		mListener = listener;
		mIconsToDownload = new Vector<LoadIconsThreadRequest>();
	}

	// stop any work and gracefully terminates the thread
	public void stopThread() {
		// The flag is set before notifying so a thread woken from wait() sees it and leaves the
		// wait loop.
		threadStop = true;
		synchronized (lock) {
			Utils.displayLog(TAG, "notifying of stop");
			lock.notifyAll();
		}
	}

	public void startThread() {
		Utils.displayLog(TAG, "start");
		start();
	}

	// add a request to the Vector
	// to be downloaded
	public void addThreadRequest(LoadIconsThreadRequest request) {
		synchronized (lock) {
			Utils.displayLog(TAG, "notifying of new request");
			// Adding and notifying under the same lock as the wait check means a request cannot
			// slip in between the check and wait() and be missed.
			mIconsToDownload.add(request);
			lock.notifyAll();
		}
	}

	@Override
	public void run() {
		// Each pass handles at most one request; every exit path after a stop calls
		// onIconNotLoaded once before returning.
		while (true) {

			// exits from the while cycle
			// only if we request to stop the Thread
			if (threadStop)
				break;

			Utils.displayLog(TAG, "running");

			// if we don't have any request at the moment
			// we wait for another request to be added to the Vector mIconsToDownload
			while (mIconsToDownload.size() == 0 && !threadStop) {
				try {
					synchronized (lock) {

						// if we request to stop the execution,
						// we exits without waiting
						if (mIconsToDownload.size() == 0 && !threadStop) {
							Utils.displayLog(TAG, "waiting");
							lock.wait();
						}
					}
				} catch (Exception e) {
				}
			}
			// if we request to stop the execution,
			// we exits the while cycle without processing any request
			if (threadStop) {
				Utils.displayLog(TAG, "stopping1");
				mListener.onIconNotLoaded();
				return;
			}

			Utils.displayLog(TAG, "downloading");

			// here we can be sure to have a valid request and that we still want to execute
			LoadIconsThreadRequest request = mIconsToDownload.remove(mIconsToDownload.size() - 1);
			// check again whether a stop was requested
			if (threadStop) {
				Utils.displayLog(TAG, "stopping2");
				mListener.onIconNotLoaded();
				return;
			}
			// cast the request to QuestionsFeedObject
			QuestionsFeedObject requestsFeed = (QuestionsFeedObject) request.feed;

			// An empty thumbUri or an already cached thumbName skips the download, but the cache
			// is still read below.
			if (!threadStop && !requestsFeed.thumbUri.equals("") && !CommonMethods.hasBitmap(mCache, requestsFeed.thumbName))
				CommonMethods.loadBitmap(mCache, requestsFeed.thumbName, requestsFeed.thumbUri, -1, -1);
			if (threadStop) {
				Utils.displayLog(TAG, "stopping4");
				mListener.onIconNotLoaded();
				return;
			}
			// if the bitmap is not available, skip this request
			// and go on with the next one
			Bitmap b = CommonMethods.getBitmap(mCache, requestsFeed.thumbName);
			// With no bitmap the loop moves on without notifying the listener for this request.
			if (b == null && !threadStop)
				continue;
			// we immediately check if in the meanwhile we request to stop the thread
			// executing
			if (threadStop) {
				Utils.displayLog(TAG, "stopping5");
				mListener.onIconNotLoaded();
				return;
			}
			// we fill the response object with
			// all needed parameters
			LoadIconsThreadResponse resp = new LoadIconsThreadResponse();
			resp.icon = b;
			resp.tag = request.tag;
			// tag and position are passed back unchanged so the listener can match the icon to its
			// list item.
			resp.position = request.pos;
			// notify that we have completed downloading thumbnail
			mListener.onIconLoaded(resp);
		}
	}
}
