/*
 * Shows news items from an RSS feed, either a section feed or a search feed built from keyword and
 * date fields, and opens a tapped item as an article, as another feed tab or, for paid items,
 * after a server access check. DownloadFeedThread loads the feed off the UI thread; initFeed
 * converts its items and posts mFeed and mFeeds to the UI thread, and then onFeedDownloaded or
 * onError runs there and calls initList. initList starts a download when mFeed is null and
 * otherwise fills the adapter. MyServerListener receives server replies and posts dialogs and the
 * next request through mHandler.
 */
package it.evletec.android.news;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.evletec.android.ConnectionFragment;
import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;
import it.evletec.android.ads.MyAd;
import it.evletec.android.inappbilling.JusticeBillingActivity;
import it.evletec.android.rssfeeds.NewsFeedObject;
import it.evletec.android.server.AsynchronousServerRequestsListener;
import it.evletec.android.server.AsynchronousServerRequestsThread;
import it.evletec.android.server.GenericJSON;
import it.evletec.android.server.transaction.ProductsReply;
import it.evletec.android.server.user.ContentAccessReply;
import it.evletec.android.server.user.CreateUserReply;
import it.evletec.android.server.user.RestoreUserReply;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import org.mcsoxford.rss.RSSAd;
import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;

import calnetix.Utils;

public class NewsListFragment extends ConnectionFragment 
								implements FeedDownloaderListener, AdapterView.OnItemClickListener,  
								View.OnClickListener, TextWatcher, TextView.OnEditorActionListener 
{
	private static final String TAG = "NewsListFragment";
	private NewsFragmentListAdapter mAdapter;
	/**
	 * Items of the loaded feed, in list order. onItemClick and the server callbacks index it by
	 * list position. The runnable posted from initFeed replaces it as a whole instead of changing
	 * it.
	 */
	private Vector<NewsFeedObject> mFeeds;
	
	private ListView mListView;
	private ImageView mErrorView;
	private LinearLayout mBar;
	/**
	 * Created in onCreate on the UI thread, so runnables posted from the download and server
	 * threads run on the UI thread.
	 */
	private Handler mHandler;
	/**
	 * Null means the list still has to be downloaded: initList uses it to choose between starting
	 * a download and showing mFeeds. The refresh menu item and downloadSearchFeed set it back to
	 * null to force a reload.
	 */
	private RSSFeed mFeed;
	private RelativeLayout mFrame;
	
	/**
	 * First visible row, saved in onPause and restored in onResume.
	 */
	private int currentPosition = 0;
	/**
	 * Feed being shown. It comes from the "current_url" argument and is replaced by category
	 * clicks and searches. onError compares it with the default feed URL.
	 */
	private String mCurrentRssUrl;
	private MyAd mAd;
	private TextView mInitDateTextView;
	private TextView mEndDateTextView;
	private TextView mResetDatesButton;
	private Button mSearchButton;
	private EditText mSearchEditText;
	/**
	 * Read from the "isSearch" argument. It switches the layout to the search form and removes the
	 * refresh menu item.
	 */
	private boolean mIsSearch = false;
	/**
	 * Set in the DownloadFeedThread constructor and cleared in onError and onFeedDownloaded.
	 * onResume skips initList while it is set, because initList with mFeed null would start a
	 * second download.
	 */
	private boolean mDownloading = false;
	
	private MyServerListener mServerListener;
	private ProgressDialog mProgress;
	/**
	 * List position of the paid item whose access is being checked, or -1 when none is. Server
	 * success callbacks read the item at this index. Only a granted access resets it.
	 */
	private int mCurrentlyVerifingContentPosition = -1;
	/**
	 * Created lazily by startServerRequestsThread and stopped and set to null in onPause.
	 */
	private AsynchronousServerRequestsThread mServerRequestsThread;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Utils.displayLog(TAG, "onCreate");
		mHandler = new Handler();
		mAdapter = new NewsFragmentListAdapter(getActivity().getLayoutInflater());
		mFeeds = new Vector<NewsFeedObject>();
		mServerListener = new MyServerListener();
		setHasOptionsMenu(true);
		
		// When the activity is already finishing, the error image and footer spinner are not built
		// and mErrorView and mBar stay null.
		if (getActivity() != null && !getActivity().isFinishing())
		{
			//setup error view
			mErrorView = new ImageView(getActivity());
			mErrorView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			mErrorView.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_connection_evletec));
			
			//setup progress bar footer
			mBar = new LinearLayout(getActivity());
			mBar.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, ListView.LayoutParams.WRAP_CONTENT));
			mBar.setGravity(Gravity.CENTER_HORIZONTAL);
	        ProgressBar bar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleInverse);
	        mBar.addView(bar);
		}
		
        super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Utils.displayLog(TAG, "CreateView");
		mFrame = (RelativeLayout)inflater.inflate(R.layout.news_and_search_layout, null);

		mListView = (ListView)mFrame.findViewById(android.R.id.list);
		// When arguments exist but carry no URL, the default section feed is used. Without any
		// arguments, mCurrentRssUrl keeps its current value.
		Bundle b = getArguments();
		if (b != null)
		{
			mIsSearch = b.getBoolean("isSearch", false);
			mCurrentRssUrl = b.getString("current_url");
			if (mCurrentRssUrl == null)
				mCurrentRssUrl  = "http://www.newsportal.example/index.php?option=com_obrss&task=feed&id=5";
		}

		mSearchEditText = (EditText)mFrame.findViewById(R.id.search_src_text);
		mSearchEditText.addTextChangedListener(this);
		mSearchEditText.setOnEditorActionListener(this);
		
		mSearchButton = (Button)mFrame.findViewById(R.id.search_go_btn);
		
		if (mIsSearch)
		{
			// On the search screen the list is hidden and the search form shown only while no
			// search feed has been loaded yet.
			if (mFeed == null)
			{
				mListView.setVisibility(View.GONE);
				mFrame.findViewById(R.id.search_edit_frame).setVisibility(View.VISIBLE);
			}
			
			// The search button and both date fields route to onClick, which switches on the view
			// id.
			mSearchButton.setOnClickListener(this);
			
			mInitDateTextView = (TextView)mFrame.findViewById(R.id.SearchInitDate);
			mEndDateTextView = (TextView)mFrame.findViewById(R.id.SearchEndDate);
			
			mInitDateTextView.setOnClickListener(this);
			mEndDateTextView.setOnClickListener(this);
			
			mResetDatesButton = (TextView)mFrame.findViewById(R.id.SearchDateReset);
			mResetDatesButton.setOnClickListener(this);
		}
		else
		{
			mListView.setVisibility(View.VISIBLE);
			mFrame.findViewById(R.id.search_edit_frame).setVisibility(View.GONE);
		}

		// Starting to drag the list hides the soft keyboard opened by the search field.
		mListView.setOnScrollListener( new AbsListView.OnScrollListener()
		{
			public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {	}
			
			public void onScrollStateChanged(AbsListView view,int scrollState)
			{
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
					if (getActivity() != null)
					{
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
					}
			}
		});
		return mFrame;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Utils.displayLog(TAG, "onactivity created");
		// A cache colour hint matching the background keeps rows from being drawn on the default
		// colour while scrolling.
		mListView.setBackgroundColor(Color.WHITE);
		mListView.setCacheColorHint(Color.WHITE);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		if (mAdapter != null)
		{
			Utils.displayLog(TAG, "resume + isSearch = " + mIsSearch);
			// No initList while a download runs, since a null mFeed would make it start another
			// DownloadFeedThread.
			if (!mDownloading)
				initList();
		}
		// Restores the position saved in onPause.
		mListView.setSelection(currentPosition);	
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		Utils.displayLog(TAG, "onPause");

		if (mAdapter != null)
			mAdapter.stopThread();
		
		// Saved here so onResume can scroll back to the same row.
		currentPosition = mListView.getFirstVisiblePosition();
		
		// Later server callbacks that need the thread either check it for null or recreate it
		// through startServerRequestsThread.
		if (mServerRequestsThread != null)
			mServerRequestsThread.stopThread();
		mServerRequestsThread = null;
		
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		Utils.displayLog(TAG, "onDestroy");

		// Views, feed and lists are released here, so the fragment holds none of them once
		// destroyed.
		if (mAdapter != null)
		{
			mAdapter.stopThreadNoCondition();
			mAdapter.clear();
		}

		if (mBar != null)
		{
			mBar.removeAllViews();
			mBar = null;
			mErrorView = null;
		}
		
		if (mFrame != null)
		{
			mFrame.removeAllViews();
			mFrame = null;
		}
		mFeed = null;
		if (mFeeds != null)
			mFeeds.clear();
		mFeeds = null;
		mServerListener = null;
		mProgress = null;
		
		super.onDestroy();
	}
	
  /**
   * Runs on the UI thread, posted by DownloadFeedThread when loading or parsing threw. Without a
   * connection it shows the error image; otherwise it shows a dialog whose finishOnClick flag is
   * true only for the default section feed URL.
   */
  public void onError(Exception e)
  {
	mDownloading = false;
	// Re-enables the button that doSearch disabled, so another search can be started.
	mSearchButton.setEnabled(true);
    removeListFooterView();
    if (getActivity() != null && !getActivity().isFinishing() && !getConnection())
    	noConnection();
    else
    {
        if (mFrame != null && mErrorView != null)
        	mFrame.removeView(mErrorView);
    	if (getActivity() != null)
    	{
    		boolean finishOnClick = false;
    		if (mCurrentRssUrl.equals("http://www.newsportal.example/index.php?option=com_obrss&task=feed&id=5"))
    			finishOnClick = true;
    		
    		Utils.showOneButtonDialog(R.string.error, R.string.alert_parsing_error, getActivity(), finishOnClick);
    	}
    }
  }
	
	/**
	 * Runs on the UI thread after initFeed's own runnable has set mFeed, so initList now takes the
	 * display branch. Returns at once when onDestroy has already cleared mFrame.
	 */
	public void onFeedDownloaded()
	{
		if (mFrame == null)
			return;
		mDownloading = false;
		if (getActivity() != null)
			((EvleTecFragmentTabs)getActivity()).changeBackground();
		mSearchButton.setEnabled(true);
		mAdapter.stopThread();
		removeListFooterView();
		Utils.displayLog(TAG, "initlist feed downloaded");
		initList();
	}
	
	@Override
	public void connectionChanged(boolean connection)
	{
		super.connectionChanged(connection);
		// Rebuilds the list for the new state: the error image when offline, otherwise a download
		// or the loaded items.
		initList();
	}
	
	/** Starts the server thread when there is none, e.g. after onPause stopped and dropped it. */
	private void startServerRequestsThread()
	{
		if (mServerRequestsThread == null)
		{
			mServerRequestsThread = new AsynchronousServerRequestsThread(mServerListener);
			mServerRequestsThread.startThread();
		}
	}

	/**
	 * The spinner footer is removed only while it is one of the rows currently laid out. A
	 * NullPointerException from removeFooterView is caught and printed.
	 */
	private void removeListFooterView()
	{
	    int count = mListView.getChildCount();
        if (mListView != null && mBar != null && mListView.getAdapter() != null && mListView.getFooterViewsCount() > 0)
        {
        	for (int i = 0; i < count; i++)
        		if (mListView.getChildAt(i).equals(mBar))
        		{
        			try {
        				mListView.removeFooterView(mBar);
        			} catch (NullPointerException e) {
               		    e.printStackTrace();
        			}
        		}
        }
	}
	
	
	/**
	 * Called from the lifecycle, connectivity changes, downloads, refresh and searches. It clears
	 * the adapter and then either shows mFeeds or, when mFeed is null, adds the spinner footer and
	 * starts a download.
	 */
	public void initList()
	{
		View noButton = mFrame.findViewById(R.id.SearchNoResult);
		noButton.setVisibility(View.GONE);
		// A hidden list means the search form is waiting for its first search, so there is nothing
		// to load.
		if (mListView != null && mListView.getVisibility() != View.VISIBLE)
		{
			Utils.displayLog(TAG, "initlist returning");
			return;
		}

		if (getActivity() != null && !getActivity().isFinishing() && !getConnection())
		{
			noConnection();
			return;
		}

		// Removes the error image from whatever parent holds it before the list is shown again.
		if (mErrorView != null && mErrorView.getParent() != null)
		{
	        ViewGroup v = (ViewGroup)mErrorView.getParent();
	        v.removeView(mErrorView);
		}
        
		if (mAdapter != null)
			mAdapter.clear();
		
        	if (mFeed != null)
               	{
        	      	if (getActivity() != null)   			   
        	   	((EvleTecFragmentTabs)getActivity()).setMyAds(mAd, -1);

        		// An empty search result shows the no-result view instead of the list. An empty
        		// section feed goes to the other branch and shows an empty list.
        		if (mFeeds.isEmpty() && mIsSearch)
        		{
        			if (mFrame != null)
        			{
            			noButton = mFrame.findViewById(R.id.SearchNoResult);
            			noButton.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
            		if (mAdapter != null)
            			mAdapter.updateFeeds(mFeeds);
        	    	if (getActivity() != null && !getActivity().isFinishing())
        	    		mAdapter.startThread();
        		}
        	}
        	else
        	{
        		if (mListView != null && mBar != null)
        			mListView.addFooterView(mBar);
    	    	// The DownloadFeedThread constructor sets mDownloading, and the thread later
    	    	// reports to onFeedDownloaded or onError on the UI thread.
    	    	if (getActivity() != null && !getActivity().isFinishing())
    	    		new DownloadFeedThread(mCurrentRssUrl, this).start();
    	    	
        		if (mListView != null && mAdapter != null)
        			mListView.setAdapter(mAdapter);
        	}
        
	}
	
	private void noConnection()
	{
		Utils.displayLog(TAG, "noConnectivity");

    	if (getActivity() != null)
    		((EvleTecFragmentTabs)getActivity()).changeBackground();

		// A view can have only one parent, so the error image is detached first; addView would
		// throw if it still had one.
		if (mErrorView.getParent() != null)
		{
	        ViewGroup v = (ViewGroup)mErrorView.getParent();
	        v.removeView(mErrorView);
		}
		
        mFrame.addView(mErrorView);
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
	inflater.inflate(R.menu.update_news_menu, menu);
	// The search screen has no refresh action.
	if (mIsSearch)
	    menu.removeItem(R.id.itemUpdate);
	super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		boolean handled;
		if (item.getItemId() == R.id.itemUpdate)
		{    	

			// Refresh only acts while the spinner footer is not shown. Clearing mFeed makes
			// initList download the feed again.
			if (!mBar.isShown())
			{
				if (mAdapter != null)
					mAdapter.stopThread();
				if (mFeed != null)
					mFeed = null;
				Utils.displayLog(TAG, "menu");
				initList();
			}
			handled = super.onOptionsItemSelected(item);
		}
	
		else if (item.getItemId() == R.id.itemInfo)
		{
			((EvleTecFragmentTabs)getActivity()).updateTabWithInfo();
			handled = super.onOptionsItemSelected(item);
		}
		else if (item.getItemId() == R.id.itemSettings)
		{
			((EvleTecFragmentTabs)getActivity()).updateTabWithSettings();
			handled = super.onOptionsItemSelected(item);
		}
		else
			handled = super.onOptionsItemSelected(item);
		return handled;
    }

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		NewsFeedObject clickedFeed;
		boolean requestAccepted;
    	if (getActivity() != null && !getActivity().isFinishing() && !getConnection())
    	{
    		Utils.showOneButtonDialog(R.string.error, R.string.alert_no_network_upload_error, getActivity(),false);
    		return;
    	}
		// Positions past the end of mFeeds are ignored. For example, with an empty list and the
		// spinner footer showing, the footer is position 0 and the size is 0.
		if (mFeeds.size() > position)
		{
			clickedFeed = mFeeds.elementAt(position);
			if (!clickedFeed.pay)
			{
				showItemContent(clickedFeed);				
			}
		
			else if (getActivity() != null)
			{
				// Paid items need a server user first. With no stored user id, the code asks to
				// create a user, or to restore one when an unblocking code is stored. With a user
				// id, it asks for content access directly. Create and restore successes queue the
				// access request themselves.
				String userId = Utils.getUserIdFromPreferences(getActivity());
				String unblockingCode = Utils.getUnblockingCodeFromPreferences(getActivity());
				String udid = Utils.setDeviceId(getActivity());
				startServerRequestsThread();
				if (userId == null)
				{
					if (unblockingCode == null)
						requestAccepted = mServerRequestsThread.addCreateUserRequest(udid);
					else
						requestAccepted = mServerRequestsThread.addRestoreUserRequest(udid, unblockingCode);
				}
				else
					requestAccepted = mServerRequestsThread.addContentAccessRequest(userId, udid, clickedFeed.contentId);
			
				Utils.displayLog("IdentifyUserOnServerThread", "accepted = " + requestAccepted);
				// Only a queued request records the item and shows the progress dialog. Each
				// server callback dismisses that dialog.
				if (requestAccepted)
				{
					mCurrentlyVerifingContentPosition = position;
					mProgress = new ProgressDialog(getActivity());
					mProgress.setMessage(getString(R.string.please_wait));
					if (!getActivity().isFinishing())
						mProgress.show();
				}
			}
		}
	}
	
	private void showItemContent(NewsFeedObject clickedFeed)
	{
		// A non-empty category marks an item that links to another feed: it becomes the current
		// URL and opens in the news tab. Any other item opens ArticleDetailActivity with its
		// fields in a bundle.
		if (!clickedFeed.categoryName.equals(""))
		{
			mCurrentRssUrl = clickedFeed.linkToContent;
			Utils.displayLog(TAG, mCurrentRssUrl);
			((EvleTecFragmentTabs)getActivity()).updateNewsTab(mCurrentRssUrl);
		}
		else if (getActivity() != null && !getActivity().isFinishing())
		{
			String html = clickedFeed.description;
			Bundle b = new Bundle();
			b.putString("imageUrl", clickedFeed.thumbUri);
			b.putString("html", html);
			b.putString("title", clickedFeed.title);
			b.putString("date", clickedFeed.date);
			b.putString("video", clickedFeed.videoLink);
			b.putString("ad_video", clickedFeed.adVideoLink);
			Intent i = new Intent(getActivity(), ArticleDetailActivity.class);
			i.putExtra("detailsBundle", b);
			getActivity().startActivity(i);
		}
	}
	
	private void showBuySubscriptionAlert()
	{
		if (getActivity() != null)
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			ad.setTitle(R.string.atention);
			ad.setMessage(R.string.need_to_subscribe);
			// Yes asks the server to begin a transaction for the stored user id, restarting the
			// request thread if onPause stopped it.
			ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					String id = Utils.getUserIdFromPreferences(getActivity());
					startServerRequestsThread();
					mServerRequestsThread.addBeginTransactionRequest(id);
				}
			});
			ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
	    	if (!getActivity().isFinishing())
	    		ad.show();
		}
	}
	
	/**
	 * Runs on the download thread, called from DownloadFeedThread.run. It builds a NewsFeedObject
	 * per item and posts the result to the UI thread.
	 */
	public void initFeed(final RSSFeed feed)
	{
		final Vector<NewsFeedObject> feeds = new Vector<NewsFeedObject>();
		RSSAd ad = feed.getAd();
		
		if (ad != null)
		{
		    String adlink = ad.getAdLink();    
		    String adImg = ad.getAdImg();
		    // Tablet configurations use the ad's HD image instead of the normal one.
		    if (Utils.isTabletDevice(getResources().getConfiguration()))
				adImg = ad.getAdHDImg();

            mAd = new MyAd(adlink, adImg);
		}
		
		for (RSSItem item : feed.getItems())
		{
			String title = item.getTitle();
			Date data = item.getPubDate();
			String date = "";
			if (data != null)
			{
				Calendar c = Calendar.getInstance();
				c.setTime(data);
				// Hour and minute are zero-padded and the day of month is not. For example, hour 9
				// and minute 7 end in "09:07".
				int hour = c.get(Calendar.HOUR_OF_DAY);
				String hourString = "" + hour;
				if (hour < 10)
					hourString =  "0" + hour;
				int minute = c.get(Calendar.MINUTE);
				String minuteString = "" + minute;
				if (minute < 10)
					minuteString =  "0" + minute;
				date = getActivity().getString(Utils.getDayOfWeekName(c.get(Calendar.DAY_OF_WEEK))) + " " + c.get(Calendar.DAY_OF_MONTH) + " " + getActivity().getString(Utils.getMonhtName(c.get(Calendar.MONTH))) + " " + c.get(Calendar.YEAR) + " " + hourString +
						":" + minuteString;
			}
			String descr = item.getDescription();
			String thumb = "";
			if (descr != null)
			{
				// A thumbnail is taken from the description only when it contains exactly one
				// image tag, which splits it into two parts. The text up to the next quote is
				// kept, so `<img src="a/b.jpg" />` gives "a/b.jpg". A description with no image or
				// with two images leaves the thumbnail empty. Only a null description falls back
				// to the item's first thumbnail.
				String[] s = descr.split("img src=\"");
				if (s != null)
				{
					if (s.length == 2)
					{
						String tmp = s[1];
						thumb = tmp.substring(0, tmp.indexOf("\""));
					}
				}
			} 
			else if (!item.getThumbnails().isEmpty())
			    /* Get thumbnail URL as string */
				thumb = item.getThumbnails().get(0).toString();
			
			String thumbNameNoOs = "";
			if (thumb != null)
			{
				thumbNameNoOs = thumb.toString();
				if (thumbNameNoOs != null)
				{
					thumbNameNoOs = thumbNameNoOs.substring(thumbNameNoOs.lastIndexOf("//") + 1);
					thumbNameNoOs = thumbNameNoOs.replace('/', '_');
					thumbNameNoOs = thumbNameNoOs.replace('-', '_');
				}
			}
			String link = "";
			if (item.getLink() != null)
				link = item.getLink().toString() + Utils.getUrlParams(getActivity(), item.getLink().toString());
			String category = "";
			if (item.getCategory() != null)
				category = item.getCategory();
			
			boolean isPay = item.getPay();
			
			String video = "";
			if (item.getVideoLink() != null)
				video = item.getVideoLink() + Utils.getUrlParams(getActivity(), item.getVideoLink());
			String contentId = "";
			if (item.getContentId() != null)
				contentId = item.getContentId();
			String adVideoLink = "";
			if (item.getAdVideoLink() != null)
				adVideoLink = item.getAdVideoLink();
			feeds.add(new NewsFeedObject(title, date, thumb, thumbNameNoOs, link, descr, category, isPay, video,adVideoLink, contentId));
		}
		// The UI thread reads the feed and its list: both are handed over there, ahead of the listener.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				mFeed = feed;
				mFeeds = feeds;
			}
		});
	}
	
	/**
	 * Receives server replies on the server thread. UI work is posted through mHandler.
	 * Identification failures show errors, offer a new user or show a waiting time; successes
	 * continue the chain up to opening the item.
	 */
	private class MyServerListener implements AsynchronousServerRequestsListener
	{
		public void onError(String errorMessage)
		{
			Utils.displayLog("AsynchronousServerRequestsListener", "server error: " + errorMessage);
	    	if (getActivity() != null && !getActivity().isFinishing())
				errorInformation();
		}
		public void onErrorCode(GenericJSON.ErrorCode code, long needToWait)
		{
			Utils.displayLog("AsynchronousServerRequestsListener", "server error code: " + code);
			// A generic user error offers to create a new user, a device limit shows when a device
			// slot frees up, and any other code shows the generic error.
			if (code.equals(GenericJSON.ErrorCode.userGenericError))
				repeatIdentificationRequest();
			else if (code.equals(GenericJSON.ErrorCode.userMaximumDeviceReached))
				showUserMaxDeviceReached(needToWait);
			else
				errorInformation();
		}
		public void onException(Exception e)
		{
			Utils.displayLog("AsynchronousServerRequestsListener", "exception:");
			e.printStackTrace();
	    	if (getActivity() != null && !getActivity().isFinishing())
				errorInformation();
		}
	    public void onCreateUserSuccess(final CreateUserReply user)
		{
			Utils.displayLog(TAG, "create success. userId = " + user.getUserID());
	    	if (getActivity() != null && !getActivity().isFinishing())
			mHandler.post(new Runnable () {
	        	public void run()
	    		{
	        	if (mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				// A reply for a different device id is treated as an error. Otherwise the new id
				// and unblocking code are stored, and content access is requested for the item at
				// the recorded position.
				if (!user.getUdid().equals(Utils.setDeviceId(getActivity()))) // control if udid is the same
					errorInformation();
				else
				{
					Utils.putUserIdToPreferences(getActivity(), user.getUserID());
					Utils.putUnblockingCodeToPreferences(getActivity(), user.getUserCode());
					NewsFeedObject feedToShow = mFeeds.elementAt(mCurrentlyVerifingContentPosition);
					if (mServerRequestsThread != null) // null when onPause stopped it meanwhile
						mServerRequestsThread.addContentAccessRequest(user.getUserID(), user.getUdid(), feedToShow.contentId);
				}
	    		}
			});
		}
	    public void onRestoreUserSuccess(final RestoreUserReply user)
		{
			Utils.displayLog(TAG, "restore success. userId = " + user.getUserID());
	    	if (getActivity() != null && !getActivity().isFinishing())
			mHandler.post(new Runnable () {
	        	public void run()
	    		{
	        	if (mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				if (!user.getUdid().equals(Utils.setDeviceId(getActivity()))) // control if udid is the same
					errorInformation();
				else
				{
					// Only the user id is stored, since the unblocking code used for the restore
					// is already in preferences.
					Utils.putUserIdToPreferences(getActivity(), user.getUserID());
					NewsFeedObject feedToShow = mFeeds.elementAt(mCurrentlyVerifingContentPosition);
					if (mServerRequestsThread != null) // null when onPause stopped it meanwhile
						mServerRequestsThread.addContentAccessRequest(user.getUserID(), user.getUdid(), feedToShow.contentId);
				}
	    		}
			});
		}
	    public void onContentAccessSuccess(final ContentAccessReply user)
		{
			Utils.displayLog(TAG, "access success. granted = " + user.isAccessGranted());
	    	if (getActivity() != null && !getActivity().isFinishing())
			mHandler.post(new Runnable () {
	        	public void run()
	    		{
	        	if (mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				if (!user.getUdid().equals(Utils.setDeviceId(getActivity()))) // control if udid is the same
					errorInformation();
				else if (user.isAccessGranted())
				{
					// Clears the pending position, and opens the item only when the granted
					// content id matches the one clicked.
					NewsFeedObject feedToShow = mFeeds.elementAt(mCurrentlyVerifingContentPosition);
					mCurrentlyVerifingContentPosition = -1;
					if (feedToShow.contentId.equals(user.getContentID()))
						showItemContent(feedToShow);
				}
				else
					showBuySubscriptionAlert();
	    		}
			});
		}
	    /**
	     * Not posted to the UI thread. It builds three arrays indexed alike, one entry per
	     * product, plus the ids being bought, and starts JusticeBillingActivity with them in a
	     * bundle. An empty product list gives empty arrays.
	     */
	    public void onProductsListSuccess(final ProductsReply reply)
		{
	    	Bundle extras = new Bundle();
	    	List<ProductsReply.ProductsJson> prods = reply.getProducts();
	    	String[] ids = new String[prods.size()];
	    	String[] titles = new String[prods.size()];
	    	String[] prices = new String[prods.size()];
	    	
	    	for (int i = 0; i < prods.size(); i++)
			{
	    		ids[i] = prods.get(i).getProductID();
	    		titles[i] = prods.get(i).getTitle();
	    		prices[i] = prods.get(i).getAndroidPrice();
			}
	    	extras.putStringArray("productIDs", ids);
	    	extras.putStringArray("titles", titles);
	    	extras.putStringArray("androidPrices", prices);
	    	String[] s = reply.getBuyingProductID().toArray(new String[0]);
	    	extras.putStringArray("buyingProductID", s);
	    	Intent i = new Intent(getActivity(), JusticeBillingActivity.class);
	    	i.putExtra("transactionInfos", extras);
	    	startActivity(i);	
		}
		
		/**
		 * Posted to the UI thread, so any server callback can call it.
		 */
		private void errorInformation()
		{
	    	
			mHandler.post(new Runnable () {
	        	public void run()
	    		{
		        	if (mProgress != null && mProgress.isShowing())
						mProgress.dismiss();        		
		    	    Utils.showOneButtonDialog(R.string.error, R.string.error_verifying_user, getActivity(), false);
	    		}
			});
		}
		
		public void showUserMaxDeviceReached(final long needToWait)
		{
			mHandler.post(new Runnable () {
	        	public void run()
	    		{
					if (mProgress != null && mProgress.isShowing())
						mProgress.dismiss();
					String message = formatMaxDeviceDate(needToWait);
					if (getActivity() != null)
					{
						AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
						ad.setMessage(message);
						ad.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
							}
						});
						if (getActivity() != null)
	    		    		if (!getActivity().isFinishing()) 
	    		    			ad.show();
					}
	    		}
			});
		}
		
		/**
		 * needToWait is in seconds, so 90 gives now plus 90000 ms. Day, month, hour and minute are
		 * zero-padded, and Calendar.MONTH is zero-based, so a month value of 0 prints "01". The
		 * date and the time fill the two placeholders of the resource string.
		 */
		private String formatMaxDeviceDate(long needToWait)
		{
			long now = System.currentTimeMillis();
			long wait = now + needToWait * 1000;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(wait);
			int day = c.get(Calendar.DAY_OF_MONTH);
			String dayString = "" + day;
			if (day < 10)
				dayString = "0" + dayString;
			int month = c.get(Calendar.MONTH) + 1;
			String monthString = "" + month;
			if (month < 10)
				monthString = "0" + monthString;
			int hour = c.get(Calendar.HOUR_OF_DAY);
			String hourString = "" + hour;
			if (hour < 10)
				hourString = "0" + hourString;
			int minute = c.get(Calendar.MINUTE);
			String minuteString = "" + minute;
			if (minute < 10)
				minuteString = "0" + minuteString;
			
			String date = dayString + "/" + monthString + "/" + c.get(Calendar.YEAR);
			String hours = hourString + ":" + minuteString;
			String format = getString(R.string.maximum_device_reached);
			return String.format(format, date, hours);
		}
		
		/**
		 * Yes drops the stored unblocking code and asks to create a user. The pending position is
		 * not cleared on errors, so a successful create continues with the item that was clicked.
		 */
		private void repeatIdentificationRequest()
		{
			mHandler.post(new Runnable () {
	        	public void run()
	    		{
		        	if (mProgress != null && mProgress.isShowing())
						mProgress.dismiss();	        		
			        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
					ad.setTitle(R.string.error);
					ad.setMessage(R.string.want_new_user_id);
					ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							boolean requestAccepted;
							String udid = Utils.setDeviceId(getActivity());
							Utils.removeUnblockingCodeFromPreferences(getActivity());
							// onPause stops and drops the thread while this question may still be open.
							startServerRequestsThread();
							requestAccepted = mServerRequestsThread.addCreateUserRequest(udid);
							Utils.displayLog("IdentifyUserOnServerThread", "accepted = " + requestAccepted);
						}
					});
					ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					});
			    	if (getActivity() != null && !getActivity().isFinishing())
			    		ad.show();
	    		}
			});
		}		
	}
	
	/**
	 * Constructed on the UI thread, so mDownloading is set before start. The URL gets the extra
	 * parameters computed from mCurrentRssUrl, which is the same value initList passes in.
	 */
	private class DownloadFeedThread extends Thread
	{
		private FeedDownloaderListener mListener;
		private String uri;
	
		public DownloadFeedThread(String url, FeedDownloaderListener listener)
		{
			mListener = listener;
			mDownloading = true;
			uri = url;
			uri += Utils.getUrlParams(getActivity(),mCurrentRssUrl);
			Utils.displayLog(TAG, uri);
		}
	
		public void run()
		{
			Exception exception = null;
			try
			{
				RSSReader reader = new RSSReader();
				// initFeed posts its assignment to the handler before the listener runnable below,
				// and the handler runs them in order, so the listener always sees the new mFeed.
				initFeed(reader.load(uri));
			}
			catch (Exception e)
			{
				exception = e;
				e.printStackTrace();
			}
		
			// Any exception from loading or parsing is kept and reported through onError on the UI
			// thread instead of onFeedDownloaded.
			final Exception failure = exception;
		
			mHandler.post(new Runnable()
			{
				public void run()
				{
					if (failure != null)
						mListener.onError(failure);
					else
						mListener.onFeedDownloaded();
				}
			});
		}
	}
	
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.SearchInitDate:
			DatePickerFragment ddf = 
			DatePickerFragment.newInstance(getActivity(), R.string.set_date);
			ddf.setDataPickerFragmentListener(new DatePickerFragment.DataPickerFragmentListener(){

				@Override
				public void onDatePicked(int day, int month, int year) {
					// A picked date is accepted only when it is not in the future and keeps the
					// start date no later than the end date. It is shown zero-padded, so day 5
					// becomes "05".
					if (!futureDate(day, month, year) && initDateLessThanEndDate("init", day, month, year))
					{
						String dayString = "" + day;
						if (day < 10)
							dayString = "0" + dayString;
						String monthString = "" + month;
						if (month < 10)
							monthString = "0" + monthString;
						mInitDateTextView.setText(String.format("%s/%s/%d", dayString, monthString, year));
					}
				}
			});
			ddf.show(getFragmentManager(), "init date picker");
			break;
		case R.id.SearchEndDate:
			DatePickerFragment dpf = 
			DatePickerFragment.newInstance(getActivity(), R.string.set_date);
			dpf.setDataPickerFragmentListener(new DatePickerFragment.DataPickerFragmentListener(){

				@Override
				public void onDatePicked(int day, int month, int year) {
					
					if (!futureDate(day, month, year) && initDateLessThanEndDate("end", day, month, year))
					{
						String dayString = "" + day;
						if (day < 10)
							dayString = "0" + dayString;
						String monthString = "" + month;
						if (month < 10)
							monthString = "0" + monthString;
						mEndDateTextView.setText(String.format("%s/%s/%d", dayString, monthString, year));
					}
				}
			});
			dpf.show(getFragmentManager(), "end date picker");
			break;
		case R.id.search_go_btn:
			doSearch();
			break;
		case R.id.SearchDateReset:
			mInitDateTextView.setText("");
			mEndDateTextView.setText("");
			break;
		default:
			break;
		}
	}
	
	/**
	 * who is "init" or "end" and says which field the picked date would replace. When the other
	 * field is empty there is nothing to compare and it returns true. Equal dates pass, and text
	 * that fails to parse gives false.
	 */
	private boolean initDateLessThanEndDate(String who, int day, int month, int year)
	{
		boolean result = true;
		String init = mInitDateTextView.getText().toString();
		String end = mEndDateTextView.getText().toString();
		
		if (who.equals("init"))
		{
			if (end.equals(""))
				return result;
			init = "" + day + "/" + month + "/" + year;
		}
		if (who.equals("end"))
		{
			if (init.equals(""))
				return result;
			end = "" + day + "/" + month + "/" + year;
		}
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		try
		{
			Date initDate = format.parse(init);
			Date endDate = format.parse(end);
			if (initDate.before(endDate) || initDate.equals(endDate))
				result = true;
			else
				result = false;
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	private boolean futureDate(int day, int month, int year)
	{
		Calendar c = Calendar.getInstance();
		Date today = c.getTime();
		// The listener's month is one-based, so one is subtracted for GregorianCalendar. The
		// candidate is midnight at the start of that day, so today's date is never counted as
		// future.
		Calendar candidate = new GregorianCalendar(year, month-1, day);
		return today.before(candidate.getTime());
	}
	
	/**
	 * Dates arrive as the field text with slashes removed, and the keyword is URI-encoded.
	 * Clearing mFeed makes initList download the new URL.
	 */
	private void downloadSearchFeed(String keyword, String initDate, String endDate)
	{
		String url = "http://www.newsportal.example/index.php?option=com_obrss&task=feed&id=6";
		if (!initDate.equals(""))
			url += "&from=" + initDate;
		if (!endDate.equals(""))
			url += "&to=" + endDate;
		if (!keyword.equals(""))
			url += "&search_rss=" + Uri.encode(keyword);

		Utils.displayLog(TAG, "search url = " + url);
		mCurrentRssUrl = url;
		mFeed = null;
		initList();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {	
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Clearing the field, or leaving only spaces, empties the list and hides the no-result
		// view.
		if (s.toString().trim().equals(""))
		{
			mFrame.findViewById(R.id.SearchNoResult).setVisibility(View.GONE);
			mAdapter.clear();
			mListView.invalidateViews();
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId,
			KeyEvent event) {
		boolean result = false;
	    // Enter key events are reported as handled. A search starts only from the search button.
	    if (event!=null&& (event.getKeyCode() ==KeyEvent.KEYCODE_ENTER))
	    {
	        Utils.displayLog(TAG, "editorAction is null = " + (event == null));
	        result = true;
	    }
	    return result;
	} 
	
	private void doSearch()
	{
		String keyword = mSearchEditText.getText().toString();
		// Trailing spaces are cut, and the remaining spaces become hyphens, so "red car " is sent
		// as "red-car".
		while (keyword.endsWith(" "))
			keyword = keyword.substring(0, keyword.length() - 1);
		
		if (keyword.trim().equals("") && mInitDateTextView.getText().equals("") && mEndDateTextView.getText().equals(""))
			Utils.showOneButtonDialog(R.string.error, R.string.alert_keyword_empty, getActivity(), false);
		else
		{
			if (!keyword.trim().equals(""))
				keyword = keyword.replace(' ', '-');
			String initDate = mInitDateTextView.getText().toString().replace("/", "");
			String endDate = mEndDateTextView.getText().toString().replace("/", "");
			if (mAdapter != null)
				mAdapter.stopThread();
			// Stays disabled until onFeedDownloaded or onError re-enables it, so no second search
			// starts during a download.
			mSearchButton.setEnabled(false);
			// Making the list visible is needed first, because initList returns early while the
			// list is hidden.
			mListView.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
			downloadSearchFeed(keyword, initDate, endDate);
		}
	}
}
