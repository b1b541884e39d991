/*
 * Downloads a media URL into a local file on a background thread, and has the main thread play
 * growing copies of that file while the download runs. After each saved chunk, the download thread
 * posts a check to the main thread. The first check that finds at least 750 thousand bytes saved
 * starts a MediaPlayer on a numbered copy in the cache folder. Later checks that find playback
 * within 500 ms of the copy's end make a fresh copy, rebuild the player on it and seek back to the
 * same position. The volatile interrupt flag is read by the download loop and by every posted
 * runnable; interrupt() also releases the player.
 */
package it.evletec.android.news;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import calnetix.CommonConstantsAndPaths;
import calnetix.Utils;

public class StreamingVideoPlayer {

	private MediaPlayer mPlayer;
	/**
	 * The download thread writes this file, while the main thread only copies it into
	 * playingMediaN.mp4 files; the player never reads it directly.
	 */
	private File downloadingMediaFile;

	private String mCache;
	private SurfaceHolder mHolder;

	final private String TAG = "StreamingVideoPlayer";

	/**
	 * Volatile because interrupt() sets it on one thread while the download thread and the
	 * main-thread runnables read it.
	 */
	private volatile boolean isInterrupted;

	// Transfer buffer size at start is 750kb.
	private final static int INTIAL_KB_BUFFER = 750;

	/**
	 * Saved bytes divided by 1000: three full 32768-byte reads give 98304 / 1000 = 98.
	 */
	private int totalKbRead = 0;

	// Create Handler to call View updates on the main UI thread.
	private Handler mHandler = new Handler();

	/**
	 * Suffix of the next cache copy; transferBufferToMediaPlayer finds the copy now playing as
	 * counter - 1.
	 */
	private int counter = 0;

	private StreamingListener mListener;

	/**
	 * Set only by pause() and cleared whenever playback starts, so restart() resumes only a player
	 * that pause() stopped.
	 */
	private boolean isPaused = false;

	public StreamingVideoPlayer(String cache, StreamingListener mListener) 
	{
		this.mCache =  cache;
		this.mListener = mListener;
	}

	/**
	 * Returns at once; the holder is kept for createMediaPlayer, which attaches it only when it
	 * builds a new player.
	 */
	public void startStreaming(final String mediaUrl, SurfaceHolder holder) throws IOException {

		mHolder =  holder;
		// Download the media on a background thread
		Runnable r = new Runnable() {
			public void run() {
				try
				{
					if ( !isInterrupted )
						downloadAudioIncrement(mediaUrl);
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					Utils.displayLog(getClass().getName(),"Unable to initialize the MediaPlayer for fileUrl=" + mediaUrl);
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * Only a 200 reply is read, and any other status returns without a log. The old file is
	 * deleted, so every download starts from zero bytes. The loop stops when a read gives 0 or -1,
	 * or when the interrupt flag is seen after a chunk.
	 */
	public void downloadAudioIncrement(String mediaUrl) throws IOException{

		HttpClient httpClient = Utils.getHttpClientInstance();
		HttpGet get = new HttpGet();
		get.setURI(URI.create(mediaUrl));

		HttpResponse httpResponse = httpClient.execute(get);
		if ( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
			// Get InputStream
			InputStream inputStream = httpResponse.getEntity().getContent();

			if (inputStream == null) {
				Utils.displayLog(getClass().getName(),"Unable to create InputStream for mediaUrl:" + mediaUrl);
			} else if ( !isInterrupted ) {

				downloadingMediaFile = new File( CommonConstantsAndPaths.appPath, "streaming.mp4");

				if (downloadingMediaFile.exists())
					downloadingMediaFile.delete();

				FileOutputStream out = new FileOutputStream(downloadingMediaFile);
				byte buf[] = new byte[32768];
				int totalBytesRead = 0, incrementalBytesRead = 0;
				do {
					int numread = inputStream.read(buf);
					if (numread <= 0)
						break;
					out.write(buf, 0, numread);
					totalBytesRead += numread;
					incrementalBytesRead += numread;
					totalKbRead = totalBytesRead/1000;

					// Posts one check per 32 KB chunk, and the main thread handles them in order.
					testMediaBuffer();
				} while(!isInterrupted);

				inputStream.close();
				out.close();

				if (!isInterrupted) {
					fireDataFullyLoaded();
				} 
			}
		}
	}

	/**
	 * Also tears down the player as a side effect, so calling it is not a pure check.
	 */
	private boolean validateNotInterrupted() {
		// interrupt() ignores the result; when not interrupted, the player is left untouched.
		if (isInterrupted) {
			if (mPlayer != null) {
				if (mPlayer.isPlaying())
					mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
				Utils.displayLog(TAG, "released");
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Example: with duration 20000 ms and position 19600 ms, 400 <= 500 and a transfer runs; at
	 * position 19000 ms nothing happens.
	 */
	private void testMediaBuffer() {
		Runnable updater = new Runnable() {
			public void run() {
				if ( mPlayer == null ) {

					// Only create the MediaPlayer once we have the minimum
					// buffered data
					if ( totalKbRead >= INTIAL_KB_BUFFER ) {
						try {
							Utils.displayLog(TAG, "testBuffer: start");
							if ( ! isInterrupted )
								startMediaPlayer();
						} catch (Exception e) {
							e.printStackTrace();
							Utils.displayLog(getClass().getName(),"Error copying buffered conent.");
						}
					}
				} else if ( ! isInterrupted && mPlayer.getDuration() - mPlayer.getCurrentPosition() <=  500 ) {
					// NOTE: The media player has stopped at the end so transfer any existing buffered data
					// We test for <= 500ms of data because the media player can stop when there is still
					// a few milliseconds of data left to play
					Utils.displayLog(TAG, "testBuffer: transfer");
					transferBufferToMediaPlayer();
				}
			}
		};
		// Dispatch a runnable on the main thread with the handler's post method.
		mHandler.post(updater);
	}

	/**
	 * moveFile copies rather than moves, so the download thread keeps appending to streaming.mp4
	 * while the player reads this snapshot. An IOException is only logged.
	 */
	private void startMediaPlayer() {
		try {
			File bufferedFile = new File(mCache,"playingMedia" + (counter++) + ".mp4");
			moveFile(downloadingMediaFile,bufferedFile);
			Utils.displayLog(getClass().getName(),"Buffered File path: " + bufferedFile.getAbsolutePath());
			Utils.displayLog(getClass().getName(),"Buffered File length: " + bufferedFile.length() + "");
			mPlayer = createMediaPlayer(bufferedFile);
			Utils.displayLog(TAG, "player start");
			isPaused = false;
			mPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
			Utils.displayLog(getClass().getName(),"Error initializing the MediaPlayer.");
			return;
		}
	}

	/**
	 * prepare() is synchronous and runs on the main thread. onStremingReady fires after every
	 * prepare, that is on the first start and on each transfer.
	 */
	private MediaPlayer createMediaPlayer(File mediaFile) throws IOException {
		if ( mPlayer == null ) {
			mPlayer = new MediaPlayer();
			mPlayer.setDisplay(mHolder);
		}
		Utils.displayLog(TAG, "player created");
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			public boolean onError(MediaPlayer mp, int what, int extra) {

				Utils.displayLog(getClass().getName(),"Error in MediaPlayer: (" + what +") with extra (" +extra +")" );
				return false;
			}
		});
		// The stream is closed only after setDataSource has taken its descriptor.
		FileInputStream fis = new FileInputStream(mediaFile);
		mPlayer.setDataSource(fis.getFD());
		fis.close();
		mPlayer.prepare();
		mListener.onStremingReady();
		return mPlayer;
	}

	/**
	 * Example: with counter at 3, playingMedia2 is the old copy, playingMedia3 is written and
	 * counter becomes 4. Playback restarts if it was playing, or if the new copy still ends within
	 * 500 ms of the saved position. That covers a player that had stopped at the end of its old
	 * copy.
	 */
	private void transferBufferToMediaPlayer() {
		boolean atEndOfFile = false;
		try {
			boolean wasPlaying = mPlayer.isPlaying();
			int curPosition = mPlayer.getCurrentPosition();
			// Create a temp file to write data
			File oldBufferedFile = new File(mCache,"playingMedia" + (counter - 1) + ".mp4");
			File bufferedFile = new File(mCache, "playingMedia" + (counter++) + ".mp4");

			bufferedFile.deleteOnExit();
			moveFile(downloadingMediaFile, bufferedFile);
			Utils.displayLog(TAG, "player reset");	
			mListener.onStreamingInterrupt();
			mPlayer.stop();
			mPlayer.reset();
			mPlayer = createMediaPlayer(bufferedFile);
			mPlayer.seekTo(curPosition);
			if (!( mPlayer.getDuration() - mPlayer.getCurrentPosition() > 500 ))
				atEndOfFile = true;
			if ( wasPlaying || atEndOfFile ) {
				Utils.displayLog(TAG, "palyer new start");
				isPaused = false;
				mPlayer.start();
			}
			// The previous copy is deleted only after the player has been switched to the new one.
			oldBufferedFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
			Utils.displayLog(getClass().getName(),"Error updating to newly loaded content.");
		}
	}

	/**
	 * Because the handler queue is FIFO, this runs after every buffer check already posted by the
	 * download loop. It then deletes streaming.mp4, since the player reads its own copy.
	 */
	private void fireDataFullyLoaded() {
		// Dispatch a runnable on the main thread with the handler's post method.
		Runnable updater = new Runnable() {
			public void run() {					
				// A file under INTIAL_KB_BUFFER has no player yet, so it starts here.
				if ( mPlayer != null )
					transferBufferToMediaPlayer();
				else if ( ! isInterrupted )
					startMediaPlayer();
				downloadingMediaFile.delete();
			}
		};
		mHandler.post(updater);
	}

	public MediaPlayer getMediaPlayer() {
		return mPlayer;
	}

	/**
	 * The flag is set before teardown, so runnables still queued skip starting or transferring,
	 * and the download loop exits after its current read.
	 */
	public void interrupt() {
		isInterrupted = true;
		validateNotInterrupted();
	}

	public void pause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			isPaused = true;
		}
	}

	public void restart() {
		if(isPaused && mPlayer!=null) {
			isPaused = false;
			mPlayer.start();
		}
	}

	/**
	 * Copies in 8 KB blocks, overwriting newLocation and keeping the source, which streaming
	 * relies on. Read or write errors are rethrown with both paths, close errors are only logged,
	 * and a missing source throws.
	 */
	public void moveFile(File oldLocation, File newLocation) throws IOException {

		if ( oldLocation.exists() ) {

			BufferedInputStream reader = new BufferedInputStream( new FileInputStream(oldLocation) );
			BufferedOutputStream writer = new BufferedOutputStream( new FileOutputStream(newLocation, false));
			try {
				byte[]  buff = new byte[8192];
				int numChars;
				while ( (numChars = reader.read(  buff, 0, buff.length ) ) != -1) {
					writer.write( buff, 0, numChars );
				}
			} catch( IOException e ) {
				throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
			} finally {
				if ( reader != null ){
					try {
						writer.close();
						reader.close();
					} catch ( IOException ex ) {
						ex.printStackTrace();
						Utils.displayLog(getClass().getName(),"Error closing files when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
					}
				}
			}
		} else {
			throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
		}
	}

	/**
	 * Both callbacks run on the handler thread: onStreamingInterrupt just before each player
	 * reset, and onStremingReady after each prepare.
	 */
	public interface StreamingListener
	{
		abstract void onStreamingInterrupt();
		abstract void onStremingReady();
	}


}
