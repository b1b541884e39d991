/*
 * Bound service that owns one StreamingMediaPlayer for its lifetime and exposes itself through
 * MyBinder.getService(). Clients set the media URL and then call startStreamingAudio, which stops
 * any current playback and, on old platform versions, routes the URL through a local StreamProxy.
 * onDestroy stops playback and the proxy.
 */
package it.evletec.android.news;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

public class KeepPlay extends Service {

    private final IBinder binder = new MyBinder();
    private StreamingMediaPlayer mp;
    private String mediaUrl;
    /**
     * Lock shared with the player through its constructor; setMediaUrl holds it while swapping the
     * URL and clearing the player's data.
     */
    private Object sync;
    private StreamProxy proxy;
    /**
     * Once set it stays true, so this service instance never uses the proxy again.
     */
    private boolean streamProxyFalied = false;

    public void setListener(PlaybackStatesListener l) {

        if (mp != null) {

            mp.setListener(l);
        }
    }

    public void setNewPlaybackStart(int start) {

        if (mp != null) {

            mp.setNewPlaybackStart(start);
        }
    }

    @Override
    public void onCreate() {

        sync = new Object();
        mp = new StreamingMediaPlayer(this, 0, sync);
    }

    @Override
    public void onDestroy() {

        stopStreamingAudio();
        if (proxy != null) {

            proxy.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    public class MyBinder extends Binder {

        public KeepPlay getService() {
            return KeepPlay.this;
        }
    }

    public String getMediaUrl() {

        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {

        synchronized (sync) {

            this.mediaUrl = mediaUrl;

            if (mp != null) {

                mp.deleteAll();
            }
        }
    }

    public MediaPlayer getMediaPlayer() {

        if (mp != null) {

            return mp.getMediaPlayer();
        } else {

            return null;
        }
    }

    public int getTotalDuration() {

        if (mp != null) {

            return mp.getTotalDuration();
        } else {

            return -1;
        }
    }

    public void startStreamingAudio(float BRate) {

        stopStreamingAudio();
        mp.setStreamingMediaPlayer(BRate);

        String playUrl = mediaUrl;
        int version = 0;

        try {

            // If SDK cannot be parsed the version stays 0, which counts as an old version and
            // selects the proxy.
            version = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException ignored) {
        }

        if (proxy != null && !proxy.isRunning()) {

            streamProxyFalied = true;
        }

        if (version <= Build.VERSION_CODES.FROYO && !streamProxyFalied) {

            if (proxy == null) {

                proxy = new StreamProxy();
                proxy.init();
                proxy.start();
            }

            // The media URL is appended as the path on the proxy's local port, so the player
            // requests it through the proxy.
            playUrl = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), mediaUrl);
        }

        mp.startPlay(playUrl);
    }

    public void startStreamingAudio() {

        startStreamingAudio(0);
    }

    public void stopStreamingAudio() {

        // In buffer mode the download may still be running before any player exists.
        if (mp != null && (mp.getMediaPlayer() != null || mp.getBufferMode())) {

            mp.stopPlay();
        }
    }
}
