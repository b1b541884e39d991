/*
 * Shows a banner that is either a house ad, an image fetched by MyAdsDownloader, or an AdMob
 * banner when no house ad arrives. loadAd puts a fresh placeholder layout in place, starts the
 * downloader thread on first use and hands it the request. The downloader answers through
 * MyAdsListener on its own thread, and both callbacks move their work to the UI thread with
 * runOnUiThread. putAdInLayout hides the placeholder and adds whichever ad view arrived, centered.
 * stopLoadingAd ends the thread and destroyAdView frees the AdMob view; the context must be an
 * Activity.
 */
package it.evletec.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import it.evletec.android.R;

import calnetix.CommonConstantsAndPaths;
import calnetix.Utils;

public class AdsView extends FrameLayout implements MyAdsListener{

	private Activity mActivity;
	
	private LinearLayout mMyAdsView;
	private AdView mGoogleAdsView;
	
	private MyAdsDownloader mMyAdsDownloader;
	
	/**
	 * Banner size in pixels: the AdSize in dp times screen density, e.g. a 320x50 BANNER at
	 * density 2.0 gives 640x100.
	 */
	private float mWidth;
	private float mHeight;
	
	public AdsView (Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    
        // A context that is not an Activity makes this cast throw ClassCastException.
        mActivity = (Activity)context;
        
        if(mMyAdsView == null)
        {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            
            AdSize adSize = AdSize.BANNER;
            
            // Tablets get the wider leaderboard size; setGoogleAds makes the same choice so both
            // ad kinds match.
            if(Utils.isTabletDevice(getResources().getConfiguration()))
            	adSize = AdSize.IAB_LEADERBOARD;
            
            mWidth = adSize.getWidth() * dm.density;
            mHeight = adSize.getHeight() * dm.density;
            
            Utils.displayLog("ADS mWidth = ", "" + adSize.getWidth());
            Utils.displayLog("ADS mHeight = ", "" + adSize.getHeight());
            
            // The inflated layout is the placeholder shown until an ad is placed; it holds the
            // AdsDefaultContent view.
            FrameLayout adView = (FrameLayout)mActivity.getLayoutInflater().inflate(R.layout.ads_banner, null);
    		
    		adView.setBackgroundColor(Color.WHITE);
    		
    		addView(adView);
    		        	
            mMyAdsView = new LinearLayout(mActivity);
            
            // The tag holds the link set in onAdPresent; a click opens it with ACTION_VIEW, and a
            // null or empty tag is ignored.
            mMyAdsView.setOnClickListener(new View.OnClickListener() 
            {
				@Override
				public void onClick(View v) 
				{
					if(v.getTag() != null && !((String)v.getTag()).equals(""))
					{
						Uri uri = Uri.parse((String)v.getTag());

						if(uri != null)
						{
							Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW, uri);
						    mActivity.startActivity(myWebLink);						
						}
					}
				}
			});
          
        }
    }
	
	/**
	 * Each call replaces the banner layout with a fresh one, whose placeholder shows until an ad
	 * arrives or AdMob fails.
	 */
	public void loadAd(MyAd ad, int idTab)
	{
		FrameLayout newAdView = (FrameLayout)mActivity.getLayoutInflater().inflate(R.layout.ads_banner, null);
		this.removeAllViews();
		addView(newAdView);
		
		// The downloader is created and started once, then reused by later calls until
		// stopLoadingAd drops it.
		if(mMyAdsDownloader == null && !mActivity.isFinishing())
		{
			mMyAdsDownloader = new MyAdsDownloader(this);
			
			if(!mActivity.isFinishing())
				mMyAdsDownloader.startThread();
		}
		
		if(mMyAdsView != null)
			this.removeView(mMyAdsView);
		
		if(mGoogleAdsView != null)
			this.removeView(mGoogleAdsView);
			
		// The downloader ignores this request while an earlier one is still pending.
		if(mMyAdsDownloader != null)
		{
			mMyAdsDownloader.restartThread(ad,idTab);
		}
	}
	
	/**
	 * Nulling mMyAdsView makes any later onAdPresent skip placing the house ad.
	 */
	public void destroyAdView()
	{
		if(mGoogleAdsView != null)
		{
            mGoogleAdsView.stopLoading();

            mGoogleAdsView.destroy(); 
            mGoogleAdsView = null;           
		}
		
		mMyAdsView = null;		
	}
	
	/**
	 * Dropping the reference makes the next loadAd build and start a new thread, since a finished
	 * Thread cannot be started again.
	 */
	public void stopLoadingAd()
	{
		if(mMyAdsDownloader != null)
			mMyAdsDownloader.stopThread();
		mMyAdsDownloader = null;
	}
	
	/**
	 * Called on the downloader thread; building the AdMob view must happen on the UI thread.
	 */
	@Override
	public void onAdNotPresent()
	{
		mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				setGoogleAds();
			}
		});
	}
	
	@Override
	public void onAdPresent(final String link, final Bitmap bmpIcon)
	{
		mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The image is sized to the banner's pixel size and shows the icon as its
				// background; the link goes on the container so its click listener can open it.
				setVisibility(View.VISIBLE);
				
				ImageView image = new ImageView(mActivity);
				
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)mWidth, (int)mHeight);
	        	llp.gravity = Gravity.CENTER;
	        	image.setLayoutParams(llp);
	        	
	        	Drawable dr = new BitmapDrawable(bmpIcon);
	        	
	        	image.setBackgroundDrawable(dr);
	        	
	        	if(mMyAdsView != null)
	        	{
	        		mMyAdsView.setTag(link);
	        		mMyAdsView.removeAllViews();
	        		mMyAdsView.addView(image);
	        		putAdInLayout(mMyAdsView);
	        	}
			}
		});
		
	}
	
	/**
	 * Each call builds a new AdView and starts a new request.
	 */
	private void setGoogleAds()
	{
		AdSize adSize = AdSize.BANNER;
        
        if(Utils.isTabletDevice(getResources().getConfiguration()))
        	adSize = AdSize.IAB_LEADERBOARD;
		
        Utils.displayLog("ADS banner width = ", "" + adSize.getWidth());
        Utils.displayLog("ADS banner height = ", "" + adSize.getHeight());
        
		mGoogleAdsView = new AdView(mActivity, adSize, CommonConstantsAndPaths.adMobPublisherId);
		mGoogleAdsView.setAdListener(new AdListener() {
			
			@Override
			public void onReceiveAd(Ad arg0) {
				setVisibility(View.VISIBLE);
				putAdInLayout(mGoogleAdsView);
			}
			
			@Override
			public void onPresentScreen(Ad arg0) {}
			
			@Override
			public void onLeaveApplication(Ad arg0) {}
			
			@Override
			public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {
				// On failure the placeholder is made visible again.
				findViewById(R.id.AdsDefaultContent).setVisibility(View.VISIBLE);		
			}
			
			@Override
			public void onDismissScreen(Ad arg0) {}
		});
		
		AdRequest adMobAdRequest=new AdRequest();
        // In testing mode the request is marked for the configured test device.
        if(CommonConstantsAndPaths.adsTestingMode)
        	adMobAdRequest.addTestDevice(CommonConstantsAndPaths.adsTestingDevice);
        mGoogleAdsView.loadAd(adMobAdRequest);
	}
	
	/**
	 * Shared by both ad paths, so the same centered layout applies to the house ad and the AdMob
	 * banner.
	 */
	private void putAdInLayout(View ad)
	{
		findViewById(R.id.AdsDefaultContent).setVisibility(View.GONE);
		
		FrameLayout.LayoutParams rlp;

		rlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
		rlp.gravity = Gravity.CENTER;
		
		if(ad != null)
		{
			ad.setLayoutParams(rlp);
			
			// A view that still has a parent must be detached first, because addView throws
			// IllegalStateException for a child that already has one.
			if(ad.getParent() != null)
			{
				FrameLayout v = (FrameLayout)ad.getParent();
				v.removeView(ad);
			}			
			addView(ad);
		}
	}
}
