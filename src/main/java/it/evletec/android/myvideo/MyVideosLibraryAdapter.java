/*
 * Backs the library list with MyVideoInfo records read from the video-info directory, and draws
 * each row with a cached thumbnail, the custom title and the recording date. setData has to run
 * before rows are drawn. It refills the single Vector this adapter owns and also returns it to the
 * caller. removeElement edits that same Vector and evicts the row's thumbnail from the cache.
 */
package it.evletec.android.myvideo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.evletec.android.BitmapsCache;
import it.evletec.android.R;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import calnetix.CommonConstantsAndPaths;
import calnetix.CommonMethods;
import calnetix.Utils;

public class MyVideosLibraryAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	/**
	 * Created once and only cleared or refilled, never replaced, so a reference returned by
	 * setData stays valid.
	 */
	private Vector<MyVideoInfo> mInfos;
	private BitmapsCache mCache;

	public MyVideosLibraryAdapter(LayoutInflater inflater) {
		mLayoutInflater = inflater;
		mInfos = new Vector<MyVideoInfo>();
		mCache = new BitmapsCache(CommonConstantsAndPaths.myRecordedVideoThumbPath);
	}

	public Vector<MyVideoInfo> setData() {
		mInfos.removeAllElements();
		// The listener is notified right after clearing, so old rows disappear even when the
		// directory is missing.
		notifyDataSetChanged();
		File infosDir = new File(CommonConstantsAndPaths.myRecordedVideoInfoPath);
		if (infosDir.exists() && infosDir.isDirectory()) {
			String[] list = infosDir.list();
			for (String tmp : list) {
				// Each file name in the directory is unserialized into one record, in the order
				// File.list returns, which is not guaranteed.
				mInfos.add(CommonMethods.unserializeMyVideoInfo(tmp));
			}
		}
		return mInfos;
	}

	public void removeElement(int position) {
		mCache.remove(mInfos.elementAt(position).getVideoThumbPath());
		mInfos.removeElementAt(position);
		notifyDataSetChanged();
	}

	public int getCount() {
		return mInfos.size();
	}

	public Object getItem(int position) {
		return mInfos.elementAt(position);
	}

	public long getItemId(int position) {
		// The id is the position, so ids shift when an earlier row is removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MyVideoInfo info = (MyVideoInfo) getItem(position);

		// A recycled row view is reused, and a new one is inflated only when none is given.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.my_video_list_item, null);
		}

		ImageView thumb = (ImageView) convertView.findViewById(R.id.MyVideoListItemThumb);
		TextView name = (TextView) convertView.findViewById(R.id.MyVideoListItemName);
		TextView date = (TextView) convertView.findViewById(R.id.MyVideoListItemDate);

		if (info != null) {
			// A placeholder image is used while the cache has no bitmap for the thumbnail path.
			if (CommonMethods.hasBitmap(mCache, info.getVideoThumbPath())) {
				thumb.setImageBitmap(CommonMethods.getBitmap(mCache, info.getVideoThumbPath()));
			} else {
				thumb.setImageResource(R.drawable.place_holder);
			}

			name.setText(info.getCustomTitle());

			// The recording time is the part of the video path before the first underscore, read
			// as epoch milliseconds; a prefix that is not a number throws NumberFormatException.
			String time = info.getVideoPath().split("_")[0];
			Date d = new Date(Long.parseLong(time));

			Calendar c = Calendar.getInstance();
			c.setTime(d);

			int hour = c.get(Calendar.HOUR_OF_DAY);
			String hourString = hour + "";
			// Zero padding: hour 7 and minute 5 give "07:05", while 14:30 stays unchanged.
			if (hour < 10)
				hourString = 0 + "" + hour;
			int minute = c.get(Calendar.MINUTE);
			String minuteString = minute + "";
			if (minute < 10)
				minuteString = 0 + "" + minute;

			// Builds "dayname day monthname year hh:mm", with day and month names taken from the
			// string resources Utils returns.
			String dateString = convertView.getContext().getString(Utils.getDayOfWeekName(c.get(Calendar.DAY_OF_WEEK))) + " " + c.get(Calendar.DAY_OF_MONTH) + " "
					+ convertView.getContext().getString(Utils.getMonhtName(c.get(Calendar.MONTH))) + " " + c.get(Calendar.YEAR) + " " + hourString + ":"
					+ minuteString;
			date.setText(dateString);

			// The row view is tagged with its record.
			convertView.setTag(info);
		}

		return convertView;
	}
}
