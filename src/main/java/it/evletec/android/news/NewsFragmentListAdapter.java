/*
 * Backs a news list in which each row shows an item's title and date, or only a category name,
 * plus pay and video markers and a thumbnail. Thumbnails already in the disk cache are set at
 * once. Others get a placeholder and a ThreadRequest added to mIconsToDownload, which wakes a
 * single LoadIconsThread waiting on lock. That thread fetches the image into the cache and posts
 * it back through mHandler, applying it only if the row still shows the same position. startThread
 * must run before queued thumbnails load, and stopThread ends the worker.
 */
package it.evletec.android.news;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.evletec.android.BitmapsCache;
import it.evletec.android.R;
import it.evletec.android.rssfeeds.NewsFeedObject;

import java.util.Vector;

import calnetix.CommonConstantsAndPaths;
import calnetix.CommonMethods;
import calnetix.Utils;

public class NewsFragmentListAdapter extends BaseAdapter {

    private Vector<NewsFeedObject> mFeeds = new Vector<NewsFeedObject>();
    private LayoutInflater mLayoutInflater;
    /**
     * Holder of the row bound most recently; reassigned on each getView call.
     */
    private NewsListItemTag mTag;
    private BitmapsCache mCache;
    /**
     * Pending thumbnail requests; getView appends and the worker removes from the end, so the
     * newest request is served first. Vector synchronizes each add and remove, and lock is used
     * only for waiting and waking.
     */
    private Vector<ThreadRequest> mIconsToDownload;
    private LoadIconsThread loadIconsThread;
    /**
     * Created in the constructor, so posted runnables run on the looper of the thread that built
     * the adapter.
     */
    private Handler mHandler;
    private Object lock;

    /**
     * the tag for the News List View item
     */
    private class NewsListItemTag {

        TextView titleView;
        TextView pubDataView;
        ImageView iconView;
        NewsFeedObject feed;
        /**
         * Row index this view was last bound to; compared with a request's pos to detect that the
         * view was recycled.
         */
        int position;

    }

    private class ThreadRequest {

        NewsListItemTag requestTag;
        int pos;
    }

    public NewsFragmentListAdapter(LayoutInflater inflater) {

        mLayoutInflater = inflater;

        mCache = new BitmapsCache(CommonConstantsAndPaths.thumbsPath);

        lock = new Object();
        mIconsToDownload = new Vector<NewsFragmentListAdapter.ThreadRequest>();
        mHandler = new Handler();
    }

    /**
     * Inserts the new feeds at the front in their own order, ahead of existing items: [A, B] plus
     * [X, Y] gives [X, Y, A, B].
     */
    public void updateFeeds(Vector<NewsFeedObject> feeds) {
        for (int i = 0; i < feeds.size(); i++) {
            mFeeds.add(i, feeds.get(i));
        }
    }

    public int getCount() {
        return mFeeds.size();
    }

    public Object getItem(int position) {
        // Positions past the end give null, and getView then returns the row without binding it.
        return mFeeds.size() <= position ? null : mFeeds.elementAt(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        NewsFeedObject feed = (NewsFeedObject) getItem(position);

        if (convertView == null) {

            convertView = mLayoutInflater.inflate(R.layout.news_list_item, null);

            mTag = new NewsListItemTag();
            mTag.titleView = (TextView) convertView.findViewById(R.id.NewsListItemTitle);
            mTag.pubDataView = (TextView) convertView.findViewById(R.id.NewsListItemDate);
            mTag.iconView = (ImageView) convertView.findViewById(R.id.NewsListItemIcon);

            convertView.setTag(mTag);
        } else {

            mTag = (NewsListItemTag) convertView.getTag();
        }

        if (feed != null) {

            mTag.feed = feed;

            // if this is a feed, set date and other stuff
            // else, this is a category
            if (feed.categoryName.equals("")) {

                mTag.titleView.setText(feed.title);
                mTag.pubDataView.setText(feed.date);
                mTag.pubDataView.setVisibility(View.VISIBLE);
            } else {

                mTag.titleView.setText(feed.categoryName);
                mTag.pubDataView.setVisibility(View.GONE);
            }

            if (feed.pay) {

                convertView.findViewById(R.id.NewsListItemEuro).setVisibility(View.VISIBLE);
            } else {

                convertView.findViewById(R.id.NewsListItemEuro).setVisibility(View.INVISIBLE);
            }

            if (!feed.videoLink.equals("")) {

                convertView.findViewById(R.id.NewsListItemVideo).setVisibility(View.VISIBLE);
            } else {

                convertView.findViewById(R.id.NewsListItemVideo).setVisibility(View.INVISIBLE);
            }

            // Set before any request is queued, because the worker's posted runnable compares it
            // with the request's pos.
            mTag.position = position;

            if (!feed.thumbName.equals("")) {

                ThreadRequest threadRequest = new ThreadRequest();
                threadRequest.requestTag = mTag;
                threadRequest.pos = position;

                if (CommonMethods.hasBitmap(mCache, feed.thumbName)) {

                    // image exists
                    mTag.iconView.setImageBitmap(CommonMethods.getBitmap(mCache, feed.thumbName));
                } else {

                    // image doens't exist, put place holder and add request to
                    // queue
                    mTag.iconView.setImageResource(R.drawable.place_holder);
                    mIconsToDownload.add(threadRequest);
                    // notifyAll requires holding the lock's monitor; the request is added first so
                    // the woken worker finds a non-empty queue.
                    synchronized (lock) {

                        lock.notifyAll();
                    }
                }
            } else {

                mTag.iconView.setImageResource(R.drawable.place_holder);
            }
        }

        return convertView;
    }

    public void clear() {

        mFeeds.removeAllElements();
        notifyDataSetInvalidated();
    }

    public void startThread() {

        // Only one worker exists at a time; a second call while one is running does nothing.
        if (loadIconsThread == null) {

            Utils.displayLog("Thread", "start");

            loadIconsThread = new LoadIconsThread();
            loadIconsThread.start();
        }
    }

    public void stopThread() {

        if (loadIconsThread != null) {

            loadIconsThread.stopThread();
            loadIconsThread = null;
        }
    }

    public void stopThreadNoCondition() {

        if (loadIconsThread != null) {

            loadIconsThread.stopThread();
            loadIconsThread = null;
        }
    }

    private class LoadIconsThread extends Thread {

        /**
         * Volatile so that a flag set by stopThread from another thread is seen by the worker loop
         * and by the runnables it posts.
         */
        private volatile boolean threadStop = false;

        public LoadIconsThread() {
        }

        public void stopThread() {

            threadStop = true;

            synchronized (lock) {

                Utils.displayLog("Thread", "notifying of stop");
                lock.notifyAll();
            }
        }

        @Override
        public void run() {

            while (!threadStop) {

                Utils.displayLog("Thread", "running");
                // The outer test avoids locking when work is waiting. The same test repeats inside
                // the lock so a notify between the check and the wait is not missed, and any
                // exception from wait, including an interrupt, loops back.
                while (mIconsToDownload.size() == 0 && !threadStop) {

                    try {

                        synchronized (lock) {

                            if (mIconsToDownload.size() == 0 && !threadStop) {

                                Utils.displayLog("Thread", "waiting");
                                lock.wait();
                            }
                        }
                    } catch (Exception ex) {

                    }
                }

                if (threadStop) {

                    Utils.displayLog("Thread", "stopping1");
                    return;
                }

                Utils.displayLog("Thread", "downloading");

                final ThreadRequest request = mIconsToDownload.remove(mIconsToDownload.size() - 1);

                if (threadStop) {

                    Utils.displayLog("Thread", "stopping2");
                    return;
                }

                final NewsListItemTag tag = request.requestTag;
                if (threadStop) {

                    Utils.displayLog("Thread", "stopping3");
                    return;
                }
                final NewsFeedObject requestsFeed = tag.feed;

                if (!threadStop) {

                    // download bitmap if uri exists and cache doesn't have it
                    if (!requestsFeed.thumbUri.equals("") && !CommonMethods.hasBitmap(mCache, requestsFeed.thumbName)) {

                        // Loaded at 110 by 90 into the thumbs cache; an empty thumbUri or an
                        // already cached name skips the download.
                        CommonMethods.loadBitmap(mCache, requestsFeed.thumbName, requestsFeed.thumbUri, 110, 90);
                    }
                }

                if (threadStop) {

                    Utils.displayLog("Thread", "stopping4");
                    return;
                }

                final Bitmap bitmap = CommonMethods.getBitmap(mCache, requestsFeed.thumbName);

                // A null bitmap posts nothing, so the row keeps its placeholder.
                if (bitmap != null || threadStop) {

                    if (threadStop) {

                        Utils.displayLog("Thread", "stopping5");
                        return;
                    }

                    mHandler.post(new Runnable() {

                        public void run() {
                            if (threadStop) {

                                Utils.displayLog("Thread", "stopping6");
                                return;
                            } else {

                                Utils.displayLog("Thread", "post");

                                // check if item hasn't been "recycled" for another image
                                if (bitmap != null && request.pos == tag.position && !threadStop) {
                                    // The holder may have been rebound since the request was
                                    // queued; a request for position 3 whose holder now shows
                                    // position 10 is dropped.
                                    tag.iconView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

}
