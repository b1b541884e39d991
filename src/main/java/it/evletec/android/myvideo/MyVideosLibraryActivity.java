/*
 * Shows the recorded videos in a white list with an ad banner, and opens a quick-action bar
 * offering play, upload and delete when a row is tapped. On every resume the adapter reloads its
 * list from storage and returns the same Vector it holds, so one row position indexes both the
 * activity and the adapter. A tap stores the row position in mSelectedRow, and the action handlers
 * read it later. Play and upload pack the video's fields into a Bundle stored under the extra
 * "extras" for the next activity. Delete removes the media store entry, deletes the files on a
 * background thread and drops the row.
 */
package it.evletec.android.myvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import it.evletec.android.R;
import it.evletec.android.ads.AdsView;
import it.evletec.android.myvideo.quickbar.ActionItem;
import it.evletec.android.myvideo.quickbar.QuickAction;

import java.util.Vector;

import calnetix.Utils;

public class MyVideosLibraryActivity extends Activity implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private MyVideosLibraryAdapter mAdapter;
	private AdsView mAdsView;
	/**
	 * This is the adapter's own Vector, returned by setData in onResume, so rows removed through
	 * the adapter disappear from here as well.
	 */
	private Vector<MyVideoInfo> mInfos;

	// quick action
	private QuickAction mQuickAction;
	/**
	 * Set in onItemClick before the bar is shown, then read by playVideo, uploadVideo and
	 * deleteVideo to pick the video.
	 */
	private int mSelectedRow = 0;
	/**
	 * Action ids given to the ActionItems and matched in the click listener; they only need to
	 * differ from each other.
	 */
	private static final int ID_PLAY = 1;
	private static final int ID_UPLOAD = 2;
	private static final int ID_DELETE = 3;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_videos_library_layout);

		mListView = (ListView) findViewById(android.R.id.list);
		mAdapter = new MyVideosLibraryAdapter(getLayoutInflater());
		mListView.setAdapter(mAdapter);
		mListView.setBackgroundColor(Color.WHITE);
		// The cache colour hint matches the background, so the list does not flash the default
		// colour while scrolling.
		mListView.setCacheColorHint(Color.WHITE);
		mListView.setOnItemClickListener(this);

		mAdsView = (AdsView) findViewById(R.id.MyLibraryAdsBanner);

		// quick bar
		ActionItem playItem = new ActionItem(ID_PLAY, getString(R.string.play), getResources().getDrawable(R.drawable.quickbar_play));
		ActionItem uploadItem = new ActionItem(ID_UPLOAD, getString(R.string.upload), getResources().getDrawable(R.drawable.quickbar_upload));
		ActionItem deleteItem = new ActionItem(ID_DELETE, getString(R.string.delete), getResources().getDrawable(R.drawable.quickbar_delete));

		mQuickAction = new QuickAction(this);
		mQuickAction.addActionItem(playItem);
		mQuickAction.addActionItem(uploadItem);
		mQuickAction.addActionItem(deleteItem);
		// Dispatches on the action id rather than on pos, so the outcome does not depend on the
		// order in which items were added.
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == ID_PLAY)
					playVideo();
				else if (actionId == ID_UPLOAD)
					uploadVideo();
				else if (actionId == ID_DELETE)
					deleteVideo();
			}
		});
		mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		Utils.displayLog("library", "onResume");

		// Reloading on each resume picks up videos recorded or deleted while this screen was
		// hidden.
		mInfos = mAdapter.setData();
		if (mAdsView != null) {
			// Ads are started here and stopped in onPause; the null check covers a layout that has
			// no banner view.
			mAdsView.loadAd(null, -1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mAdsView != null) {
			mAdsView.stopLoadingAd();
		}
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before super.onDestroy, and the reference is cleared
		// afterwards.
		if (mAdsView != null) {
			mAdsView.destroyAdView();
		}
		mAdsView = null;

		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Utils.displayLog("item", "clicked");

		mSelectedRow = position;
		// The bar is reused for every row, so all items are shown again first; otherwise a hide
		// done for an earlier row would persist.
		mQuickAction.showAllItems();
		MyVideoInfo selected = mInfos.get(position);
		// Rows for videos that are already uploaded get hideItem called before the bar opens.
		if (selected.isUploaded())
			mQuickAction.hideItem();
		mQuickAction.show(view);
	}

	private void playVideo() {
		MyVideoInfo info = mInfos.get(mSelectedRow);
		Bundle extras = new Bundle();
		// These keys differ from those in uploadVideo (for example "store_uri" against
		// "media_store_uri"), because each receiving activity reads its own names.
		extras.putString("video_info", info.getThisVideoInfoPath());
		extras.putString("video_path", info.getVideoPath());
		extras.putString("video_thumb", info.getVideoThumbPath());
		extras.putLongArray("times", info.getVideoTimes());
		extras.putStringArray("questions", info.getQuestions());
		extras.putString("store_uri", info.getMediaStoreUri().toString());
		extras.putString("ftp_link", info.getFtpLink());
		extras.putInt("interview_id", info.getIdInterview());
		extras.putString("interview_title", info.getTitleInterview());
		extras.putString("custom_title", info.getCustomTitle());
		extras.putString("video_quality", info.getQuality());

		Intent i = new Intent(this, MyVideoPlayerActivity.class);
		i.putExtra("extras", extras);
		startActivity(i);
	}

	private void deleteVideo() {
		final MyVideoInfo info = mInfos.get(mSelectedRow);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage(R.string.want_to_delete_my_video);
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The media store row is deleted only when the info holds a URI string.
				if (info.getMediaStoreUri() != null) {
					getContentResolver().delete(Uri.parse(info.getMediaStoreUri()), null, null);
				}
				// File deletion runs on its own thread, so the dialog callback does not wait on
				// disk work.
				new DeleteFilesThread(info.getVideoPath(), info.getVideoThumbPath(), info.getThisVideoInfoPath(), null, null).start();
				// Also evicts the cached thumbnail and refreshes the list, and mInfos shrinks with
				// it because the Vector is shared.
				mAdapter.removeElement(mSelectedRow);
			}
		});
		ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad.show();
	}

	private void uploadVideo() {
		Intent i = new Intent(this, UploadMyVideoActivity.class);
		MyVideoInfo info = mInfos.elementAt(mSelectedRow);
		Bundle extras = new Bundle();
		extras.putString("video_info", info.getThisVideoInfoPath());
		extras.putString("video_path", info.getVideoPath());
		extras.putString("video_thumb", info.getVideoThumbPath());
		extras.putLongArray("times", info.getVideoTimes());
		extras.putStringArray("questions", info.getQuestions());
		extras.putString("media_store_uri", info.getMediaStoreUri().toString());
		extras.putString("link_ftp", info.getFtpLink());
		extras.putInt("id_interview", info.getIdInterview());
		extras.putString("title_interview", info.getTitleInterview());
		// Tells the upload screen that it was opened from the library.
		extras.putBoolean("from_library", true);
		extras.putString("custom_title", info.getCustomTitle());
		extras.putString("video_quality", info.getQuality());
		i.putExtra("extras", extras);
		startActivity(i);
	}
}
