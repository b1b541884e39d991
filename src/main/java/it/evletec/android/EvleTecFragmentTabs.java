/*
 * Hosts the app's five tabs and the connection state they share. onCreate clears cached images and
 * a streaming file, builds the tabs through TabManager, restores the saved tab and covers the host
 * with a splash until changeBackground removes it. TabManager swaps one fragment per tab in and
 * out of the content area by detaching and attaching, while the update methods push extra screens
 * onto the back stack. A connectivity receiver, registered only between onResume and onPause,
 * updates noConnection, tells the visible tab's fragment and clears the back stack.
 */
package it.evletec.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;

import it.evletec.android.ads.AdsView;
import it.evletec.android.ads.MyAd;
import it.evletec.android.advocatefriend.AdvocateFriendFragment;
import it.evletec.android.info.InfoFragment;
import it.evletec.android.info.SubscriptionInfoFragment;
import it.evletec.android.myvideo.MyVideoCategoriesFragment;
import it.evletec.android.myvideo.MyVideoInstructionsFragment;
import it.evletec.android.news.NewsListFragment;

import java.io.File;
import java.util.HashMap;

import calnetix.CommonConstantsAndPaths;
import calnetix.Utils;

public class EvleTecFragmentTabs extends FragmentActivity {
	/**
	 * Tab tags. getTabIndex maps them to positions 0 to 4 in the order onCreate adds them, and the
	 * icon switches in onTabChanged rely on that order.
	 */
	private static final String RECORD_FRAGMENT_ID = "RECORD";
	private static final String FORM_FRAGMENT_ID = "FORM";
	private static final String VIDEO_FRAGMENT_ID = "VIDEO";
	private static final String SEARCH_FRAGMENT_ID = "SEARCH";
	private static final String NEWS_FRAGMENT_ID = "NEWS";
	private static final String TAG = "EvleTecFragmentTabs";
	private FrameLayout mSplash;
	private TabHost mTabHost;
	private TabManager mTabManager;
	/**
	 * True while offline; getConnection and the argument bundles expose its inverse.
	 */
	private boolean noConnection = false;
	private MyLocationManager mLocationManager;
	private Location mMyCurrentLocation;
	private AdsView mAdsView;
	private ConnectionBroadcastReceiver mConnectionReceiver;
	private MyConnectionListener mConnectionListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		// The check only shows a dialog; the setup below continues even when storage is
		// unavailable.
		checkSDCard();
		// The same cache directories and streaming file are removed again in onDestroy.
		Utils.deleteDir(CommonConstantsAndPaths.thumbsPath);
		Utils.deleteDir(CommonConstantsAndPaths.imagesPath);
		File f = new File(CommonConstantsAndPaths.appPath, "streaming.mp4");
		if (f.exists()){
			f.delete();
		}
		mConnectionListener = new MyConnectionListener();
		mConnectionReceiver = new ConnectionBroadcastReceiver();
		
		ImageView title = (ImageView) findViewById(R.id.AppTitleImageView);
		title.setBackgroundColor(Color.rgb(85, 225, 196));
		mTabHost = (TabHost) findViewById(R.id.mytabhost);
		mTabHost.setup();

		mTabManager = new TabManager(this, mTabHost, android.R.id.tabcontent);

		// The news, video and search tabs all use NewsListFragment; onTabChanged tells them apart
		// through the arguments it builds.
		mTabManager
				.addTab(
						mTabHost
								.newTabSpec(NEWS_FRAGMENT_ID)
								.setIndicator(
										getString(R.string.news),
										getResources().getDrawable(
												R.drawable.rss)),
						NewsListFragment.class, null);
		mTabManager.addTab(mTabHost.newTabSpec(VIDEO_FRAGMENT_ID).setIndicator(
				getString(R.string.video),
				getResources().getDrawable(R.drawable.video)),
				NewsListFragment.class, null);
		mTabManager.addTab(mTabHost.newTabSpec(SEARCH_FRAGMENT_ID).setIndicator(
				getString(R.string.search),
				getResources().getDrawable(R.drawable.lente)),
				NewsListFragment.class, null);
		mTabManager.addTab(mTabHost.newTabSpec(RECORD_FRAGMENT_ID).setIndicator(
				getString(R.string.my_video),
				getResources().getDrawable(R.drawable.my_video)),
				MyVideoCategoriesFragment.class, null);
		mTabManager.addTab(mTabHost.newTabSpec(FORM_FRAGMENT_ID).setIndicator(
				getString(R.string.advocate_friend),
				getResources().getDrawable(R.drawable.pen)),
				AdvocateFriendFragment.class, null);
		// Reselects the tab saved in onSaveInstanceState; on a fresh start the news tab is
		// selected.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		} else {
			mTabHost.setCurrentTabByTag(NEWS_FRAGMENT_ID);
		}

		// The splash fills the tab host with an image and a centred spinner, and it stays above
		// the tabs until changeBackground removes it.
		mSplash = new FrameLayout(this);
		mSplash.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		ImageView iv = new ImageView(this);
		iv.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		iv.setBackgroundResource(R.drawable.splash_screen);
		ProgressBar prog = new ProgressBar(this);
		FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		par.gravity = Gravity.CENTER;
		prog.setLayoutParams(par);
		mSplash.addView(iv);
		mSplash.addView(prog);
		mTabHost.addView(mSplash);

		mLocationManager = new MyLocationManager(this);
	}
	
	/**
	 * Receives status true when offline and reacts only to an actual change. It stores the new
	 * state, tells the current tab's fragment whether it is now connected, and pops every back
	 * stack entry so the tab's root fragment shows again.
	 */
	private class MyConnectionListener implements ConnectionChangeListener{

		@Override
		public void onConnectionChange(boolean status) {
			Utils.displayLog(TAG, "noConnectivity = " + status);
			Utils.displayLog(TAG, "noConnection = " + noConnection);
			if (noConnection != status) {
				noConnection = status;
				mTabManager.mLastTab.fragment.connectionChanged(!noConnection);

				FragmentManager fm = getSupportFragmentManager();
				if (fm.getBackStackEntryCount() > 0) {
					// Calls popBackStack once per entry, using a count read beforehand. Each call
					// is queued, so the count does not drop during the loop.
					for (int numFrag = fm.getBackStackEntryCount(); numFrag > 0; numFrag--) {
						fm.popBackStack();
					}
				}
			}
		}
	}	
	
	/**
	 * The ads view is looked up on first use and reused after that.
	 */
	public void setMyAds(MyAd ad, int idTab) {
		if (mAdsView == null) {
			mAdsView = (AdsView) findViewById(R.id.MainAdsView);
		}
		mAdsView.loadAd(ad, idTab);
	}

	private void checkSDCard() {
		// Unmounted, removed or shared storage all count as no SD card, and the dialog's OK button
		// closes the activity.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_UNMOUNTED)
				|| Environment.getExternalStorageState().equals(
						Environment.MEDIA_REMOVED)
				|| Environment.getExternalStorageState().equals(
						Environment.MEDIA_SHARED)) {
			AlertDialog.Builder ad = new AlertDialog.Builder(
					EvleTecFragmentTabs.this);
			ad.setTitle(R.string.error);
			ad.setMessage(R.string.alert_no_sdcard);
			ad.setNeutralButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			// A dialog is not shown for an activity that is already finishing.
			if (!isFinishing()){				
				ad.show();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this tag back to reselect the tab after recreation.
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register for location updates
		mLocationManager.registerForUpdates(this);
		// Initialise with last known location, if there is one
		mMyCurrentLocation = mLocationManager.getLastKnownLocation(this);
		if (mMyCurrentLocation != null) {
			Utils.putMyLocationInPrefs(this, mMyCurrentLocation);
		}
		// Registered only while resumed, so no change pops the back stack after the state is saved;
		// each register here is matched by the unregister in onPause.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnectionReceiver, filter);
		mConnectionReceiver.register(mConnectionListener);
	}

	/**
	 * Keeps the latest location and copies it into preferences. A null location still replaces the
	 * field but is not written to preferences.
	 */
	public void updateLocation(Location location) {
		mMyCurrentLocation = location;
		if (mMyCurrentLocation != null) {
			Utils.putMyLocationInPrefs(this, mMyCurrentLocation);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAdsView != null) {
			mAdsView.stopLoadingAd();
		}
		if (mLocationManager != null) {
			mLocationManager.unregisterForUpdates(this);
		}
		// Undoes the registration made in onResume: the listener first, then the receiver.
		mConnectionReceiver.unregister(mConnectionListener);
		unregisterReceiver(mConnectionReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key jumps straight to the search tab and is consumed.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			mTabHost.setCurrentTabByTag(SEARCH_FRAGMENT_ID);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			FragmentManager fm = getSupportFragmentManager();
			// With nothing on the back stack, back asks before exiting: the confirm dialog appears
			// after 500 ms and the key is consumed. Otherwise default handling pops the stack.
			if (fm.getBackStackEntryCount() == 0) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								EvleTecFragmentTabs.this);
						alert.setMessage(R.string.alert_exit);
						alert.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										finish();
									}
								});
						alert.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						if (!isFinishing()){						
							alert.show();
						}
					}
				}, 500);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Mirrors the cleanup at the start of onCreate.
		Utils.deleteDir(CommonConstantsAndPaths.thumbsPath);
		Utils.deleteDir(CommonConstantsAndPaths.imagesPath);
		File f = new File(CommonConstantsAndPaths.appPath, "streaming.mp4");
		if (f.exists()){
			f.delete();
		}
		if (mAdsView != null){
			mAdsView.destroyAdView();			
		}
		mAdsView = null;
		mLocationManager = null;
		if (mConnectionListener != null){
			mConnectionListener = null;
		}
		if (mConnectionReceiver != null){
			mConnectionReceiver = null;
		}
		mTabManager.destroy();
		mTabManager = null;
		// The tab map is cleared first, then all tabs and child views of the host are removed.
		mTabHost.clearAllTabs();
		mTabHost.removeAllViews();
		mTabHost = null;
		System.gc();
	}

	/**
	 * Keeps a TabInfo per tag and, as the tab host's change listener, shows the chosen tab's
	 * fragment in the container. Only one tab fragment is attached at a time; mLastTab names it,
	 * and the connection listener reads it.
	 */
	public static class TabManager implements TabHost.OnTabChangeListener {
		private TabHost mTabHost;
		private HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
		private FragmentActivity mActivity;
		private final int mContainerId;
		/**
		 * The tab whose fragment is currently attached; null before the first tab change.
		 */
		TabInfo mLastTab;

		static final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
			/**
			 * Created on first selection, then detached and reattached rather than recreated.
			 */
			private ConnectionFragment fragment;
		}

		/**
		 * Supplies an empty zero-size view as each tab's content, since the real content is the
		 * fragment placed in the container.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		public TabManager(FragmentActivity activity, TabHost tabHost,
				int containerId) {
			mActivity = activity;
			mTabHost = tabHost;
			mContainerId = containerId;
			mTabHost.setOnTabChangedListener(this);
		}
		
		public void destroy () {
			mTabs.clear();
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabFactory(mActivity));
			String tag = tabSpec.getTag();
			TabInfo info = new TabInfo(tag, clss, args);
			// Reuses a fragment the manager already holds under this tag, such as after
			// recreation. Every tab class must extend ConnectionFragment, or this cast throws.
			info.fragment = (ConnectionFragment) mActivity
					.getSupportFragmentManager().findFragmentByTag(tag);
			if (info.fragment != null && info.fragment.isDetached()) {
			}
			mTabs.put(tag, info);
			mTabHost.addTab(tabSpec);
		}

		/**
		 * Resets the previous tab's icon and marks the new one as pressed. If the tab really
		 * changed, it then clears the back stack, detaches the old fragment and attaches or
		 * creates the new one in a single transaction.
		 */
		public void onTabChanged(String tabId) {
			Utils.displayLog(TAG, "onTabChanged tabId = " + tabId);
			// Without a previous tab, index 0 is reset. For example, switching from search to my
			// video resets lente at index 2 and sets my_video_press at index 3.
			int indexOld = 0;
			if (mLastTab != null && mLastTab.tag != null) {
				indexOld = getTabIndex(mLastTab.tag);
			}
			TabInfo newTab = mTabs.get(tabId);
			int index = getTabIndex(newTab.tag);
			ImageView ivOld = (ImageView) mTabHost.getTabWidget()
					.getChildAt(indexOld).findViewById(android.R.id.icon);
			switch (indexOld) {
			case 0:
				ivOld.setImageDrawable(mActivity.getResources().getDrawable(
						R.drawable.rss));
				break;
			case 1:
				ivOld.setImageDrawable(mActivity.getResources().getDrawable(
						R.drawable.video));
				break;
			case 2:
				ivOld.setImageDrawable(mActivity.getResources().getDrawable(
						R.drawable.lente));
				break;
			case 3:
				ivOld.setImageDrawable(mActivity.getResources().getDrawable(
						R.drawable.my_video));
				break;
			case 4:
				ivOld.setImageDrawable(mActivity.getResources().getDrawable(
						R.drawable.pen));
				break;
			}
			ImageView iv = (ImageView) mTabHost.getTabWidget().getChildAt(index)
					.findViewById(android.R.id.icon);
			switch (index) {
			case 0:
				iv.setImageDrawable(mActivity.getResources().getDrawable(
						R.drawable.rss_press));
				break;
			case 1:
				iv.setImageDrawable(mActivity.getResources().getDrawable(
						R.drawable.video_press));
				break;
			case 2:
				iv.setImageDrawable(mActivity.getResources().getDrawable(
						R.drawable.lente_press));
				break;
			case 3:
				iv.setImageDrawable(mActivity.getResources().getDrawable(
						R.drawable.my_video_press));
				break;
			case 4:
				iv.setImageDrawable(mActivity.getResources().getDrawable(
						R.drawable.pen_press));
				break;
			}
			if (mLastTab != newTab) {
				FragmentTransaction ft = mActivity
						.getSupportFragmentManager().beginTransaction();
				if (mLastTab != null) {
					if (mLastTab.fragment != null) {
						FragmentManager fm = mActivity
								.getSupportFragmentManager();
						// Extra screens pushed by the update methods are dropped before leaving
						// the tab.
						for (int numFrag = fm.getBackStackEntryCount(); numFrag > 0; numFrag--) {
							fm.popBackStack();
						}
						ft.detach(mLastTab.fragment);
						Utils.displayLog(TAG, "onTabChanged lastTab = "
								+ mLastTab.fragment.getTag());
					}
				}
				if (newTab != null) {
					if (newTab.fragment == null) {
						newTab.fragment = (ConnectionFragment) Fragment
								.instantiate(mActivity, newTab.clss.getName(),
										newTab.args);
						ft.add(mContainerId, newTab.fragment, newTab.tag);
						// connection is true when online, and isSearch is false for news and video
						// and true for search. Only video gets a current_url; the record and form
						// tabs get just connection.
						final Bundle b = new Bundle();
						b.putBoolean("connection",	!((EvleTecFragmentTabs)mActivity).noConnection);
						if (newTab.tag.equals(NEWS_FRAGMENT_ID) || newTab.tag.equals(VIDEO_FRAGMENT_ID)) {
							b.putBoolean("isSearch", false);
						} else if (newTab.tag.equals(SEARCH_FRAGMENT_ID)) {
							b.putBoolean("isSearch", true);
						}
						if (newTab.tag.equals(VIDEO_FRAGMENT_ID)) {
							b.putString("current_url", "http://www.videoportal.example/api/video.php");
						}
						newTab.fragment.setArguments(b);
						Utils.displayLog(TAG, "onTabChanged addedTab = "
								+ newTab.fragment.getTag());
					} else {
						ft.attach(newTab.fragment);
						Utils.displayLog(TAG, "onTabChanged shownTab = "
								+ newTab.fragment.getTag());
					}
				}
				// executePendingTransactions runs the commit at once, so the new fragment is
				// attached before this method returns.
				mLastTab = newTab;
				ft.commit();
				mActivity.getSupportFragmentManager()
						.executePendingTransactions();
			}
		}

		/**
		 * Unknown tags fall back to 0, the news position.
		 */
		private int getTabIndex(String tabId) {
			int index = 0;
			if (tabId.equals(NEWS_FRAGMENT_ID)) {
				index = 0;
			} else if (tabId.equals(VIDEO_FRAGMENT_ID)) {
				index = 1;
			} else if (tabId.equals(SEARCH_FRAGMENT_ID)) {
				index = 2;
			} else if (tabId.equals(RECORD_FRAGMENT_ID)) {
				index = 3;
			} else if (tabId.equals(FORM_FRAGMENT_ID)) {
				index = 4;
			}
			return index;
		}

		public TabInfo getTabInfo(String key) {
			return mTabs.get(key);
		}
	}

	/**
	 * Removes the splash overlay; later calls do nothing.
	 */
	public void changeBackground() {
		if (mSplash != null) {
			mTabHost.removeView(mSplash);
			mSplash.removeAllViews();
			mSplash = null;
		}
	}

	/**
	 * Each update method replaces the tab content with another screen and adds it to the back
	 * stack, so back returns to the previous screen. A tab change or a connection change pops
	 * these entries.
	 */
	public void updateMyVideoTab(Bundle bundle) {
		Fragment newFragment = new MyVideoInstructionsFragment();
		newFragment.setArguments(bundle);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(android.R.id.tabcontent, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void updateNewsTab(String url) {
		Fragment newFragment = new NewsListFragment();
		final Bundle b = new Bundle();
		b.putString("current_url", url);
		// The pushed list gets the current connection state, as the tab fragments do.
		b.putBoolean("connection", !noConnection);
		newFragment.setArguments(b);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(android.R.id.tabcontent, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void updateTabWithInfo() {
		Fragment newFragment = new InfoFragment();
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(android.R.id.tabcontent, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	public void updateTabWithSettings() {
		Fragment newFragment = new SubscriptionInfoFragment();
		final Bundle b = new Bundle();
		b.putBoolean("connection", !noConnection);
		newFragment.setArguments(b);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(android.R.id.tabcontent, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * True when connected; the inverse of noConnection.
	 */
	public boolean getConnection() {
		return !noConnection;
	}
}
