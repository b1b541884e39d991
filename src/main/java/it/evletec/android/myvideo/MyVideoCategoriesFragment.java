package it.evletec.android.myvideo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import it.evletec.android.ConnectionFragment;
import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;
import it.evletec.android.rssfeeds.QuestionsFeedObject;

import java.io.File;
import java.util.Vector;

import calnetix.CommonConstantsAndPaths;
import calnetix.CommonMethods;
import calnetix.Utils;

/**
 * Lists the interview question categories, downloading them when connected and otherwise falling
 * back to the interviews saved earlier.
 */
public class MyVideoCategoriesFragment extends ConnectionFragment implements OnItemClickListener {
	
	private final String TAG = "MyVideoCategoriesFragment";
	private LinearLayout mFrame, mBar;
	private ListView mListView;
	private MyVideoQuestionCategoriesAdapter mAdapter;
	private Vector<QuestionsFeedObject> mQuestionFeeds;
	private MyQuestionsDownloadListener mQuestionsDownloadListener;
	private Handler mHandler = new Handler();
	
	@Override
	public void onAttach(Activity activity) {
		Utils.displayLog(TAG, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.displayLog(TAG, "onCreate");
		
		// instantiate classes
		mQuestionsDownloadListener = new MyQuestionsDownloadListener();
		// getActivity() must already be set here; the adapter needs the activity's inflater before
		// any view exists.
		mAdapter = new MyVideoQuestionCategoriesAdapter(getActivity().getLayoutInflater());
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Utils.displayLog(TAG, "onCreateView");
		
		// inflate the main frame layout
		mFrame = (LinearLayout) inflater.inflate(R.layout.my_video_categories_layout, null);
	
		// instantiate the listview
		mListView = (ListView) mFrame.findViewById(android.R.id.list);
		mListView.setBackgroundColor(Color.WHITE);
		mListView.setCacheColorHint(Color.WHITE);
		
		// instantiate the bar layout
		// check if activity exists, and instantiate the loading bar at footer of the scrollview
		if (getActivity() != null && !getActivity().isFinishing()) {
			// mBar stays null if the activity is gone or finishing, and executeDownloader would
			// then add a null footer.
			mBar = new LinearLayout(getActivity());
			mBar.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
			mBar.setGravity(Gravity.CENTER_HORIZONTAL);
			ProgressBar bar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleInverse);
			mBar.addView(bar);
		}
		
		// return the main frame to display
		return mFrame;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Utils.displayLog(TAG, "onActivityCreated");
		
		// listen for click events
		mListView.setOnItemClickListener(this);
		setHasOptionsMenu(true);
	}
	
	/**
	 * start to download data within a thread
	 */
	private void executeDownloader() {
		// A non-null mQuestionFeeds means data is already loaded, and a loading footer a download
		// still running, so no second download starts; onDestroyView resets mQuestionFeeds to null
		// to allow a fresh one.
		if (mQuestionFeeds == null && mListView.getFooterViewsCount() == 0) {	
			// add the footer view to the listview, for loading bar
			mListView.addFooterView(mBar, null, false);
			mListView.setAdapter(mAdapter);
			
			// set api configuration to download questions
			String downloadUrl = "http://www.api.example/api/yv_test.php?action=questions";
			// Extra request parameters are appended to the base URL built just above.
			downloadUrl += Utils.getUrlParams(getActivity(), downloadUrl);
			QuestionsDownloadThread qdt = new QuestionsDownloadThread(mQuestionsDownloadListener, downloadUrl);
			qdt.start();
		}
	}

	@Override
	public void onStart() {
		Utils.displayLog(TAG, "onStart");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		Utils.displayLog(TAG, "onResume");
		
		// first display the items already downloaded, then download them again
		mListView.setAdapter(mAdapter);
		// the icon thread stopped by onPause loads the thumbnails still missing
		if (mQuestionFeeds != null) mAdapter.startIconsThread();
		
		// check if activity is finishing, to download questions
		if (getActivity() != null && !getActivity().isFinishing() && getConnection()) {
			executeDownloader();
		} else {
			noConnection();
		}
		
		// set the ad in the parent activity
		((EvleTecFragmentTabs) getActivity()).setMyAds(null, CommonConstantsAndPaths.MYVIDEO_TAB_ID);
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		Utils.displayLog(TAG, "onPause");
		// Stops the icon thread started by initList so it does not keep loading while the fragment
		// is hidden; onResume starts it again.
		if (mAdapter != null) mAdapter.stopIconsThread();
		super.onPause();
	}

	@Override
	public void onStop() {
		Utils.displayLog(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Utils.displayLog(TAG, "onDestroyView");
		if (mQuestionFeeds != null) mQuestionFeeds.clear();
		mQuestionFeeds = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Utils.displayLog(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Utils.displayLog(TAG, "onDetach");
		super.onDetach();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.my_video_categories_manu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (!hasVideos()) {
			// The first menu item is enabled only when at least one recorded video info file
			// exists.
			menu.getItem(0).setEnabled(false);
		} else {
			menu.getItem(0).setEnabled(true);
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// check which menu item was pressed
		if (item.getItemId() == R.id.itemGotoLibraryMyVideo) {
			startActivity(new Intent(getActivity(), MyVideosLibraryActivity.class));
			return super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.id.itemInfoMyVideo) {
			((EvleTecFragmentTabs)getActivity()).updateTabWithInfo();
			return super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.id.itemSettingsMyVideo) {
			((EvleTecFragmentTabs)getActivity()).updateTabWithSettings();
			return super.onOptionsItemSelected(item);
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes mQuestionFeeds directly; the loading footer row cannot be chosen.
		QuestionsFeedObject qfo = mQuestionFeeds.elementAt(position);
		Bundle questionsBundle = new Bundle();
		questionsBundle.putStringArray("questions", qfo.questions);
		questionsBundle.putString("description", qfo.description);
		questionsBundle.putString("ftp_link", qfo.ftpLink);
		questionsBundle.putString("video_quality", qfo.quality);
		questionsBundle.putString("interview_title", qfo.interviewTitle);
		questionsBundle.putInt("interview_id", qfo.interviewId);
		questionsBundle.putString("ad_link_content", qfo.adLink);
		questionsBundle.putString("ad_link_image", qfo.adImageLink);
		questionsBundle.putString("ad_link_image_HD", qfo.adImageLinkHD);
		
		// set the bundle in the parent tab
		((EvleTecFragmentTabs) getActivity()).updateMyVideoTab(questionsBundle);
	}
	

	private class MyQuestionsDownloadListener implements QuestionsDownloadListener {

		@Override
		public void onQuestionsDownloaded(
				final Vector<QuestionsFeedObject> questions) {
			// The download thread calls back off the UI thread, so all view work is posted to the
			// handler created on the main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					removeListFooterView();
					// delete all the thumbnails in the my video categories thumb directory
					Utils.deleteDir(CommonConstantsAndPaths.myVideoQuestionCategoriesThumbs);
					File f = new File(CommonConstantsAndPaths.myVideoQuestionCategoriesThumbs);
					f.mkdirs();
					
					// set the questions downloaded
					mQuestionFeeds = questions;
					// init the list
					initList();
				}
			});
		}

		private void removeListFooterView() {
			// remove the footer view of the list!
			// is present a child bar?
			boolean has_children = false;
			// mListView is read here before the null check below, so that check does not guard
			// this loop.
			for (int i=0; i<mListView.getChildCount(); i++) {
				if (mListView.getChildAt(i).equals(mBar)) {
					has_children = true;
					break;
				}
			}
			
			// check that lister is not null, and that is got any footer
			if (mListView != null && mBar != null && mListView.getAdapter() != null && mListView.getFooterViewsCount() > 0 && has_children) {
				try {
					mListView.removeFooterView(mBar);
				} catch (NullPointerException e) {
					// the footer may already be gone, just log it
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onQuestionsError() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// remove the footer view, which shows a loading bar
					removeListFooterView();
					
					// display error if the window is visible
					if (mListView.isShown()) {
						calnetix.Utils.showOneButtonDialog(R.string.error, R.string.error_loading_questions, getActivity(), false);
					}
				}
			});
		}
	}

	private boolean hasVideos() {
		File f = new File(CommonConstantsAndPaths.myRecordedVideoInfoPath);
		// True only when the info directory exists and holds at least one entry.
		return f.exists() && (!f.exists() || f.list().length != 0);
	}
	
	/**
	 * set the adapter with the questions downloaded and, start the threads for icons and videos 
	 */
	private void initList() {
		mAdapter.setData(mQuestionFeeds);
		// check if activity exists, then load the video thumbs in categories
		if (getActivity() != null && !getActivity().isFinishing()) {
			mAdapter.startIconsThread();
		}
	}

	@Override
	public void connectionChanged(boolean connection) {
		if (connection) {
			executeDownloader();
		} else {
			noConnection();
		}
	}
	
	private void noConnection() {
		// get interviews already saved
		Vector<QuestionsFeedObject> oi = CommonMethods.unserializeOldInterview();
		if (oi != null) {
			mQuestionFeeds = oi;
			initList();
		}
	}

}
