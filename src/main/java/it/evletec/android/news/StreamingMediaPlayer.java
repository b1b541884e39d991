/*
 * Plays one audio source in one of two modes, chosen by whether the rate given is above zero. With
 * a rate of zero or less, MediaPlayer prepares the URL asynchronously and starts itself in
 * onPrepared. With a positive rate, an InputStreamThread downloads the URL over HTTP into a local
 * file, starting at a byte offset taken from newPlaybackStart. As the file grows, its current
 * contents are copied to a playing file, and a new player is built on that copy at the same
 * position. The shared sync object guards thread creation and player swaps, the volatile
 * isInterrupted flag stops the download, and listener callbacks are posted through a Handler to
 * the thread that built this object.
 */
package it.evletec.android.news;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import calnetix.CommonConstantsAndPaths;

/**
 * Registers itself as the prepared, error and completion listener on every player it creates, so
 * playback events come back to the methods at the end of this class.
 */
public class StreamingMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener{

    /**
     * Bound to the Looper of the constructing thread, so every listener notification and thread
     * restart posted here runs on that thread, not on the download thread.
     */
    private Handler handler;
    private InputStreamThread inputStreamThread;
    /**
     * Bytes per unit of newPlaybackStart; the download offset is BRate times newPlaybackStart, so
     * 24 times 10000 requests from byte 240000.
     */
    private float BRate;
    private boolean bufferMode;
    private String mediaUrl;

    /**
     * Kilobytes that must be downloaded before the first buffered player is started.
     */
    private static final int INTIAL_KB_BUFFER = 96;

    /**
     * Whole kilobytes, counted as bytes divided by 1000, written so far to the current download
     * file.
     */
    private int totalKbRead = 0;
    /**
     * Playback offset, in the player's millisecond units, from which the download begins;
     * getTotalDuration adds it to the position within the local file.
     */
    private int newPlaybackStart;
    /**
     * Consecutive reads that returned end of stream; three or more means the download finished,
     * which onCompletion also checks.
     */
    private int failread=0;

    /**
     * Kept in a field so the download loop can abort the request that get() made.
     */
    private HttpGet mHttpGet;
    private File fileDir;
    private File downloadingMediaFile;
    private MediaPlayer mediaPlayer;
    /**
     * Set when a stream is requested while a download thread is still alive; that thread starts a
     * new one when it ends.
     */
    private boolean startReq;
    /**
     * Volatile because stopPlay sets it on the calling thread while the download thread polls it
     * between chunks.
     */
    private volatile boolean isInterrupted;
    /**
     * Shared with the caller as a mutex, so any outside code locking the same object is serialized
     * against thread starts and player swaps.
     */
    private Object sync;
    private PlaybackStatesListener mListener;

    private static final int FILE_WRITE_RATE = 16384; // 16k at a time

    /**
     * The constructor only sets up state; nothing is downloaded or played until startPlay.
     */
    public StreamingMediaPlayer(Context context, float BRate, Object mutex) {
        fileDir = new File(CommonConstantsAndPaths.appPath);
        sync = mutex;
        startReq = false;

        if(BRate > 0 ){
            bufferMode = true;
        }
        else{
            bufferMode = false;
        }
        
        this.BRate = BRate;
        newPlaybackStart = 0;
        handler = new Handler();
        
    }
    
    /**
     * Resets the object for a new stream: it picks the mode from the new rate, releases any
     * player, clears the interrupt flag and zeroes the kilobyte count.
     */
    public void setStreamingMediaPlayer(float BRate) {
        
        if(BRate > 0 ){
            bufferMode = true;
        }
        else{
            bufferMode = false;
        }
        
        this.BRate = BRate;

        if(mediaPlayer != null){
            mediaPlayer.release();
        }
        mediaPlayer=null;

        isInterrupted = false;
        totalKbRead =0;
        
    }

    public void startPlay(String mediaUrl){
        
        // Any earlier player is stopped and released first; errors from a player in a bad state
        // are ignored, so a new one can still be made.
        if(mediaPlayer != null)
        {
            try 
            {
                if(mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer=null;
            } catch (Exception e) { }
        }

        if(bufferMode){
            startStreaming(mediaUrl, 5208, 216);
        }
        else{
            // Returns at once; playback begins later in onPrepared, once prepareAsync has
            // finished.
            mediaPlayer = createMediaPlayer(mediaUrl);
        }
    }

    public void stopPlay(){
        
        // Set the flag and wait for the download thread to end before the player is released,
        // so the thread does not touch a released player nor start one after the stop.
        if(bufferMode && inputStreamThread != null){
            interrupt();
            try {
                inputStreamThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(mediaPlayer != null){

            // reset moves the player to its idle state before it is released.
            mediaPlayer.reset();

            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The stop notice is posted, not called, so the listener always hears it on the handler
        // thread.
        if(mListener != null)
        {
            Runnable r = new Runnable(){
                public void run() {
                     if(mListener != null)
                         mListener.playbackStopped();
                }
            };
            handler.post(r);
        }
    }

    private void startStreaming(final String mediaUrl, long mediaLengthInKb, long mediaLengthInSeconds) {

        // Holding sync makes the liveness check and the startReq flag atomic with the end of
        // run(), so a request is either queued or gets a new thread, not lost between the two.
        synchronized(sync)
        {
            if(inputStreamThread!=null && inputStreamThread.isAlive())
            {
                // Only the URL and a flag are stored; the running thread sees startReq when it
                // finishes and starts the next download.
                this.mediaUrl = mediaUrl;
                startReq = true;
            }
            else
            {
                inputStreamThread = new InputStreamThread(mediaUrl);
                inputStreamThread.start();
            }
        }
    }


    /**
     * Returns the response body, or null when the URL does not parse, the request throws, or the
     * status differs from what is expected.
     */
    private HttpEntity get(String url, long start, long end) {
        
        HttpEntity entity = null;
        DefaultHttpClient mHttpClient = new DefaultHttpClient();

        Log.d("InputStream get", "Get "+url);
        
        // Retries a failed request up to three times, including requests that were already sent.
        DefaultHttpRequestRetryHandler rh = new 
            DefaultHttpRequestRetryHandler(3,true);
        
        HttpParams params = mHttpClient.getParams();
        
        // Socket read and connect timeouts are both 10000 ms, so a stalled server ends the read
        // with an exception instead of hanging the thread.
        HttpConnectionParams.setSoTimeout(params, 10000);
        
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        
        mHttpClient.setHttpRequestRetryHandler(rh);

        mHttpGet = new HttpGet();
        URI uri = null;
        
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return entity;
        }

        mHttpGet.setURI(uri);
        
        int expectedStatus = HttpStatus.SC_OK;
        
        mHttpGet.setParams(params);
        
        HttpResponse response;
        
        try {
            
            // An offset of zero sends no Range header, so a plain 200 is expected; a positive
            // offset asks for a partial body and needs 206.
            if(start>0){
                
                // With start 240000 and end -1 the header reads "bytes= 240000-", an open range to
                // the end of the resource.
                String startFrom = "bytes= "+start+"-";
                
                if(end >= 0){
                    startFrom += end;
                }

                mHttpGet.addHeader("Range",startFrom);

                expectedStatus=HttpStatus.SC_PARTIAL_CONTENT;
            }
            
             response = mHttpClient.execute(mHttpGet);
        } catch (Exception e) {
            return entity;
        }

        if(response.getStatusLine().getStatusCode() != expectedStatus)
            return entity;

        entity = response.getEntity();

        return entity;
    }


    private boolean downloadAudioIncrement(String mediaUrl){

        InputStream stream= null;
        
        int totalBytesRead=0, incrementalBytesRead=0;

        // Resumes the download at the byte that matches newPlaybackStart.
        long numByte = (long)(BRate*newPlaybackStart);

        try {
            
            // When get returns null, getContent throws a NullPointerException, which the empty
            // catch turns into a null stream.
            stream = get(mediaUrl, numByte, -1).getContent();
            
        } catch (Exception e) {}

        // Up to two more attempts, 100 ms apart, make three attempts in all before giving up.
        for(int i=0; i<2 && stream==null; i++){
            try {
                Thread.sleep(100);
            } catch (Exception e) { }
            stream=null;
            try {
                stream = get(mediaUrl, numByte, -1).getContent();
            } catch (Exception e) { }
        }

        if(stream!=null)
        {
            // The download always goes to the same file, deleted first, so each call starts from
            // an empty file.
            downloadingMediaFile = new File(fileDir, "downloadingMedia.dat");

            if(downloadingMediaFile.exists()) {
                downloadingMediaFile.delete();
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(downloadingMediaFile);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return false;
            }

            // Reads in chunks of FILE_WRITE_RATE bytes, each written straight to the file.
            byte buf[] = new byte[FILE_WRITE_RATE];

            int numread=0;
            do {
                
                try {
                    numread = stream.read(buf);
                } catch (IOException e2) {
                    e2.printStackTrace();
                    mHttpGet.abort();
                    try { fos.close(); } catch (IOException e) { }
                    return false;
                }

                // A stream at its end keeps returning -1, so three such reads in a row end the
                // loop; any read with data resets the count.
                if (numread < 0) {
                    failread++;
                }
                else{
                    failread=0;
                        try {
                            fos.write(buf,0,numread);
                        } catch (IOException e) {
                            e.printStackTrace();
                            mHttpGet.abort();
                            try { fos.close(); } catch (IOException e3) { }
                            return false;
                        }
                    totalBytesRead += numread;
                    incrementalBytesRead += numread;
                    // Integer division: 98304 bytes give 98, which is past the 96 KB start
                    // threshold.
                    totalKbRead = totalBytesRead/1000;

                    // Checked right after writing, so a stop request is honoured before the player
                    // is touched.
                    if(!validateNotInterrupted())
                        break;

                    // Each chunk may start the first player or swap in a longer copy of the file.
                    testMediaBuffer();
                }

            } while( validateNotInterrupted() && failread<3);
            
            // The stream has ended: the player gets the whole file now.
            if(failread>=3 && validateNotInterrupted()){
                if(mediaPlayer == null)
                    startMediaPlayer();
                else
                    transferBufferToMediaPlayer();
            }

            // The request is aborted after the loop, so the connection is dropped whether the
            // stream ended or the loop was interrupted.
            if(mHttpGet!=null)
            {
                mHttpGet.abort();
            }

            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        else{
            // Reached only when all three attempts gave no stream; the listener is told playback
            // was interrupted.
            if(mListener != null)
            {
                Runnable r = new Runnable(){
                    public void run() {
                        try{
                            mListener.playbackInterrupted();
                        }catch(Exception e){}
                    }
                };
                handler.post(r);
            }
            
            return false;
        }

        return true;
    }

    /**
     * Reads the volatile flag, so a stop from another thread is seen at the next check.
     */
    private boolean validateNotInterrupted() {
        
        if(isInterrupted){
            return false;
        } 
        else {
            return true;
        }
    }


    /**
     * Runs on the download thread after each chunk.
     */
    private void testMediaBuffer() {
        
        if(mediaPlayer == null)
        {
            // A start that throws leaves mediaPlayer null, so the next chunk tries again.
            if( totalKbRead >= INTIAL_KB_BUFFER)
                try {
                    startMediaPlayer();
                } catch (Exception e) { 
                }
        }
        else {
            // getDuration covers only the copied file, so being within 1000 ms of its end means
            // the player is about to run out of data.
            if(mediaPlayer.getDuration()-mediaPlayer.getCurrentPosition() <=1000 ){
                transferBufferToMediaPlayer();
            }        
        }
    }

    private void startMediaPlayer() {
        
        try {
            
            synchronized(sync)
            {
                // The download file is copied, not moved, so the download can keep appending while
                // the player reads the copy.
                File bufferedFile = new File(fileDir,"playingMedia"+ 0 +".dat");
                
                moveFile(downloadingMediaFile, bufferedFile);

                mediaPlayer = createMediaPlayer(bufferedFile);
                mediaPlayer.start();
            }
        } catch (Exception e) { }
    }

    /**
     * The player is prepared synchronously and not started; callers start it themselves.
     */
    private MediaPlayer createMediaPlayer(File mediaFile){

        MediaPlayer mPlayer = new MediaPlayer();

        mPlayer.setOnErrorListener(this);
        mPlayer.setOnCompletionListener(this);

        try {

            FileInputStream fis = new FileInputStream(mediaFile);
            mPlayer.setDataSource(fis.getFD());
            fis.close();
            // prepare is synchronous here; the caller starts the player. On any failure the
            // listener gets playbackInterrupted, and the unprepared player is still returned.
            mPlayer.prepare();

            if(mListener != null)
            {
                Runnable r = new Runnable(){
                    public void run() {
                        mListener.playbackStarted();
                    }
                };
                handler.post(r);
            }
            
        } catch (Exception e) {
            if(mListener != null)
            {
                Runnable r = new Runnable(){
                    public void run() {
                        mListener.playbackInterrupted();
                    }
                };
                handler.post(r);
            }
        }

        return mPlayer;
    }

    /**
     * Only players built here get the prepared listener, because preparation is asynchronous and
     * onPrepared must start them.
     */
    private MediaPlayer createMediaPlayer(String mediaUrl){

        MediaPlayer mPlayer = new MediaPlayer();

        try {

            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnCompletionListener(this);

            mPlayer.setDataSource(mediaUrl);
            mPlayer.prepareAsync();

        } catch (Exception e) {
            if(mListener != null)
            {
                Runnable r = new Runnable(){
                    public void run() {
                        mListener.playbackInterrupted();
                    }
                };
                handler.post(r);
            }
        }

        return mPlayer;
    }

    /**
     * Swaps the playing player for one built on a fresh, longer copy of the download, keeping the
     * playback position.
     */
    private void transferBufferToMediaPlayer() {

        try {
            // Read before taking the lock, so playback paused by the user stays paused after the
            // swap.
            boolean wasPlaying = mediaPlayer.isPlaying();
            
            synchronized(sync)
            {
                // Checked under the lock, so a stop that has set the flag prevents a new player
                // from being made.
                if(!validateNotInterrupted())
                    return;
                
                File bufferedFile = new File(fileDir, "playingMedia"+ 0 + ".dat");
                
                // The position is taken before release, since a released player cannot report it;
                // a player at 30000 ms resumes at 30000 ms in the longer file.
                int curPosition = mediaPlayer.getCurrentPosition();

                mediaPlayer.pause();
                mediaPlayer.release();

                moveFile(downloadingMediaFile, bufferedFile);
                mediaPlayer = createMediaPlayer(bufferedFile);

                mediaPlayer.seekTo(curPosition);

                // Also starts the new player when the copy still ends within 1000 ms of the
                // current position.
                boolean atEndOfFile = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() <= 1000;

                if(wasPlaying || atEndOfFile){
                    mediaPlayer.start();
                }
            }
        } catch (Exception e){ }
    }
    
    /**
     * One download per thread; the URL is stored in the outer mediaUrl field, which startStreaming
     * may later overwrite for the next request.
     */
    public class InputStreamThread extends Thread {

        public InputStreamThread(String url) {
            
            mediaUrl = url;
        }

        /**
         * download the data, then start a new download if one was requested meanwhile
         */
        @Override
        public void run() {
            downloadAudioIncrement(mediaUrl);

            // Holding sync here pairs with startStreaming, so a request made just before the
            // download ended is still seen.
            synchronized(sync)
            {
                if(startReq)
                {
                    startReq=false;
                    // The next thread is created and started on the handler thread, not from the
                    // thread that is about to end.
                    handler.post(new Runnable(){
                        public void run() {
                            inputStreamThread =
                                new InputStreamThread(mediaUrl);
                            inputStreamThread.start();
                        }
                    });
                    
                }
            }
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
    
    /**
     * Adds the download offset to the position within the local file, giving the position in the
     * whole stream; it is 0 when there is no player.
     */
    public int getTotalDuration(){
        return mediaPlayer !=null ? (mediaPlayer.getCurrentPosition() + newPlaybackStart) :0;
    }
    
    public int getNewPlaybackStart(){
        return newPlaybackStart;
    }
    
    /**
     * Set this before startPlay, since downloadAudioIncrement turns it into the byte offset of the
     * request.
     */
    public void setNewPlaybackStart(int dur){
        newPlaybackStart=dur;
    }
    
    public void setMediaPlayer(MediaPlayer mp){
        mediaPlayer = mp;
    }
    
    public boolean getBufferMode(){
        return bufferMode;
    }
    
    /**
     * allow interruption of transfer
     */
    private void interrupt()
    {
        isInterrupted = true;
    }

    /**
     * Helper method to move a file
     * @param oldLocation
     * @param newLocation
     * @throws IOException
     */
    private void moveFile(File oldLocation, File newLocation) throws IOException {

        if ( oldLocation.exists( )) {
            BufferedInputStream  reader = new BufferedInputStream( new FileInputStream(oldLocation) );
            BufferedOutputStream  writer = new BufferedOutputStream( new FileOutputStream(newLocation, false));

            try {
                byte[]  buff = new byte[8192];
                int numChars;
                while ( (numChars = reader.read(  buff, 0, buff.length ) ) != -1) {
                    writer.write( buff, 0, numChars );
                }
            } catch( IOException ex ) {
                // The original exception is replaced by one that names both paths.
                throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
            } finally {
                try {
                    if ( reader != null ){
                        writer.close();
                        reader.close();
                    }
                } catch(IOException ex){
                }
            }
        } else {
            // A missing source is an error, so a player is never built without a copied file.
            throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + newLocation.getPath() );
        }
    }
    
    public void setListener(PlaybackStatesListener listener) {
        this.mListener = listener;
    }
    
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        if(mListener!=null)
        {
            Runnable r = new Runnable(){
                public void run() {
                    mListener.playbackStarted();
                }
            };
            
            handler.post(r);

        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if(mp.isPlaying())
            mp.stop();
        
        if(mListener != null)
        {
            Runnable r = new Runnable(){
                public void run() {
                     mListener.playbackInterrupted();
                }
            };
            handler.post(r);
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // In buffer mode, failread below three means the download has not finished, so the player
        // has reached the end of a partial copy and that counts as an interruption.
        if(bufferMode){
            if(failread<3){
                if(mListener != null)
                {
                    Runnable r = new Runnable(){
                        public void run() {
                             mListener.playbackInterrupted();
                        }
                    };
                    handler.post(r);
                }
            }
            else{

                // Once the download has finished, the end of the player is the end of the stream:
                // everything is stopped and reset, and the listener hears playbackCompleted.
                stopPlay();
                setStreamingMediaPlayer(BRate);
                
                if(mListener != null)
                {
                    Runnable r = new Runnable(){
                        public void run() {
                             mListener.playbackCompleted();
                        }
                    };
                    handler.post(r);
                }
                else if(mListener != null)
                {
                    Runnable r = new Runnable(){
                        public void run() {
                             mListener.playbackInterrupted();
                        }
                    };
                    handler.post(r);
                }
                else
                    startPlay(mediaUrl);
                
                // Reset so that the next stream downloads from its start.
                newPlaybackStart=0;
                
            }
        }
        else{
            // A URL player that ends or fails is always reported as interrupted, never as
            // completed.
            if(mListener != null)
            {
                Runnable r = new Runnable(){
                    public void run() {
                         mListener.playbackInterrupted();
                    }
                };
                handler.post(r);
            }
        }
    }

    /**
     * Deletes only the playing copy; the download file stays.
     */
    public void deleteAll() {
        
        File bufferedFile = new File(fileDir,"playingMedia"+ 0 +".dat");
        if(bufferedFile.exists())
            bufferedFile.delete();
    }
}
