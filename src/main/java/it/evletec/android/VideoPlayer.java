/*
 * Wraps one MediaPlayer that plays a single file path built from an optional directory and a name.
 * Callers attach listeners, then call prepareVideoPlayer with a SurfaceHolder, which resets the
 * player, sets the path and display, and prepares it synchronously. The flags mIsPrepared and
 * mIsPaused track state that MediaPlayer does not report directly, and they decide whether play,
 * seek, resume and stop act. Setup errors are printed and swallowed, so the only sign of failure
 * is mIsPrepared staying false.
 */
package it.evletec.android;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.view.SurfaceHolder;

import java.io.IOException;

import calnetix.Utils;

public class VideoPlayer 
{
	private final String TAG = "VideoPlayer";
	private String mVideoPath;
	private MediaPlayer mPlayer;
	private boolean mIsPrepared = false;
    private boolean mIsPaused = false;
     
	/**
	 * For example, dir "videos" and name "clip.mp4" give "videos/clip.mp4". A null dir uses the
	 * name as it stands.
	 */
	public VideoPlayer(String videoDir, String videoName) 
	{
		if (  videoDir != null)
			mVideoPath = videoDir + "/" + videoName;			
		else
			mVideoPath = videoName;
		mPlayer = new MediaPlayer();
		Utils.displayLog(TAG, "player created");
	}
	
	public void setCompletitionListener(OnCompletionListener listener)
	{
		mPlayer.setOnCompletionListener(listener);
		Utils.displayLog(TAG, "player completed");
	}
	
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
	{
		mPlayer.setOnBufferingUpdateListener(listener);
	}
	
	public void setPreparedListener(OnPreparedListener listener)
	{
		mPlayer.setOnPreparedListener(listener);		
	}
	
	public void setOnErrorListener(OnErrorListener listener)
	{
		mPlayer.setOnErrorListener(listener);
	}
	
	/**
	 * Order matters: reset returns the player to its idle state, where setDataSource is allowed,
	 * and prepare needs a data source already set. prepare blocks until the file is ready.
	 */
	public void prepareVideoPlayer(SurfaceHolder sh)
	{
		resetPlayer();
		setDataSource(sh);
		prepare();
	}
	
	/**
	 * Does nothing unless the last prepare succeeded.
	 */
	public void playVideo()
	{
		if (mIsPrepared)
		{
			mPlayer.start();
	    	Utils.displayLog(TAG, "player started");
		}
	}
	
	/**
	 * Seeks only when at least one of these flags or player states is set. The position is in
	 * milliseconds and is narrowed to int for seekTo.
	 */
	public void seek(long position)
	{
		if (mIsPrepared ||
			mIsPaused ||
			mPlayer.isPlaying() ||
			mPlayer.isLooping() )
		mPlayer.seekTo((int)position);
	}
	
	/**
	 * Acts only after pausePlayer set the flag, and clears it so a second call does nothing.
	 */
	public void resumePlaying()
	{
		if (mIsPaused)
		{
			Utils.displayLog(TAG, "player resumed");
			mPlayer.start();
			mIsPaused = false;
		}
	}
	
	public int getCurrentPosition()
	{
		return mPlayer.getCurrentPosition();
	}
	
	public int getDuration()
	{
		return mPlayer.getDuration();
	}
	
	public boolean isPlaying()
	{
		return mPlayer.isPlaying();
	}
	
	/**
	 * If the path is rejected here, the exception is only printed, and the following prepare then
	 * fails in its own catch.
	 */
	private void setDataSource(SurfaceHolder sh)
	{    
    	try 
    	{
    		Utils.displayLog(TAG, mVideoPath);
    		mPlayer.setDataSource(mVideoPath);
        	mPlayer.setDisplay(sh);
        	Utils.displayLog(TAG, "player configured");
        } 
    	catch (IllegalArgumentException e) {
			
    		e.printStackTrace();
		} catch (IllegalStateException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	
    private void prepare()
    {
        try 
        {
			mPlayer.prepare();
			mIsPrepared = true;
			Utils.displayLog(TAG, "player prepared");
		} catch (IllegalStateException e) {
		
			e.printStackTrace();
			mIsPrepared = false;
		} catch (IOException e) {
		
			e.printStackTrace();
			mIsPrepared = false;
		}
    }
    
    /**
     * Pauses only an active player; the flag set here is what lets resumePlaying and resetPlayer
     * act.
     */
    public void pausePlayer()
    {
    	if (mPlayer.isPlaying() || mPlayer.isLooping())
    	{
    		Utils.displayLog(TAG, "player paused");
    		mPlayer.pause();
    		mIsPaused = true;
    	}    	
    }
    
    public boolean isPaused()
    {
    	return mIsPaused;
    }
    
    /**
     * stop is called only from started or paused states. reset always runs, and clearing both
     * flags makes play and resume no-ops until the next prepare.
     */
    public void resetPlayer()
    {
    	if(mPlayer.isPlaying() || mPlayer.isLooping() || mIsPaused)
    	{
    		mPlayer.stop();
    		Utils.displayLog(TAG, "player reset");
    	}
    	mIsPrepared = false;
    	mIsPaused = false;
    	mPlayer.reset();
    	
    }
    
    /**
     * Afterwards mPlayer is null, so this instance must not be used again.
     */
    public void releasePlayer()
	{
		mPlayer.release();
		mPlayer = null;
		Utils.displayLog(TAG, "player released");
	}
}
