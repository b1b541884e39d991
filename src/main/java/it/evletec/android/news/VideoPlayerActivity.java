/*
 * Plays an optional ad URL and then a content URL passed in the intent, streaming each in an
 * HCSVideoView. If the view reports an error, a background thread downloads the content into a
 * local file, shows its progress, and then plays that file. The activity also starts and binds the
 * KeepPlay service; once a video is prepared and the service reports a media player, the service's
 * streaming is stopped and the activity unbinds. onDestroy sets a flag that ends the download and
 * cancels the post-download playback.
 */
package it.evletec.android.news;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;

import it.evletec.android.R;
import it.evletec.android.ads.AdsView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import calnetix.CommonConstantsAndPaths;
import calnetix.Utils;

public class VideoPlayerActivity extends Activity
{
    /**
     * pathToPlay picks what startVideo plays: the ad URL, the content URL, or null to mean the
     * downloaded file.
     */
    private String mUrlContent, mUrlAd, pathToPlay;
    private Handler mHandler;
    /**
     * Set only in onDestroy; the download loop and DownloadThread.run read it to stop and to skip
     * playback.
     */
    private boolean mIsInterrupted;
    private DownloadThread mDownloadThread;
    private ProgressBar progressBar;
    /**
     * Set by DownloadThread before it downloads; startVideo plays it only when pathToPlay is null.
     */
    private File downloadingMediaFile;
    private AdsView mAdsView;
	private MyServiceConnection mConnection;
	/**
	 * Null until onServiceConnected, and null again after onPrepared unbinds or the service
	 * disconnects.
	 */
	private KeepPlay serviceBinder; 
	private boolean serviceBinded = false;

	 @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mConnection = new MyServiceConnection();
		Intent bindIntent = new Intent(this,KeepPlay.class);
		// A started service keeps running after unbinding until it is stopped, so the later
		// unbindService calls do not end it.
		startService(bindIntent);
		bindService(bindIntent,mConnection,Context.BIND_AUTO_CREATE);
		setContentView(R.layout.video_player_layout);
		mAdsView= (AdsView) findViewById(R.id.VideoPlayerAdsBanner);
		
		progressBar = (ProgressBar) findViewById(R.id.loading);
		mHandler = new Handler();
		mIsInterrupted = false;
		mUrlContent = getIntent().getStringExtra("video_link");
		mUrlAd = getIntent().getStringExtra("ad_video_link");
		Log.e("URL",mUrlContent);
		
		try
		{
			Float.parseFloat(Build.VERSION.RELEASE);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		// A missing or empty ad URL plays the content straight away.
		if(mUrlAd == null || mUrlAd.equals("")) 
			pathToPlay = mUrlContent;
		else
			pathToPlay = mUrlAd;
			
		startVideo();
	}
	
	 private void clearNotification()
		{
			NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notManager.cancelAll();
		}
	 @Override
		protected void onResume() 
		{
			super.onResume();
			if (mAdsView!=null) 
				mAdsView.loadAd(null, -1); 
		}
		
	
	protected void onPause() 
	{
		super.onPause();
		if(serviceBinder!=null)
			serviceBinder.setListener(null);
		
		if (mAdsView!=null) mAdsView.stopLoadingAd();
    }
	/**
	 * In URL mode, only the content gets a MediaController, so the ad plays without controls.
	 */
	public void startVideo()
	{
		findViewById(R.id.videoView).setVisibility(View.VISIBLE);
		findViewById(R.id.frameDownload).setVisibility(View.INVISIBLE);

		if(pathToPlay!=null)
		{
			HCSVideoView vv = (HCSVideoView) findViewById(R.id.videoView);

			vv.setVideoURI(Uri.parse(pathToPlay));
			if(pathToPlay.equals(mUrlContent))
			{
				MediaController mc = new MediaController(this);
				vv.setMediaController(mc);
			}
			vv.start();
			
			vv.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				// Any stream error, even one on the ad, drops to downloading the content.
				// Returning true marks the error handled, so no completion callback follows.
				public boolean onError(MediaPlayer mp, int what, int extra) {
					pathToPlay=null;
					mDownloadThread = new DownloadThread(mUrlContent);
					mDownloadThread.start();
					findViewById(R.id.loading).setVisibility(View.GONE);
					return true;
				}	
			});
			
			vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp) 
				{
					Log.i("PDF","PD");
					findViewById(R.id.loading).setVisibility(View.GONE);
					// If the service connects only after the video is prepared, its player is not
					// stopped here.
					if(serviceBinder!=null)
					{
						Log.i("PDF","serviceBinder");
						if(serviceBinder.getMediaPlayer()!=null)
						{
							serviceBinder.stopStreamingAudio();
							clearNotification();
							unbindService(mConnection);
							serviceBinder= null;
						}
					}
				}
			});
			
			vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			{

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Clearing mUrlAd keeps a later completion of the content from matching the ad
					// and looping.
					if(pathToPlay!=null && pathToPlay.equals(mUrlAd))
					{
						pathToPlay = mUrlContent;
						mUrlAd="";
						startVideo();
					}
				}
				
			});
			
		}
		else
		{
			// File mode is reached only after a download has set pathToPlay to null.
			if(downloadingMediaFile!=null)
			{
				HCSVideoView vv = (HCSVideoView) findViewById(R.id.videoView);
				vv.setVideoPath(downloadingMediaFile.getAbsolutePath());
				Utils.displayLog("VideoPlayer", "path = "+pathToPlay);
				Utils.displayLog("VideoPlayer", "content = "+mUrlContent);
				if(pathToPlay!=null && mUrlContent!=null)
				{
					if(pathToPlay.equals(mUrlContent))
					{
						MediaController mc = new MediaController(this);
						vv.setMediaController(mc);
					}
				}
				vv.start();
					
			}
		}
	}
	
	/**
	 * Runs the whole download off the main thread and posts startVideo back through mHandler
	 * unless the activity was destroyed.
	 */
	public class DownloadThread extends Thread {

		private static final int FILE_WRITE_RATE = 16384;

		private String mediaUrl;
		private long totalSize;

		public DownloadThread(String mediaUrl) {
			this.mediaUrl = mediaUrl;
		}

		public void run() {
			if (downloadAudioIncrement()) {
				if (!mIsInterrupted) {
					mHandler.post(new Runnable() {
						public void run() {
							startVideo();
						}
					});
				}
			}
		}

		/**
		 * Sends a separate GET just to read Content-Length, with 10 s timeouts and up to 3
		 * retries. It returns 0 for a bad URI or a failed request, and the entity gives a negative
		 * length when the server sends none.
		 */
		private long getLength(String url)
		{
			long length=0;
			DefaultHttpClient mHttpClient=new DefaultHttpClient();
			DefaultHttpRequestRetryHandler retryhandler = new DefaultHttpRequestRetryHandler(3, true);
			HttpParams params = mHttpClient.getParams(); 
			HttpConnectionParams.setSoTimeout(params, 10000); 
			HttpConnectionParams.setConnectionTimeout(params, 10000); 
			mHttpClient.setHttpRequestRetryHandler(retryhandler);
			HttpGet mHttpGet= new HttpGet();
			URI uri;
			try
			{
				uri = new URI(url);
			}
			catch (URISyntaxException e)
			{
				return length;
			}
			mHttpGet.setURI(uri);
			mHttpGet.setParams(params);
			HttpResponse response;
			try
			{
				response = mHttpClient.execute(mHttpGet);
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
				return length;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return length;
			}
			length = response.getEntity().getContentLength();
			// Only the length is wanted: the body is not read and the connection is let go.
			mHttpGet.abort();
			return length;
		}
		
		/**
		 * The target file is deleted and recreated empty, so alreadyDownloaded is 0 and get() is
		 * called without a Range header and expects a 200. It returns false if the folder or file
		 * cannot be made, the stream cannot be opened, or a read fails.
		 */
		private boolean downloadAudioIncrement()
		{
			InputStream stream = null;
			File fileDir = new File(CommonConstantsAndPaths.appPath);
			if (!fileDir.exists())
			{
				// Gives up only when the folder cannot be made.
				if (!fileDir.mkdirs())
					return false;
			}
			
			downloadingMediaFile = new File(fileDir, "streaming.mp4");

			if (downloadingMediaFile.exists())
				downloadingMediaFile.delete();

			try
			{
				downloadingMediaFile.createNewFile();
			}
			catch (IOException e2)
			{
				return false;
			}
			long alreadyDownloaded = 0L;
			totalSize=getLength(mediaUrl);
		

			// Never true for the file just created empty: a length of 0 is a failed request.
			if (totalSize > 0 && downloadingMediaFile.exists() && downloadingMediaFile.length() == totalSize)
			{
				return true;
			}
			else
			{
				if (downloadingMediaFile.exists())
					alreadyDownloaded = downloadingMediaFile.length();

				// One attempt plus up to two retries
				int nt = 0;
				stream = get(mediaUrl, alreadyDownloaded, -1);
				while (nt < 2 && stream == null)
				{
					try {
						Thread.sleep(100);
					} catch (Exception e) {}
					stream = get(mediaUrl, alreadyDownloaded, -1);
					nt++;
				}
				if (stream == null)
					return false;

				FileOutputStream out;
				try
				{
					// With an offset of 0 the file is overwritten; otherwise it is appended to.
					out = (alreadyDownloaded == 0) ? new FileOutputStream(downloadingMediaFile)
							: new FileOutputStream(downloadingMediaFile, true);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					return false;
				}
				byte buf[] = new byte[FILE_WRITE_RATE];
				int numread;
				int failread = 0;
				long currentSize = alreadyDownloaded;
				
				Runnable progressUpdater = new Runnable() {
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
						findViewById(R.id.frameDownload).setVisibility(View.VISIBLE);
						findViewById(R.id.videoView).setVisibility(View.GONE);
					}
				};
				// The first post swaps the video view for the download frame before any bytes
				// arrive.
				mHandler.post(progressUpdater);
				
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

				// A partial wake lock keeps the CPU running while the screen is off; it is
				// released on both the read-error path and the normal exit.
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyTag");
				wl.acquire();

				do
				{
					try
					{
						// A -1 read jumps to the loop test, which ends the loop because numread is
						// negative.
						if ( (numread = stream.read(buf)) < 0)
						{
							failread++;
							continue;
						}
						failread = 0;

						out.write(buf, 0, numread);

					}
					catch (IOException e)
					{
						e.printStackTrace();
						wl.release();
						try
						{
							out.close();
							stream.close();
						}
						catch (IOException e1) {}
						return false;
					}
					currentSize += numread;
					// Example: 1638400 bytes saved gives progress 1638 against a maximum of 5000
					// for a total of 5000000 bytes. One UI update is posted per 16 KB chunk.
					final int sizeP = (int) (currentSize / 1000);

					mHandler.post(new Runnable() {
						public void run() {

							progressBar.setMax((int) (totalSize / 1000));
							progressBar.setProgress(sizeP);

							progressBar.setVisibility(View.VISIBLE);
							findViewById(R.id.frameDownload).setVisibility(View.VISIBLE);
							findViewById(R.id.videoView).setVisibility(View.GONE);

						}
					});

				}
				while ((numread >= 0) && (failread < 3) && (!mIsInterrupted));

				// Also reached after an interruption, so true is returned, and run() then checks
				// the flag before playing.
				wl.release();

				try
				{
					stream.close();
					out.close();
					return true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return false;
				}

			}

		}

		/**
		 * Returns null for a bad URI, a failed request, an unexpected status or an unreadable
		 * body. With start 1000 and end -1, the Range header is "bytes= 1000-" and a 206 is
		 * expected.
		 */
		private InputStream get(String url, long start, long end)
		{
			DefaultHttpClient mHttpClient = new DefaultHttpClient();
			Log.d("InputStream get", "Get " + url);
			DefaultHttpRequestRetryHandler retryhandler = new DefaultHttpRequestRetryHandler(3, true);
			HttpParams params = mHttpClient.getParams();
			HttpConnectionParams.setSoTimeout(params, 10000);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			mHttpClient.setHttpRequestRetryHandler(retryhandler);
			HttpGet mHttpGet = new HttpGet();

			URI uri;
			try
			{
				uri = new URI(url);
			}
			catch (URISyntaxException e)
			{
				return null;
			}
			mHttpGet.setURI(uri);
			int expectedStatus = HttpStatus.SC_OK;
			mHttpGet.setParams(params);
			HttpResponse response;

			try
			{
				if (start > 0)
				{
					String extraString = "bytes= " + start + "-";
					if (end >= 0)
						extraString += "" + end;
					mHttpGet.addHeader("Range", extraString);
					expectedStatus = HttpStatus.SC_PARTIAL_CONTENT;
				}

				response = mHttpClient.execute(mHttpGet);
			}
			catch (Exception e)
			{
				return null;
			}

			int statusCode = response.getStatusLine().getStatusCode();

			// If the server ignored the range request, skip the already downloaded bytes
			long readFrom = 0;
			if (statusCode != expectedStatus)
			{
				// A 200 reply to a range request carries the whole body, so the bytes already
				// saved are skipped here; any other status carries no video.
				if (statusCode == HttpStatus.SC_OK && expectedStatus == HttpStatus.SC_PARTIAL_CONTENT)
					readFrom = start;
				else
					return null;
			}

			HttpEntity responseEntity = response.getEntity();
			InputStream res = null;
			try
			{
				res = responseEntity.getContent();
				if (readFrom > 0)
					res.skip(readFrom);
			}
			catch (IllegalStateException e)
			{
				res = null;

			}
			catch (IOException e)
			{
				res = null;

			}

			return res;
		}
	}

	
	@Override
	public void onDestroy()
	{
		// Stops the download loop after its current read and cancels the startVideo that run()
		// would post.
		mIsInterrupted = true;
		if(mAdsView!=null) mAdsView.destroyAdView();
		mAdsView=null;
		Utils.displayLog("Detail", "onDestroy");
		// onPrepared has already unbound when it cleared serviceBinder.
		if(serviceBinder!=null)
			unbindService(mConnection);
		HCSVideoView vv = (HCSVideoView) findViewById(R.id.videoView);
		vv.destroy();
		super.onDestroy();
		
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The cast requires the binder from KeepPlay.MyBinder, which is only available when the
	 * service runs in this process.
	 */
	public class MyServiceConnection implements ServiceConnection
	{

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) 
			{
				serviceBinder = ((KeepPlay.MyBinder) service).getService();
				serviceBinded=true;
			}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBinder=null;
			serviceBinded=false;
		}
	}
}
