/*
 * Runs a question-guided video recording session: it shows a camera preview, starts a recorder
 * object, steps through questions taken from the launching intent's "questionsBundle" extra while
 * noting elapsed times, and shows a running timer and a live volume bar. Each onResume builds a
 * fresh recorder and resets the screen to idle, and each onPause releases the recorder and camera
 * and discards the recorder. When recording ends, the video is registered in the media store and
 * its metadata is serialized to a file. The upload screen is then started with the same data. The
 * shared mDeleteFilesOnDestory flag decides whether those files and the media store row are
 * removed when the activity is destroyed.
 */
package it.evletec.android.myvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.evletec.android.R;
import it.evletec.android.ads.AdsView;
import it.evletec.android.ads.MyAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import calnetix.CommonConstantsAndPaths;
import calnetix.Utils;

/**
 * Activity that manages user question list and user video position while
 * recording his video. Also responsible of serializing a {@link MyVideoInfo}
 * object with:
 * <ul>
 * <li>user question list
 * <li>user video position while recording his video
 * <li>user video file path, and thumb file path
 * <li>interest interview ID
 * <li>j-tv ftp link
 * </ul>
 * Into a file. After recording, phase is finished, so this Actvity creates an
 * intent for starting {@link UploadMyVideoActivity}, passing it the recorded
 * video data.
 * 
 */

public class MyVideoRecorderActivity extends Activity implements View.OnClickListener {

	private final String TAG = "MyVideoRecorderActivity";

	/**
	 * Name or path of the current recording as returned by the recorder; it must contain a dot so
	 * a thumbnail name can be derived from it.
	 */
	private String mVideoFilename;
	private String mVideoThumbFilename;
	/**
	 * Bare file name of the serialized info file; it is resolved against the recorded-info
	 * directory, not a full path.
	 */
	private String mVideoInfoPath;

	/**
	 * Elapsed milliseconds from recording start at which each question was shown; entry 0 is 0 and
	 * entries not yet reached stay -1.
	 */
	private long[] mQuestionTimes;
	private String[] mQuestions;

	/**
	 * Wall-clock time when recording started, the base for every entry of mQuestionTimes.
	 */
	private long mInitTime;
	/**
	 * Index of the question currently displayed, which is also the last filled slot of
	 * mQuestionTimes.
	 */
	private int mQuestionCounter;

	private VideoRecorderAndSurfaceHolderManager mRecorder;
	SurfaceView videoView;

	private Clock mClock;
	private TextView mClockDisplay;

	private Button mRecordButton;
	/**
	 * The record button toggles on this flag: false means the next press starts, true means the
	 * next press goes to upload.
	 */
	private boolean mRecording;

	private TextView mQuestionsTextView;
	private Button mNextQuestionButton;

	private Dialog mDialog;
	private AdsView mAdsView;
	/**
	 * Media store row created for the recording; onDestroy deletes it unless gotoUpload handed it
	 * to the upload screen.
	 */
	private Uri mMediaStoreUri;

	/**
	 * When <tt>true</tt> files are removed on {@link #onDestroy()}
	 */
	private boolean mDeleteFilesOnDestory = true;

	private final int MY_ADS_VIEW_ID = 1;

	/**
	 * Vertical bar that SoundAmplitudeThread fills from the recorder's peak amplitude.
	 */
	private ProgressBar currentVolume;

	private SoundAmplitudeThread mSoundAmplitudeThread;

	private MyInfoListener mListener;

	/**
	 * Only builds views here; the recorder itself is created in onResume because onPause releases
	 * and discards it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.my_video_record_layout);
		// With Long.MAX_VALUE as the span the timer effectively never finishes and just ticks once
		// per second, so it serves as a count-up clock.
		this.mClock = new Clock(Long.MAX_VALUE, 1000);
		this.mClockDisplay = (TextView) findViewById(R.id.MyVideoRecordTimer);
		mClockDisplay.setVisibility(View.GONE);
		videoView = (SurfaceView) findViewById(R.id.videoSurface);

		this.mListener = new MyInfoListener();

		this.mRecordButton = (Button) findViewById(R.id.VideoRecordingButton);
		mRecordButton.setOnClickListener(this);
		this.mRecording = false;

		this.mQuestionsTextView = (TextView) findViewById(R.id.VideoRecordingQuestionTextView);

		this.mNextQuestionButton = (Button) findViewById(R.id.VideoRecordingNextQuestionButton);
		mNextQuestionButton.setOnClickListener(this);

		// One reusable dialog for the recorder's size and duration alerts, filled in by
		// MyInfoListener.
		this.mDialog = new Dialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.alert_dialog_layout);

		mAdsView = (AdsView) findViewById(R.id.RecorderAdsBanner);

		this.currentVolume = (ProgressBar) findViewById(R.id.VolumeProgressBar);
		LinearLayout volumeLayout = (LinearLayout) findViewById(R.id.VolumeLinearLayout);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The volume bar is 10 px wide and a quarter of the screen width tall, e.g. 180 px on a
		// 720-px-wide display.
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(10,
				(metrics.widthPixels / 4));

		volumeLayout.updateViewLayout(currentVolume, par);
	}

	protected void onResume() {
		super.onResume();

		// Precondition: the launching intent must carry a "questionsBundle" bundle; its
		// "video_quality" string goes to the recorder, and the same bundle is read again below and
		// in gotoUpload.
		mRecorder = new VideoRecorderAndSurfaceHolderManager(mListener,
				videoView, getIntent().getBundleExtra("questionsBundle")
						.getString("video_quality"));

		/** save camera preview size in SharedPreferences */
		SharedPreferences prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();

		// Stores the preview size the recorder picked, then sizes the surface to exactly those
		// pixels, centred in its parent.
		edit.putInt(CommonConstantsAndPaths.PREFS_CAMERA_WIDTH, mRecorder.getCameraWidth());
		edit.putInt(CommonConstantsAndPaths.PREFS_CAMERA_HEIGHT, mRecorder.getCameraHeight());
		edit.commit();

		/** resize videoView as camera supports */

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				mRecorder.getCameraWidth(), mRecorder.getCameraHeight());
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setLayoutParams(rlp);

		/** deletes unnecessary files, if any */
		new DeleteFilesThread(mVideoFilename, null, null, null, null).start();

		/** dismiss mDialog, if showing */
		if (mDialog.isShowing())
			mDialog.dismiss();

		/** sets every variable to its default state */
		mRecordButton.setBackgroundResource(R.drawable.begin_recording_button);
		// Resuming always returns to the idle state, so a recording interrupted by onPause is not
		// continued and its file is removed by the delete thread started above.
		mRecording = false;
		mNextQuestionButton.setVisibility(View.GONE);
		mQuestionsTextView.setVisibility(View.GONE);

		/** loads Ad with passed link url and link image */
		String contentLink = getIntent().getBundleExtra("questionsBundle")
				.getString("ad_link_content");
		String imgLink = getIntent().getBundleExtra("questionsBundle")
				.getString("ad_link_image");

		// Tablets get the "ad_link_image_HD" image instead of the regular one.
		if (Utils.isTabletDevice(getResources().getConfiguration())) {
			imgLink = getIntent().getBundleExtra("questionsBundle").getString(
					"ad_link_image_HD");
		}

		MyAd ad = new MyAd(contentLink, imgLink);
		if (mAdsView != null)
			mAdsView.loadAd(ad, -1);

	}

	protected void onPause() {
		super.onPause();

		if (mAdsView != null)
			mAdsView.stopLoadingAd();

		if (mDialog.isShowing())
			mDialog.dismiss();

		// Stop and reset the clock
		mClock.cancel();
		// Resetting count makes the display start again from zero on the next start.
		mClock.count = 0;
		mClockDisplay.setVisibility(View.GONE);

		if (mSoundAmplitudeThread != null) {
			mSoundAmplitudeThread.stopThread();
			mSoundAmplitudeThread = null;
		}

		// Release and reset the MediaRecorder object
		mRecorder.releaseRecorder();

		// Should release the object so other apps can use the camera
		mRecorder.releaseCamera();
		// Dropped here and rebuilt in onResume, which also reopens the camera.
		mRecorder = null;
	}

	protected void onDestroy() {

		// Cleared only by gotoUpload after the upload screen is started, so the files and media
		// store row survive only on that path.
		if (mDeleteFilesOnDestory) {
			/** remove video uri in media store */
			removeVideoFromMediaStore();

			/** removes video if activity ends before uploading recording video */
			new DeleteFilesThread(mVideoFilename, mVideoThumbFilename,
					mVideoInfoPath, null, null).start();
		}

		// Stop and release the clock
		mClock.cancel();
		mClock.count = 0;

		mClock = null;

		if (mSoundAmplitudeThread != null) {
			mSoundAmplitudeThread.stopThread();
			mSoundAmplitudeThread = null;
		}

		if (mAdsView != null)
			mAdsView.destroyAdView();

		mAdsView = null;

		super.onDestroy();
	}

	/**
	 * Remove video Uri and path from Media Store, if video was saved successfully 
	 */
	private void removeVideoFromMediaStore() {

		// mMediaStoreUri is set only in gotoUpload, so nothing is deleted if the session never got
		// that far.
		if (mMediaStoreUri != null)
			getContentResolver().delete(mMediaStoreUri, null, null);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Marks the files for deletion; the back key then finishes the activity, and onDestroy
			// sees the flag.
			mDeleteFilesOnDestory = true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		// First press prepares and starts recording; a second press while recording moves to
		// upload.
		if (v.getId() == R.id.VideoRecordingButton) {

			if (!mRecording) {

				/** prepares recorder: possibly reassign mVideoFilename var */
				mVideoFilename = System.currentTimeMillis() + "_"
						+ Utils.setDeviceId(this);
				// The base name is current milliseconds, an underscore and the device id; the
				// recorder may return a different path, which then replaces it, and a null return
				// aborts the press.
				String newPath = mRecorder.prepareMyRecorder(mVideoFilename);

				if (newPath != null && newPath != mVideoFilename)
					mVideoFilename = newPath;
				else if (newPath == null)
					return;

				Utils.displayLog(TAG, "video path = " + mVideoFilename);

				/*
				 * don't start recording and exit if video path is invalid, for
				 * example because there isn't any sdcard or the sdcard is
				 * read-only: application should not crash
				 */

				if (!mVideoFilename.contains(".")) {
					// Finishing with the flag set lets onDestroy clean up whatever was prepared.
					mDeleteFilesOnDestory = true;
					finish();
					return;
				}

				mQuestions = getIntent().getBundleExtra("questionsBundle")
						.getStringArray("questions");
				// An empty question array is treated as missing, so the error dialog below is
				// shown instead of starting.
				if (mQuestions != null && mQuestions.length == 0)
					mQuestions = null;

				mRecordButton
						.setBackgroundResource(R.drawable.end_recording_button);
				mRecording = true;

				if (mQuestions != null) {
					mQuestionsTextView.setVisibility(View.VISIBLE);
					mQuestionsTextView.requestFocus();
					mNextQuestionButton.setVisibility(View.VISIBLE);
					// Line breaks are flattened so the question fits on one line above the
					// preview.
					String textToSet = mQuestions[0].replace("\n", " ");
					mQuestionsTextView.setText(textToSet);
				}

				// The recorder, timer and volume meter start only when there is at least one
				// question.
				if (mQuestions != null) {

					try {
						mRecorder.startRecorder();
					} catch (Exception e) {
						e.printStackTrace();
						Utils.showOneButtonDialog(
								R.string.error,
								R.string.error_recording_video, this, false);
						return;
					}

					mClock.start();
					mClockDisplay.setVisibility(View.VISIBLE);

					if (mSoundAmplitudeThread == null) {
						mSoundAmplitudeThread = new SoundAmplitudeThread();
						mSoundAmplitudeThread.startThread();
					}

					// Times are measured from this moment, just after the recorder started; e.g.
					// pressing Next 12.5 s later stores 12500 in slot 1.
					mInitTime = System.currentTimeMillis();
					mQuestionTimes = new long[mQuestions.length];
					mQuestionTimes[0] = 0;
					for (int i = 1; i < mQuestionTimes.length; i++)
						mQuestionTimes[i] = -1;
					mQuestionCounter = 0;

					mAdsView.setVisibility(View.GONE);
					findViewById(R.id.RecorderAdsBanner).setVisibility(
							View.GONE);

				} else
					Utils.showOneButtonDialog(R.string.error,
							R.string.alert_no_questions, this, true);

			} else if (this.mRecording) {
				gotoUpload();
			}

		} else if (v.getId() == R.id.VideoRecordingNextQuestionButton) {

			// At the last question Next no longer advances and offers to stop instead; with 3
			// questions, the first two presses fill slots 1 and 2 and the third opens the dialog.
			if (mQuestionCounter >= (this.mQuestionTimes.length - 1)) {

				/** logs the recorded question times */
				for (int i = 0; i < mQuestionTimes.length; i++)
					Utils.displayLog(TAG, "mQuestionTimes[" + i + "] = "
							+ mQuestionTimes[i]);

				showEndRegistrationDialog();
				return;
			}

			long currentTime = System.currentTimeMillis();
			long questionTime = currentTime - mInitTime;

			mQuestionCounter++;
			mQuestionTimes[mQuestionCounter] = questionTime;

			String textToSet = mQuestions[mQuestionCounter].replace("\n", " ");
			mQuestionsTextView.setText(textToSet);

		} else if (v.getId() == R.id.RecorderAdsBanner) {
		}

	}

	/**
	 * Yes goes to upload; No only closes the dialog and recording continues. Nothing is shown if
	 * the activity is already finishing.
	 */
	private void showEndRegistrationDialog() {

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.no_more_questions);
		ad.setMessage(R.string.want_to_stop_recording);

		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				gotoUpload();
			}
		});

		ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		if (!isFinishing())
			ad.show();

	}

	/**
	 * Ends the session: clock and meter stop first, then the media store row and the info file are
	 * created, and only when both succeed is the upload screen started.
	 */
	private void gotoUpload() {

		// Stop the clock thread
		mClock.cancel();
		mClock.count = 0;
		mClockDisplay.setVisibility(View.GONE);

		if (mSoundAmplitudeThread != null) {
			mSoundAmplitudeThread.stopThread();
			mSoundAmplitudeThread = null;
		}

		// Must run before serializeVideoInfo, which stores this Uri; when it is null the check
		// below short-circuits and serialization is skipped.
		mMediaStoreUri = saveVideoInMediaStore();

		/**
		 * Called before entering the next phase: if something went wrong the
		 * files are marked for deletion and an error dialog is shown
		 */
		if (mMediaStoreUri == null || !serializeVideoInfo()) {
			// On failure the activity stays open with mRecording still true, so the record button
			// calls gotoUpload again.
			mDeleteFilesOnDestory = true;
			Utils.showOneButtonDialog(R.string.error,
					R.string.error_serialization, this, true);
			return;
		}

		mRecording = false;

		// The upload screen receives everything in one "extras" bundle; "custom_title" starts out
		// equal to the interview title.
		Intent i = new Intent(MyVideoRecorderActivity.this,
				UploadMyVideoActivity.class);
		Bundle extras = new Bundle();
		extras.putString("video_info", mVideoInfoPath);
		extras.putString("video_path", mVideoFilename);
		extras.putString("video_thumb", mVideoThumbFilename);
		extras.putLongArray("times", mQuestionTimes);
		extras.putStringArray("questions", mQuestions);
		extras.putString("media_store_uri", mMediaStoreUri.toString());
		extras.putString("link_ftp", this.getIntent()
				.getBundleExtra("questionsBundle").getString("ftp_link"));
		extras.putInt("id_interview", this.getIntent()
				.getBundleExtra("questionsBundle").getInt("interview_id"));
		extras.putString("title_interview", this.getIntent()
				.getBundleExtra("questionsBundle").getString("interview_title"));
		extras.putBoolean("from_library", false);

		extras.putString("custom_title", this.getIntent()
				.getBundleExtra("questionsBundle").getString("interview_title"));
		extras.putString("video_quality", this.getIntent()
				.getBundleExtra("questionsBundle").getString("video_quality"));

		i.putExtra("extras", extras);

		startActivity(i);

		// Set after startActivity so onDestroy leaves the video, thumbnail, info file and media
		// store row for the upload screen.
		mDeleteFilesOnDestory = false;
		finish();
	}

	private Uri saveVideoInMediaStore() {

		// TITLE, MIME_TYPE and DATA come from the image classes but are the shared media column
		// names, so they also fit the video table used below; DATA points at the file in the
		// recorded-video directory.
		ContentValues values = new ContentValues(3);
		values.put(MediaStore.Images.Media.TITLE, mVideoFilename);
		values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
		// save video path
		values.put(MediaStore.Images.ImageColumns.DATA,
				CommonConstantsAndPaths.myRecordedVideoPath + "/"
						+ this.mVideoFilename);

		ContentResolver contentResolver = getContentResolver();
		Uri base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		Uri newUri = contentResolver.insert(base, values);
		// Asks the media scanner to index the file behind the new entry.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));

		Utils.displayLog("Upload", "new_uri = " + newUri);

		return newUri;
	}

	/**
	 * Returns false without writing when any required value is null; id is an int, so a missing
	 * "interview_id" reads as 0 rather than failing the check.
	 */
	private boolean serializeVideoInfo() {

		boolean isOk = true;

		String ftp = getIntent().getBundleExtra("questionsBundle").getString(
				"ftp_link");
		int id = getIntent().getBundleExtra("questionsBundle").getInt(
				"interview_id");
		String title = getIntent().getBundleExtra("questionsBundle").getString(
				"interview_title");
		String quality = getIntent().getBundleExtra("questionsBundle")
				.getString("video_quality");

		// Thumbnail file name derived from the video file name
		if (mVideoFilename != null)
			this.mVideoThumbFilename = getThumbFilename();

		// File name only, from the current milliseconds, e.g. 123456 gives "123456.ser"; it is
		// placed in the info directory below.
		this.mVideoInfoPath = System.currentTimeMillis() + ".ser";

		if (mVideoFilename == null || mVideoThumbFilename == null
				|| mVideoInfoPath == null || mQuestionTimes == null
				|| mQuestions == null || ftp == null || title == null
				|| quality == null)
			return false;

		// The title is passed twice, as interview title and custom title, matching the extras
		// built in gotoUpload; mMediaStoreUri is non-null here because gotoUpload calls this only
		// after a successful insert.
		MyVideoInfo info = new MyVideoInfo(mVideoFilename, mVideoThumbFilename,
				mVideoInfoPath, mQuestionTimes, mQuestions,
				mMediaStoreUri.toString(), ftp, id, title,
				title, quality);

		File dir = new File(CommonConstantsAndPaths.myRecordedVideoInfoPath);
		// The mkdirs result is not checked; if the directory cannot be made, opening the stream
		// throws and false is returned.
		dir.mkdirs();

		File file = new File(dir, mVideoInfoPath);

		FileOutputStream fos = null;
		ObjectOutputStream out = null;

		try {
			fos = new FileOutputStream(file);
			out = new ObjectOutputStream(fos);
			out.writeObject(info);
			// The stream is closed on success; on an IOException the file is closed below and false
			// is returned.
			out.close();
		} catch (IOException e) {
			isOk = false;
			e.printStackTrace();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		return isOk;
	}

	/**
	 * Strips characters from the end until a dot remains, then appends "jpeg": "clip.mp4" becomes
	 * "clip." and then "clip.jpeg". Precondition: the name contains a dot, which onClick checks
	 * before recording starts.
	 */
	private String getThumbFilename() {
		String result = this.mVideoFilename;

		while (!(result.endsWith("."))) {
			result = result.substring(0, result.length() - 1);
		}

		return result + "jpeg";
	}

	/**
	 * Count-up display: each tick adds one second to count and shows the total as mm:ss.
	 */
	private class Clock extends CountDownTimer {

		private int count = 0;

		public Clock(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
			/** nothing */
		}

		public void onTick(long millisUntilFinished) {

			Utils.displayLog(TAG, "ticking");
			count++;

			// e.g. count 75 gives 1 minute and 15 seconds, padded to "01:15"; at 6000 seconds the
			// minutes grow to three digits, "100:00".
			int minCount = count / 60;
			int secCount = count % 60;

			String minString = "" + minCount;
			String secString = "" + secCount;

			if (minCount / 10 == 0)
				minString = "0" + minCount;

			if (secCount / 10 == 0)
				secString = "0" + secCount;

			String text = String.format("%s:%s", minString, secString);

			mClockDisplay.setText(text);

		}
	}

	/**
	 * Polls the recorder's peak amplitude about every 300 ms and mirrors it in the volume bar
	 * until stopped.
	 */
	private class SoundAmplitudeThread extends Thread {

		private volatile boolean stop = false;

		/**
		 * Called from the UI thread; join blocks it until run returns, which takes at most one
		 * loop pass.
		 */
		public void stopThread() {

			currentVolume.setProgress(2);
			findViewById(R.id.VolumeLinearLayout).setVisibility(View.GONE);
			stop = true;
			// the loop ends before the caller releases the recorder it reads
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public void startThread() {
			// Max 300 matches amplitude divided by 100, so a peak of 30000 fills the bar.
			currentVolume.setMax(300);
			currentVolume.setProgress(2); // little positive number required for
											// VERY_LOW sound
			findViewById(R.id.VolumeLinearLayout).setVisibility(View.VISIBLE);

			start();
		}

		public void run() {
			while (!stop) {
				// The loop runs off the main thread and calls the recorder and progress bar from
				// there; stopThread sets the volatile stop flag, wakes the loop and waits for it to
				// end.
				int i = mRecorder.getMaxAmplitude();

				// Readings up to 2099 show the minimum of 2; e.g. 4500 shows 45 and 1500 shows 2.
				if ((i / 100) > 20)
					currentVolume.setProgress(i / 100);
				else
					currentVolume.setProgress(2);

				if (!stop) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt, such as the one stopThread sends, ends the loop even if
						// the stop flag has not been seen yet.
						stop = true;
					}
				}

			}
		}

	}

	/**
	 * Listener a VideoRecorderAndSurfaceHolderManager communicates with: it
	 * implements method of {@link VideoRecorderInfoListener}
	 * 
	 */

	private class MyInfoListener implements VideoRecorderInfoListener {

		/**
		 * Only types 0 and 1 are handled and any other value is ignored; both fill the shared
		 * dialog, make it not cancelable, and let its OK button go to upload only if the recorder
		 * reported it was recording.
		 */
		@Override
		public void onVideoRecorderInfo(int infoType, final boolean isRecording) {

			// 0: maximum file size reached
			if (infoType == 0) {

				mDialog.setCancelable(false);

				TextView text = (TextView) mDialog
						.findViewById(R.id.AlertDialogText);
				text.setText(R.string.video_size_error);

				Button b = (Button) MyVideoRecorderActivity.this.mDialog
						.findViewById(R.id.AlertDialogButton);
				b.setText(R.string.ok);

				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isRecording)
							gotoUpload();
					}
				});

				if (!MyVideoRecorderActivity.this.isFinishing())
					MyVideoRecorderActivity.this.mDialog.show();

			// 1: maximum duration reached
			} else if (infoType == 1) {

				mDialog.setCancelable(false);

				TextView text = (TextView) mDialog
						.findViewById(R.id.AlertDialogText);
				text.setText(R.string.video_time_error);

				Button b = (Button) MyVideoRecorderActivity.this.mDialog
						.findViewById(R.id.AlertDialogButton);
				b.setText(R.string.ok);

				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isRecording)
							gotoUpload();
					}
				});

				if (!MyVideoRecorderActivity.this.isFinishing())
					MyVideoRecorderActivity.this.mDialog.show();
			}
		}

	}

	/**
	 * Callback the recorder manager receives in its constructor and uses to report info events by
	 * type, along with whether a recording was running.
	 */
	public interface VideoRecorderInfoListener {
		void onVideoRecorderInfo(int infoType, boolean isRecording);
	}

}
