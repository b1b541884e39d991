// Stand-in for the AdMob SDK (com.google.ads): an ad service that is not part of this app; this
// stand-in never receives an ad.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

/**
 * Banner view. It never gets an ad: each loadAd reports onFailedToReceiveAd(this, NO_FILL) to the
 * listener, posted on the main thread as the real SDK calls back later, not from inside loadAd.
 * stopLoading and destroy drop a report not yet delivered.
 */
public class AdView extends RelativeLayout implements Ad
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mListener;

	private final Runnable mNoFill = new Runnable()
	{
		public void run()
		{
			if (mListener != null)
				mListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
		}
	};

	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		// The size and ad unit id are ignored here, unlike the SDK.
		super(activity);
	}

	public void setAdListener(AdListener listener)
	{
		mListener = listener;
	}

	public void loadAd(AdRequest request)
	{
		mHandler.post(mNoFill);
	}

	public void stopLoading()
	{
		mHandler.removeCallbacks(mNoFill);
	}

	public void destroy()
	{
		stopLoading();
		mListener = null;
	}
}
