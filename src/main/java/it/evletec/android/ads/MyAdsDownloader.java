/*
 * Runs a worker thread that sleeps on lock until restartThread posts a request, then fetches the
 * ad icon over HTTP, reports to the listener and waits again. requestPresent and mAd are set under
 * lock; stopThread is volatile so it can be set without the lock and checked between blocking
 * steps. stopThread also notifies the lock, so a waiting thread wakes and leaves run. Listener
 * callbacks run on this worker thread, not the UI thread.
 */
package it.evletec.android.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import calnetix.Utils;

public class MyAdsDownloader extends Thread
{
	private MyAdsListener mListener;
	private  MyAd mAd;
	private final String TAG = "MyAdsDownloader";
	private volatile boolean stopThread = false;
	private Object lock = new Object();
	private boolean requestPresent;
    HttpClient mClient;
	
    public MyAdsDownloader(MyAdsListener listener)
    {
    	mListener = listener;
    	mClient = Utils.getHttpClientInstance();
    }
    
	@Override
	public void run()
	{
		while(!stopThread)
		{
			while (!requestPresent && !stopThread)
			{
				synchronized(lock)
				{
					try 
					{
						// Checked again under the lock because the flags can change between the
						// outer test and taking the lock; without this, a notify sent in that gap
						// would be missed and the wait would never end.
						if (!requestPresent && !stopThread)
						{
							Utils.displayLog(TAG, "waiting");
							lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}//end while
			
			if (!stopThread)
			{
				Utils.displayLog(TAG, "downloading");
				
				// A request that carries an ad only needs its icon; otherwise downloadAd supplies
				// the ad and it is kept in mAd.
				if( mAd != null)
				{
					Bitmap tempBmp = downloadIcon();
					
					// Stop is checked after each blocking download so no callback is made once
					// stopThread has been called.
					if(stopThread)
					{
						Utils.displayLog(TAG, "stopping2");
						return;
					}
					
					if (tempBmp != null && !stopThread)
					{
						mListener.onAdPresent(mAd.getAdsContentLink(), tempBmp);
					}
					else
					{
						mListener.onAdNotPresent();
					}
				}
				else
				{
					mAd = downloadAd();
			
					if(stopThread)
					{
						Utils.displayLog(TAG, "stopping3");
						return;
					}
					
					if(mAd != null)
					{
						Bitmap tempBmp = downloadIcon();
						
						if(stopThread)
						{
							Utils.displayLog(TAG, "stopping4");
							return;
						}
						
						if (tempBmp != null && !stopThread)
						{
							mListener.onAdPresent(mAd.getAdsContentLink(), tempBmp);
						}
						else
						{
							mListener.onAdNotPresent();
						}
					}
					else
					{
						mListener.onAdNotPresent();					
					}
				}		
				
				// Clearing the flag under the lock is what lets the next restartThread be
				// accepted.
				synchronized(lock)
				{
					Utils.displayLog(TAG, "requestPresent false");
					requestPresent = false;
				}
			}
			else
			{
				Utils.displayLog(TAG, "stopping1");
				break;
			}
		}//end while
	}
	
	public void startThread()
	{
		Utils.displayLog(TAG, "starting");
		this.start();
	}
	
	public void stopThread()
	{
		stopThread = true;
		
		synchronized(lock)
		{
			Utils.displayLog(TAG, "notify of stop");
			lock.notifyAll();
		}
	}
	
	/**
	 * While a request is pending, a new one is dropped rather than queued.
	 */
	public void restartThread(final MyAd ad, int tabId)
	{
		Utils.displayLog(TAG, "restart1");
		synchronized(lock)
		{
			Utils.displayLog(TAG, "restart2");
			if (!requestPresent)
			{			
				requestPresent = true;
				mAd = ad;
				Utils.displayLog(TAG, "requestPresent true"); 
				lock.notifyAll();
			}
		}
	}
	
	private Bitmap downloadIcon()
	{
		Bitmap tempBitmap = null;
		Uri uri;
		String url = mAd.getAdsIconLink();
		if(url == null)
			return tempBitmap;
		
		// Spaces are encoded because URI.create rejects them, e.g. "my icon.png" becomes
		// "my%20icon.png".
		uri = Uri.parse(url.replace(" ", "%20"));
		
		try
		{
			HttpGet httpGet = new HttpGet();
			httpGet.setURI(URI.create(uri.toString()));
			HttpResponse response = mClient.execute(httpGet);
			
			// Any status other than 200 aborts the request, and any error leaves the result null,
			// which the caller reports as onAdNotPresent.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				InputStream is = response.getEntity().getContent();
				
				if(is != null)
				{
					byte[] bytes = Utils.convertInputStreamToByteArray(is);
					
					if(bytes != null)
						tempBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
			}
			else
				httpGet.abort();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		return tempBitmap;
	}
	
	private MyAd downloadAd()
	{
		MyAd tmpAd = null;
		
		
		
		
		return tmpAd;
	}
}
