/*
 * Supplies a list of question categories, each row showing a title and a thumbnail. A thumbnail
 * comes from a BitmapsCache when present; on a miss a placeholder is shown and, if the icon thread
 * is running, a request is queued to a LoadIconsThread whose results are posted back through a
 * Handler. Rows reuse a ListItemTag holder whose position field lets a late result be dropped when
 * its row now shows another item. Icons are fetched only between startIconsThread and
 * stopIconsThread, and setData swaps the data and rebuilds the cache.
 */
package it.evletec.android.myvideo;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.evletec.android.BitmapsCache;
import it.evletec.android.ListItemTag;
import it.evletec.android.LoadIconsListener;
import it.evletec.android.LoadIconsThread;
import it.evletec.android.LoadIconsThreadRequest;
import it.evletec.android.LoadIconsThreadResponse;
import it.evletec.android.R;
import it.evletec.android.rssfeeds.QuestionsFeedObject;

import java.util.Vector;

import calnetix.CommonConstantsAndPaths;
import calnetix.CommonMethods;
import calnetix.Utils;

public class MyVideoQuestionCategoriesAdapter extends BaseAdapter implements LoadIconsListener{

	private Vector<QuestionsFeedObject> mQuestions = new Vector<QuestionsFeedObject>();
	/**
	 * Holds the tag of the row built most recently; each row's own state lives in the tag set on
	 * its view.
	 */
	private ListItemTag mTag;
	private LayoutInflater mInflater;
	private LoadIconsThread mLoadIconsThread;
	private Handler mHandler;
	BitmapsCache mCache;
	
	
	public MyVideoQuestionCategoriesAdapter(LayoutInflater inflater){
		mInflater = inflater;
		mCache = new BitmapsCache(CommonConstantsAndPaths.myVideoQuestionCategoriesThumbs);
		// The Handler binds to the constructing thread's looper, and onIconLoaded posts view
		// updates onto it.
		mHandler = new Handler();
	}
	
	/**
	 * The old vector is emptied before the field is replaced, so the previous caller's vector is
	 * also cleared; the same vector given again is kept as it is. The cache is rebuilt so no
	 * thumbnails from the old data remain; a running icon thread, which still holds the old cache,
	 * is stopped without destroying that cache, and startIconsThread starts it again with the new
	 * one.
	 */
	public void setData(Vector<QuestionsFeedObject> questions) {
		if (mQuestions != questions)
			mQuestions.removeAllElements();

		mQuestions = questions;
		
		if (mCache != null && mLoadIconsThread == null) {
			mCache.destroy();
		}
		stopIconsThread();
		
		mCache = null;
		mCache = new BitmapsCache(CommonConstantsAndPaths.myVideoQuestionCategoriesThumbs);
		
		this.notifyDataSetChanged();
	}
	
	public void startIconsThread() {
		if (mLoadIconsThread == null) {
			// The thread takes the current cache; setData stops it before replacing mCache.
			mLoadIconsThread = new LoadIconsThread(mCache, this);
			mLoadIconsThread.startThread();
		}
	}

	/**
	 * With no running thread this only leaves the field null, so repeated calls have no further
	 * effect.
	 */
	public void stopIconsThread() {
		if (mLoadIconsThread != null) {
			mLoadIconsThread.stopThread();
		}
		mLoadIconsThread = null;
	}
	
	public int getCount() {
		return mQuestions.size();
	}

	
	public Object getItem(int position) {
		// A position beyond the data returns null instead of throwing.
		return position < mQuestions.size() ? mQuestions.elementAt(position) : null;
	}

	
	public long getItemId(int position) {
		return position;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		String categoryTitle = null;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.my_video_questions_list_item, null);
			mTag = new ListItemTag();
			mTag.iconView = (ImageView) convertView.findViewById(R.id.MyVideoQuestionIcon);
			mTag.titleView = (TextView) convertView.findViewById(R.id.MyVideoQuestionText);
			
			convertView.setTag(mTag);
		} else {
			mTag = (ListItemTag) convertView.getTag();
		}
		// Written on every bind, including for recycled views, so onIconLoaded can tell whether
		// the row still shows this item.
		mTag.position = position;
		
		QuestionsFeedObject feed = (QuestionsFeedObject) getItem(position);
		categoryTitle = feed.interviewTitle;
		
		if (categoryTitle != null) {
			mTag.titleView.setText(categoryTitle);
		}
		
		// A null or empty thumbnail URI shows the placeholder and queues no request.
		if (feed.thumbUri != null && !feed.thumbUri.equals("")) {
			LoadIconsThreadRequest req = new LoadIconsThreadRequest();
			req.feed = feed;
			req.pos = position;
			req.tag = mTag;
			
			// The cache is looked up by thumbName, not by the URI.
			if (CommonMethods.hasBitmap(mCache, feed.thumbName)) {
				mTag.iconView.setImageBitmap(CommonMethods.getBitmap(mCache, feed.thumbName));
			} else {
				mTag.iconView.setImageResource(R.drawable.place_holder);
				// When the thread is stopped, a cache miss keeps the placeholder and nothing is
				// queued.
				if (mLoadIconsThread != null) {
					mLoadIconsThread.addThreadRequest(req);
				}
			}
		} else {
			mTag.iconView.setImageResource(R.drawable.place_holder);
		}
		
		return convertView;
	}		

	
	/**
	 * Nothing happens on failure, so the placeholder stays in the row.
	 */
	public void onIconNotLoaded() {
	}

	
	public void onIconLoaded(final LoadIconsThreadResponse response) {
		// load in main thread
		mHandler.post(new Runnable() {
			public void run() {
				// A result is applied only if its row still shows the same position. For example,
				// a request for position 5 that returns after the row has been reused for position
				// 12 finds tag.position 12, so the icon is skipped.
				if (response.icon != null &&
						response.position == response.tag.position)
				{
					response.tag.iconView.setImageBitmap(response.icon);
					Utils.displayLog("CategoriesAdapter", "image set for: " + response.position);
				}
				Utils.displayLog("CategoriesAdapter", "resp pos: " + response.position);
				Utils.displayLog("CategoriesAdapter", "resp tag pos: " + response.tag.position);
			}
		});
	}
}
