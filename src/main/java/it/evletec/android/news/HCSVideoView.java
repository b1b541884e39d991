package it.evletec.android.news;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView used by the video_player_layout; destroy() releases its player when the activity
 * ends.
 */
public class HCSVideoView extends VideoView
{
	/**
	 * Three constructors, for creation from code and from layout XML.
	 */
	public HCSVideoView(Context context)
	{
		super(context);
	}

	public HCSVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public HCSVideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void destroy()
	{
		// stopPlayback() releases the MediaPlayer, so the view will not play again until a new
		// video is set.
		stopPlayback();
		// Hides and drops the controller so its window does not outlive the activity.
		setMediaController(null);
	}
}
