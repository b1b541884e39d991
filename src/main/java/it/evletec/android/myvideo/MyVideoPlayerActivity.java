/*
 * Plays a recorded video on a SurfaceView and lets the user step through a list of questions, each
 * paired with a time in the video, seeking playback to that time when the question changes.
 * onCreate reads the intent extras into a MyVideoInfo, and only when every required extra is
 * present is a VideoPlayer built and the surface, touch and controller wiring done. After that the
 * surface lifecycle drives playback: surfaceCreated shows the first question and prepares the
 * player, onPrepared starts it and shows the controller, and surfaceDestroyed resets it. The inner
 * MyMediaPlayerControl maps MediaController calls onto the VideoPlayer. mCurrentQuestionIndex is
 * shared by the buttons, the surface callbacks and the reset.
 */
package it.evletec.android.myvideo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

import it.evletec.android.R;
import it.evletec.android.VideoPlayer;
import it.evletec.android.ads.AdsView;

import calnetix.CommonConstantsAndPaths;

public class MyVideoPlayerActivity extends Activity implements
		MediaPlayer.OnCompletionListener, SurfaceHolder.Callback, View.OnClickListener,
		View.OnTouchListener, MediaPlayer.OnPreparedListener {
	
	private VideoPlayer mPlayer;
	private SurfaceView mPreview;
	private FrameLayout mContainer;
	private SurfaceHolder mHolder;
	private MediaController mController;
	private MyMediaPlayerControl mMyMediaPlayerControl;
	/**
	 * Stays null unless every extra checked in setVideoPlayerForMyVideo is present; mPlayer is
	 * built only when this is set.
	 */
	private MyVideoInfo mVideoInfo;
	private Button mNextQuestionButton;
	private Button mPreviousQuestionButton;
	private TextView mQuestionText;
	/**
	 * Indexes both the questions array and the video-times array, so the two are expected to have
	 * matching lengths.
	 */
	private int mCurrentQuestionIndex;
	private AdsView mAdsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_video_player_layout);

		mContainer = (FrameLayout) findViewById(R.id.VideoPlayerInnerLayout);

		setVideoPlayerForMyVideo();

		// With incomplete extras mPlayer is null and no surface callback is added, so the surface
		// methods that read mVideoInfo are never called.
		if (mPlayer != null) {
			mPreview = (SurfaceView) findViewById(R.id.VideoPlayerSurface);

			SharedPreferences prefs = getSharedPreferences(
					"PREFS",
					Context.MODE_PRIVATE);
			// Width and height come from stored preferences; if either key is missing it defaults
			// to 0 and the surface gets that size.
			FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
					prefs.getInt(
							CommonConstantsAndPaths.PREFS_CAMERA_WIDTH,
							0),
					prefs.getInt(
							CommonConstantsAndPaths.PREFS_CAMERA_HEIGHT,
							0));
			rlp.gravity = Gravity.CENTER;
			mContainer.updateViewLayout(mPreview, rlp);

			mHolder = mPreview.getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mPreview.setOnTouchListener(this);
			mPreview.requestFocus();
			mController = new MediaController(this);
			mMyMediaPlayerControl = new MyMediaPlayerControl();
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			flp.gravity = Gravity.CENTER_HORIZONTAL;

			mController.setLayoutParams(flp);
			mController.setMediaPlayer(mMyMediaPlayerControl);
			// Anchoring to the container places the controller bar over the video area rather than
			// the whole window.
			mController.setAnchorView(mContainer);
		}
		// banner
		mAdsView = (AdsView) findViewById(R.id.PlayerAdsBanner);
	}

	private void setVideoPlayerForMyVideo() {
		Bundle extras = getIntent().getBundleExtra("extras");
		String videopath = null;
		String thumbpath = null;
		String infoPath = null;
		long[] videotimes = null;
		String[] videoquestions = null;
		String ftp = null;
		int idInterview = -1;
		String titleInterview = null;
		String storeuri = null;
		String customTitle = null;
		String quality = null;

		if (extras != null) {
			videopath = extras.getString("video_path");
			thumbpath = extras.getString("video_thumb");
			infoPath = extras.getString("video_info");
			videotimes = extras.getLongArray("times");
			videoquestions = extras.getStringArray("questions");
			storeuri = extras.getString("store_uri");
			ftp = extras.getString("ftp_link");
			// Bundle.getInt returns 0 for a missing key, so the -1 default survives only when
			// there is no extras bundle at all.
			idInterview = extras.getInt("interview_id");
			titleInterview = extras.getString("interview_title");
			customTitle = extras.getString("custom_title");
			quality = extras.getString("video_quality");
		}

		// idInterview is a primitive and cannot be null, so it is left out of this check.
		if (videotimes != null && videopath != null && thumbpath != null
				&& infoPath != null && videoquestions != null
				&& storeuri != null && titleInterview != null && ftp != null
				&& customTitle != null && quality != null) {
			mVideoInfo = new MyVideoInfo(videopath, thumbpath, infoPath,
					videotimes, videoquestions, storeuri, ftp, idInterview,
					titleInterview, customTitle, quality);
		}

		// set player
		if (mVideoInfo != null) {
			mPlayer = new VideoPlayer(
					CommonConstantsAndPaths.myRecordedVideoPath,
					mVideoInfo.getVideoPath());

			mNextQuestionButton = (Button) findViewById(R.id.VideoPlayerNextQuestionButton);
			mNextQuestionButton.setOnClickListener(this);
			mPreviousQuestionButton = (Button) findViewById(R.id.VideoPlayerPreviousQuestionButton);
			mPreviousQuestionButton.setOnClickListener(this);
			mQuestionText = (TextView) findViewById(R.id.VideoPlayerQuestionTextView);

			// With one question or none there is nothing to step to, so both buttons are disabled.
			if (mVideoInfo.getQuestions().length <= 1) {
				mNextQuestionButton.setEnabled(false);
				mPreviousQuestionButton.setEnabled(false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPlayer != null) {
			// Listeners are set again on each resume, after onCreate has built the player.
			mPlayer.setCompletitionListener(this);
			mPlayer.setPreparedListener(this);
		}
		
		if (mAdsView != null) {
			mAdsView.loadAd(null, -1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mController != null) {
			mController.hide();
		}
		
		if (mAdsView != null) {
			mAdsView.stopLoadingAd();
		}
	}

	@Override
	protected void onDestroy() {
		// The callback is removed first so that a later surfaceDestroyed does not call
		// resetMyVideoPlayer on the player after it has been released and set to null.
		if (mPlayer != null) {
			mHolder.removeCallback(this);
			resetMyVideoPlayer();
			mPlayer.releasePlayer();
			mPlayer = null;
		}
		
		if (mAdsView != null) {
			mAdsView.destroyAdView();
		}
		mAdsView = null;

		super.onDestroy();
	}

	public void onCompletion(MediaPlayer mp) {
	}

	/**
	 * Returns false so the touch is not consumed; the only effect is showing the controller if it
	 * is hidden.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		if (view.equals(mPreview)) {
			if (!mController.isShowing()) {
				mController.show();
			}
		}
		return false;
	}

	private class MyMediaPlayerControl implements MediaController.MediaPlayerControl {
		/**
		 * Tells start whether to resume from a pause or begin playback: the first start calls
		 * playVideo, a start after pause calls resumePlaying.
		 */
		private boolean paused = false;

		public boolean canPause() {
			return true;
		}

		public boolean canSeekBackward() {
			return true;
		}

		public boolean canSeekForward() {
			return true;
		}

		/**
		 * No buffering progress is reported, so the controller shows none.
		 */
		public int getBufferPercentage() {
			return 0;
		}

		public int getCurrentPosition() {
			return mPlayer.getCurrentPosition();
		}

		public int getDuration() {
			return mPlayer.getDuration();
		}

		public boolean isPlaying() {
			return mPlayer.isPlaying();
		}

		public void pause() {
			mPlayer.pausePlayer();
			paused = true;
		}

		public void seekTo(int pos) {
			mPlayer.seek(pos);
		}

		public void start() {
			if (paused) {
				mPlayer.resumePlaying();
			} else {
				mPlayer.playVideo();
			}
			paused = false;
		}

		public int getAudioSessionId() {
			return 0;
		}
	}

	private void resetMyVideoPlayer() {
		mPlayer.resetPlayer();
		mCurrentQuestionIndex = 0;
		// Newlines are replaced with spaces so the question shows as one run of text.
		String textToSet = mVideoInfo.getQuestions()[mCurrentQuestionIndex]
				.replace("\n", " ");
		mQuestionText.setText(textToSet);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		String textToSet = mVideoInfo.getQuestions()[0].replace("\n", " ");
		mQuestionText.requestFocus();
		mQuestionText.setText(textToSet);
		mCurrentQuestionIndex = 0;

		// Runs only once a surface exists, because the player needs mHolder's surface to prepare.
		prepareMyVideo();
	}

	private void prepareMyVideo() {
		mPlayer.prepareVideoPlayer(mHolder);
		// imposta il primo tempo
		mPlayer.seek(mVideoInfo.getVideoTimes()[mCurrentQuestionIndex]);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		resetMyVideoPlayer();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.VideoPlayerPreviousQuestionButton: {
			// The index is moved back only when it is above 0. With three questions, index 2 goes
			// to 1 and Previous stays enabled; index 1 goes to 0 and Previous is disabled.
			if (mCurrentQuestionIndex > 0
					&& mCurrentQuestionIndex < mVideoInfo.getQuestions().length) {

				mCurrentQuestionIndex--;
				// enable next
				mNextQuestionButton.setEnabled(true);
				if (mCurrentQuestionIndex == 0) {
					mPreviousQuestionButton.setEnabled(false);
				} else {
					mPreviousQuestionButton.setEnabled(true);
				}
				String textToSet = mVideoInfo.getQuestions()[mCurrentQuestionIndex]
						.replace("\n", " ");
				mQuestionText.setText(textToSet);
				long timeMs = mVideoInfo
						.getVideoTimes()[mCurrentQuestionIndex];
				// A time of -1 marks a question with no seek point: the text changes but playback
				// position is kept.
				if (timeMs != -1) {
					mPlayer.seek(timeMs);
				}
			}
			break;
		}
		case R.id.VideoPlayerNextQuestionButton: {
			// With three questions, index 1 goes to 2, which is length − 1, so Next is disabled;
			// at index 2 the guard skips the click.
			if (mCurrentQuestionIndex >= 0
					&& mCurrentQuestionIndex < mVideoInfo.getQuestions().length - 1) {

				mCurrentQuestionIndex++;
				// enable prev
				mPreviousQuestionButton.setEnabled(true);
				if (mCurrentQuestionIndex == mVideoInfo.getQuestions().length - 1) {
					mNextQuestionButton.setEnabled(false);
				} else {
					mNextQuestionButton.setEnabled(true);
				}
				String textToSet = mVideoInfo.getQuestions()[mCurrentQuestionIndex]
						.replace("\n", " ");
				mQuestionText.setText(textToSet);
				long timeMs = mVideoInfo
						.getVideoTimes()[mCurrentQuestionIndex];
				if (timeMs != -1) {
					mPlayer.seek(timeMs);
				}
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Playback starts as soon as preparation finishes; paused is still false at this point, so
	 * start calls playVideo.
	 */
	public void onPrepared(MediaPlayer mp) {
		mMyMediaPlayerControl.start();
		mController.show();
	}
}
