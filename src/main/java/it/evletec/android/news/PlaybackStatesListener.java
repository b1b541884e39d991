/*
 * Callbacks for playback start, stop, completion and interruption; KeepPlay passes an
 * implementation to its player.
 */
package it.evletec.android.news;

public interface PlaybackStatesListener {
    public void playbackInterrupted();
    public void playbackStarted();
    public void playbackStopped();
    public void playbackCompleted();
}
