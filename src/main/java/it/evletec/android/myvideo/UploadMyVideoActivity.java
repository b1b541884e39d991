/*
 * Shows a just-recorded or library video with a thumbnail preview and a play/pause button, then
 * lets the user save it, discard it or upload it. Uploading first asks for contact details in a
 * dialog and stores them in preferences, then writes a text report of the answered questions and
 * device data, zips it with the video on a Zipper thread, and hands the zip to an
 * UploadVideoThread for the FTP link. Both threads report back through listener inner classes,
 * which move a shared progress bar and post dialogs through mHandler. Discarding deletes the
 * MediaStore row and the video, thumbnail and info files, while upload paths remove only the zip
 * and text files.
 */
package it.evletec.android.myvideo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import it.evletec.android.R;
import it.evletec.android.VideoPlayer;
import it.evletec.android.ads.AdsView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import calnetix.CommonConstantsAndPaths;
import calnetix.CommonMethods;
import calnetix.Utils;

public class UploadMyVideoActivity extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener, CompoundButton.OnCheckedChangeListener{

	/**
	 * Built in onCreate only when all required extras are present; while it is null most views
	 * stay unwired and the upload path is unreachable.
	 */
	private MyVideoInfo mVideoInfo;

	private ProgressBar mProgressBar;
	private VideoPlayer mVideoPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder mHolder;
	private Button mReproduceButton, mFormOkButton;
	private EditText mTitleEditText;
	private Handler mHandler;
	/**
	 * Listener instances are created once in onCreate and shared with every Zipper and
	 * UploadVideoThread started here.
	 */
	private MyZipperListener mZipperListener;
	private MyUploadListener mUploadListener;
	/**
	 * Set while the corresponding background thread may be running; interruptThraeds stops it and
	 * clears the reference.
	 */
	private Zipper mZipper;
	private UploadVideoThread mUploader;
	private Dialog  mFormDialog;
	private AdsView mAdsView;
	/**
	 * True when the video comes from the library: the form opens at once and nothing is deleted on
	 * cancel or back.
	 */
	private boolean mFromLibrary;
	private SharedPreferences mPrefs;
	/**
	 * Content URI of the video's MediaStore row, used both to query its thumbnail and to delete
	 * the row on discard.
	 */
	private Uri mMediaStoreUri;

	/**
	 * Reads the recording description from the "extras" bundle and wires the preview screen, but
	 * only when video, thumb, info paths, times, questions and the store URI are all non-null. The
	 * handler, ad banner and preferences are set up in every case, so they exist even when
	 * mVideoInfo is null.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.upload_my_video_layout);
		Bundle extras = getIntent().getBundleExtra("extras");

		String videoPath = null;
		String videoThumbPath = null;
		String videoInfoPath = null;
		long[] videoTimes = null;
		String[] videoQuestions = null;
		String ftpLink = null;
		int idInterview = -1;
		String titleInterview = null;
		String customTitle = null;
		String quality = null;

		if(extras != null){
			videoPath = extras.getString("video_path");
			videoThumbPath = extras.getString("video_thumb");
			videoInfoPath = extras.getString("video_info");
			videoTimes = extras.getLongArray("times");
			videoQuestions = extras.getStringArray("questions");
			String storeUri = extras.getString("media_store_uri");
			if(storeUri != null)
				mMediaStoreUri = Uri.parse(storeUri);
			ftpLink = extras.getString("link_ftp");
			idInterview = extras.getInt("id_interview");
			titleInterview = extras.getString("title_interview");
			customTitle = extras.getString("custom_title");
			mFromLibrary = extras.getBoolean("from_library");
			quality = extras.getString("video_quality");
		}

		if(videoTimes != null && videoPath != null && videoThumbPath != null && videoInfoPath != null && videoQuestions != null && mMediaStoreUri != null){
			mVideoInfo = new MyVideoInfo(videoPath, videoThumbPath, videoInfoPath, videoTimes, videoQuestions, 
            		mMediaStoreUri.toString(), ftpLink, idInterview, titleInterview, customTitle, quality);
		}
		
		if(mVideoInfo != null){
			
			mTitleEditText = (EditText) findViewById(R.id.UploadChangeNameEditText);
			// The stored custom title becomes the hint, so an empty field later falls back to it
			// in save and upload.
			mTitleEditText.setHint(mVideoInfo.getCustomTitle());
			
			mProgressBar = (ProgressBar) findViewById(R.id.UploadProgressBar);
			Button uploadSend = (Button) findViewById(R.id.UploadAcceptButton);
			uploadSend.setOnClickListener(this);
			uploadSend.setText(String.format("%s/%s", getString(R.string.upload), getString(R.string.send)));
			findViewById(R.id.UploadCancelButton).setOnClickListener(this);
			mReproduceButton = (Button) findViewById(R.id.UploadReproduceButton);
			mReproduceButton.setOnClickListener(this);
			findViewById(R.id.UploadSaveButton).setOnClickListener(this);
			uploadSend.setVisibility(View.VISIBLE);
			mReproduceButton.setVisibility(View.VISIBLE);
			mReproduceButton.setBackgroundResource(R.drawable.play);
			findViewById(R.id.UploadSaveButton).setVisibility(View.VISIBLE);
			findViewById(R.id.UploadVideoThumbImageView).setVisibility(View.VISIBLE);
			if(mProgressBar != null)
				mProgressBar.setVisibility(View.GONE);
			mPreview = (SurfaceView)findViewById(R.id.UploadPlayerSurface);
			// Must run before the holder is taken, because it sizes mPreview to the thumbnail's
			// aspect ratio.
			setPreviewLayout();
						
			mHolder = mPreview.getHolder();
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// crea l'oggetto che si occuperà della riproduzione
			mVideoPlayer = new VideoPlayer(CommonConstantsAndPaths.myRecordedVideoPath, mVideoInfo.getVideoPath());
			mVideoPlayer.setCompletitionListener(this);
			
			mZipperListener = new MyZipperListener();
			mUploadListener = new MyUploadListener();
			
			// Library videos skip the preview controls and go straight to the contact form.
			if(mFromLibrary){
				findViewById(R.id.UploadCancelButton).setVisibility(View.GONE);
				findViewById(R.id.UploadSaveButton).setVisibility(View.GONE);
				mTitleEditText.setVisibility(View.GONE);
				mReproduceButton.setVisibility(View.GONE);
				showRecordFormDialog();
			}
		}
		
		mHandler = new Handler();
		mAdsView = (AdsView) findViewById(R.id.UploadAdsBanner);
		mPrefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
	}

	/**
	 * Sizes the preview surface and the thumbnail image to the same centred layout. Width is
	 * capped at the display width and height keeps the bitmap's ratio: a 512x384 thumbnail on a
	 * 480-wide display gives 480 and 480*384/512 = 360. When no thumbnail is found the layout is
	 * left untouched.
	 */
	private void setPreviewLayout() {

		Bitmap bMap = getThumbNail();
		if(bMap != null){
			saveThumb(bMap);	

			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 


			int bmWidth = bMap.getWidth();
			int bmHeight = bMap.getHeight();

			// il surface view va al centro
			int scaledWidth = Math.min(display.getWidth(),bMap.getWidth());
			int scaledHeight = scaledWidth*bmHeight / bmWidth;
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			rlp.leftMargin = 10;
			rlp.rightMargin = 10;

			mPreview.setLayoutParams(rlp);

			ImageView iv = (ImageView) findViewById(R.id.UploadVideoThumbImageView);
			iv.setLayoutParams(rlp);
			iv.setImageBitmap(bMap);
		}
	}

	/**
	 * Queries the MediaStore row behind mMediaStoreUri for its _ID and asks for the MINI_KIND
	 * thumbnail of that id. Only a cursor with exactly one row yields a bitmap; any other count
	 * returns null.
	 */
	private Bitmap getThumbNail(){
		Bitmap thumb = null;
		Utils.displayLog("Upload","my video name = " + mVideoInfo.getVideoPath());

		//get the id of file

		String[] mediaColumns = { MediaStore.Video.Media._ID };

		Cursor cursor = managedQuery(mMediaStoreUri, mediaColumns, null, null, null);
		Utils.displayLog("Upload", "store_uri = " + mMediaStoreUri); 
		Utils.displayLog("Upload","count = " + cursor.getCount());

		if(cursor.getCount() == 1){
			cursor.moveToFirst();
			Utils.displayLog("Upload","id = " + cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
			thumb = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), 
					cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)), MediaStore.Video.Thumbnails.MINI_KIND, null);
		}
		return thumb;
	}

	/**
	 * Re-encodes the thumbnail as JPEG in memory, scales it to 110 by 90 through Utils, and writes
	 * it into the thumbnail directory under the name held in mVideoInfo. Write errors are only
	 * printed, so the activity continues without a saved thumbnail.
	 */
	private void saveThumb(Bitmap bMap){
		String thumbPath = mVideoInfo.getVideoThumbPath();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bMap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

		Bitmap bitmap = Utils.scaleBitmapToThumb(null, bytes, 110, 90);

		try {
			bytes.close();
			bytes.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// crea la cartella dei thumb se non esiste
		File dir = new File(CommonConstantsAndPaths.myRecordedVideoThumbPath);
		if(!dir.exists())
			dir.mkdirs();

		File f = new File(dir, thumbPath);
		try {
			FileOutputStream fOut = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();

			mVideoInfo.setVideoThumbPath(thumbPath);

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {

		// uploadVideo hides the accept button, so its visibility tells whether an upload is under
		// way; the play button is restored only when it is not.
		if(!mFromLibrary && mVideoInfo != null) {

			// disegna il button "riproduci" se tornato da "cambia"
			if(findViewById(R.id.UploadAcceptButton).getVisibility()==View.VISIBLE){
				mReproduceButton.setVisibility(View.VISIBLE);
			}

			mReproduceButton.setBackgroundResource(R.drawable.play);

		}

		findViewById(R.id.UploadVideoThumbImageView).setVisibility(View.VISIBLE);

		if(mAdsView!=null)
			mAdsView.loadAd(null, -1);

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Resetting here stops playback when the activity leaves the screen; the next play press
		// prepares the player again.
		if(mVideoPlayer != null)
			mVideoPlayer.resetPlayer();

		if(mAdsView!=null)
			mAdsView.stopLoadingAd();

		super.onPause();
	}

	/**
	 * Back stops any zip or upload first. The recording and its files are deleted only when no
	 * upload has started (progress bar hidden) and the video is not from the library. The key is
	 * still passed to the default handling afterwards.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// interrompe i thread e cancella il video e i file associati
			interruptThraeds();
			if(mVideoInfo != null && (mProgressBar.getVisibility() != View.VISIBLE) && !mFromLibrary) {
				removeVideoFromMediaStore();
				new DeleteFilesThread(mVideoInfo.getVideoPath(), mVideoInfo.getVideoThumbPath(), mVideoInfo.getThisVideoInfoPath()
						, null, null).start();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Removes only the generated zip and text files, leaving the video, thumbnail and info file in
	 * place.
	 */
	private void deleteFiles(){
		if(mVideoInfo != null){
			new DeleteFilesThread(null, null, null, 
					getVideoZippedName(), getVideoTxtName()).start();
		}
	}

	/**
	 * Strips characters from the end until the path ends in a dot, then appends the new extension:
	 * "clip.mp4" becomes "clip." and then "clip.zip".
	 */
	private String getVideoZippedName(){
		String result = mVideoInfo.getVideoPath();
		while(!result.endsWith(".")){
			result = result.substring(0, result.length()-1);
		}
		return result + "zip";
	}

	private String getVideoTxtName(){
		String result = mVideoInfo.getVideoPath();
		while(!result.endsWith(".")){
			result = result.substring(0, result.length()-1);
		}
		return result + "txt";
	}

	/**
	 * Clearing the references after interrupting lets the cancel and back checks treat the threads
	 * as gone.
	 */
	private void interruptThraeds(){
		if(mZipper!=null){
			mZipper.interruptThread();
			mZipper = null;
		}

		if(mUploader!=null){
			mUploader.interruptThread();
			mUploader = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The player is released before its reference is dropped so the native media resources are
		// freed.
		if(mVideoPlayer != null)
			mVideoPlayer.releasePlayer();
		mVideoPlayer = null;
		mZipper = null;
		mUploader = null;

		mZipperListener = null;
		mUploadListener = null;

		if(mAdsView != null)
			mAdsView.destroyAdView();

		mAdsView = null;
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {

		// OK in the contact form; savePrefs validates the fields and, if they pass, starts the
		// upload.
		case R.id.RecordFormOkButton:

			mReproduceButton.setVisibility(View.GONE);

			savePrefs();

			break;

		case R.id.UploadReproduceButton:

			findViewById(R.id.UploadVideoThumbImageView).setVisibility(View.INVISIBLE);

			// One button toggles play and pause: a paused player resumes, a stopped one is
			// prepared on the surface holder and started from the beginning.
			if(!mVideoPlayer.isPlaying()){

				mReproduceButton.setBackgroundResource(R.drawable.pause);

				if(!mVideoPlayer.isPaused()){

					mVideoPlayer.prepareVideoPlayer(mHolder);

					mVideoPlayer.playVideo();
				}
				else
					mVideoPlayer.resumePlaying();
			}
			else{
				mReproduceButton.setBackgroundResource(R.drawable.play);

				mVideoPlayer.pausePlayer();

			}
			break;

		case R.id.UploadAcceptButton:

			// Playback is reset so the video does not keep playing behind the form dialog.
			if(!mFromLibrary){
				mVideoPlayer.resetPlayer();
				mReproduceButton.setVisibility(View.VISIBLE);
				mReproduceButton.setBackgroundResource(R.drawable.play);
			}

			findViewById(R.id.UploadVideoThumbImageView).setVisibility(View.VISIBLE);

			showRecordFormDialog();

			break;

		case R.id.UploadSaveButton:

			// A blank title field keeps the hinted stored title rather than saving an empty one.
			if(!mTitleEditText.getText().toString().trim().equals(""))
				mVideoInfo.setCustomTitle(mTitleEditText.getText().toString());
			else
				mVideoInfo.setCustomTitle(mTitleEditText.getHint().toString());
			// The updated info is written to the info directory before the activity finishes.
			CommonMethods.serializeObject(mVideoInfo, CommonConstantsAndPaths.myRecordedVideoInfoPath, mVideoInfo.getThisVideoInfoPath());

			finish();

			break;

		case R.id.UploadCancelButton:

			// stops the zip or the upload in progress, if any
			interruptThraeds();
			// The recording is discarded only when the progress bar is gone, meaning no upload has
			// begun; both branches finish the activity.
			if(!mFromLibrary){
				if(mProgressBar.getVisibility()==View.GONE){
					removeVideoFromMediaStore();
					if(mVideoInfo != null)
						new DeleteFilesThread(mVideoInfo.getVideoPath(), mVideoInfo.getVideoThumbPath(), mVideoInfo.getThisVideoInfoPath(), 
								null, null).start();
				}
				finish();
			}
			else
				finish();

			break;
		}
	}

	
	private void removeVideoFromMediaStore(){
		if(mMediaStoreUri != null)
		getContentResolver().delete(mMediaStoreUri, null, null);
	}

	/**
	 * Switches the screen to upload mode, persists the current title, then builds the file list of
	 * video plus text report. If the report could not be written its entry is null and an error
	 * dialog is shown instead of starting the zipper.
	 */
	private void uploadVideo(){

		findViewById(R.id.UploadAcceptButton).setVisibility(View.GONE);
		findViewById(R.id.UploadCancelButton).setVisibility(View.VISIBLE);
		mReproduceButton.setVisibility(View.GONE);
		findViewById(R.id.UploadSaveButton).setVisibility(View.GONE);
		findViewById(R.id.UploadVideoThumbImageView).setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mTitleEditText.setVisibility(View.GONE);

		if(mVideoInfo != null){
			if(!mTitleEditText.getText().toString().trim().equals(""))
				mVideoInfo.setCustomTitle(mTitleEditText.getText().toString());
			else
				mVideoInfo.setCustomTitle(mTitleEditText.getHint().toString());

			Utils.displayLog("Upload", "edit text: " + mTitleEditText.getText().toString().trim());
			CommonMethods.serializeObject(mVideoInfo, CommonConstantsAndPaths.myRecordedVideoInfoPath, mVideoInfo.getThisVideoInfoPath());

			String[] files = {mVideoInfo.getVideoPath(), createTextFile(mVideoInfo.getQuestions(), mVideoInfo.getVideoTimes())};

			if(files[0] != null && files[1] != null){
				mZipper = new Zipper(files, mZipperListener);
				mZipper.start();
			}
			else
				Utils.showOneButtonDialog(R.string.error, R.string.error_upload, this, true);

		}
		else
			Utils.showOneButtonDialog(R.string.error, R.string.error_upload, this, true);
	}

	/**
	 * Builds a text report with interview id and title, device and OS, address, coordinates,
	 * network, screen size, the contact fields from preferences, each question with its start
	 * time, and camera and quality. It is written to the app folder under the video name with a
	 * txt extension. Mismatched array lengths or a write error return null.
	 */
	private String createTextFile(String[] questions, long[] videoTimes){

		if(questions.length == videoTimes.length){
			
			// creo la stringa con le informazioni
			Location loc = Utils.getMyLocationFromPrefs(this);
			String lat = "", lon = "";
			// Without a stored location the latitude and longitude stay empty strings in the
			// report.
			if(loc != null){
				lat+=loc.getLatitude();
				lon+=loc.getLongitude();
			}
			String city = Utils.getAddress(this).first;
			String street = Utils.getAddress(this).second;
			
			String testo =  "ID intervista: " + mVideoInfo.getIdInterview()  + "\n" + 
					"Titolo intervista: " + mVideoInfo.getTitleInterview() + "\n\n"; 
			testo+= 
					"Tipo di dispositivo: Android - " + 
					Utils.getBrand() + " " + Utils.getModel() + ", OS: " + Utils.getApiName(Utils.getApiLevel()).first + 
					" " + Utils.getApiName(Utils.getApiLevel()).second + "\n" + 
					"Citta': " + city + ", Via: " + street + "\n" + 
					"latitudine: " + lat + ", longitudine: " + lon + "\n" + 
					"network: " + Utils.getNetworkType(this) + 
					"\n" + "schermo: " + Utils.getScreenDimensions(this).first + "x" +  Utils.getScreenDimensions(this).second + "\n\n";
			
			SharedPreferences prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
			
			testo += "Email: " + prefs.getString(CommonConstantsAndPaths.PREFS_EMAIL, "") + "\n" + 
					"Nome: " + prefs.getString(CommonConstantsAndPaths.PREFS_NAME, "") + "\n" + 
					"Cognome: " + prefs.getString(CommonConstantsAndPaths.PREFS_SURNAME, "") + "\n" + 
					"Cellulare: " + prefs.getString(CommonConstantsAndPaths.PREFS_MOBILE, "") + "\n" + 
					"Citta': " + prefs.getString(CommonConstantsAndPaths.PREFS_LOCATION, "") + "\n\n";
			
			// Questions are numbered from zero in the report.
			for(int i=0; i<questions.length; i++){
				// Times are in milliseconds and integer division drops the fraction: 65400 becomes
				// 65 seconds; -1 stays for a question never reached.
				testo += "Domanda " + i + ": \"" + questions[i] + "\"\n" + 
						"Tempo di inizio (secondi): " + (videoTimes[i] < 0 ? -1 : videoTimes[i]/1000) + "\n\n";
			}
			
			// aggiunge camera e qualità
			testo+= "Camera : RETRO" + "\n" + 
			"qualita : " +  mVideoInfo.getQuality();
             
			Utils.displayLog("Upload", testo);

			File f = new File(CommonConstantsAndPaths.appPath, getVideoTxtName());
			FileWriter writer;
			try {
				writer = new FileWriter(f);
				writer.append(testo);
				writer.flush();
				writer.close();
			} catch (IOException e) {
				return null;
			}

			return getVideoTxtName();
		}

		return null;
	}

	/**
	 * When playback ends the player is reset, so the next press prepares it from the beginning,
	 * and the thumbnail covers the surface again.
	 */
	public void onCompletion(MediaPlayer mp) {
		mVideoPlayer.resetPlayer();
		mReproduceButton.setVisibility(View.VISIBLE);
		mReproduceButton.setBackgroundResource(R.drawable.play);
		findViewById(R.id.UploadVideoThumbImageView).setVisibility(View.VISIBLE);
	}

	/**
	 * Each successful step adds 5 to a maximum of 30, so six successful reports fill the bar.
	 */
	private void updateProgress(){
		mProgressBar.setMax(30);
		mProgressBar.setProgress(mProgressBar.getProgress() + 5);
	}

	/**
	 * Receives zip progress from the Zipper thread. Each success advances the bar; phase 3 starts
	 * the upload thread when an FTP link exists. A failure posts an error dialog to the handler's
	 * thread and removes the zip and text files.
	 */
	private class MyZipperListener implements Zipper.ZipperStatusListener{

		public void onZipProgress(int fase, boolean success) {
			if(success){
				updateProgress();
				// fase finale della compressione: avvia l'upload
				if(fase == 3){
					String url = mVideoInfo.getFtpLink();
					if(url != null){
						mUploader = new UploadVideoThread(mUploadListener, mVideoInfo.getVideoPath(), url);
						mUploader.start();
					}
				}
			} 
			else{
				mHandler.post(new Runnable() {							
					public void run() {
						Utils.showOneButtonDialog(R.string.error, R.string.error_zip, UploadMyVideoActivity.this, true);
					}
				});
				deleteFiles();
				Utils.displayLog("Upload", "zip error");
			}
		}
	}

	/**
	 * Receives upload progress. On phase 11 the handler marks the video uploaded, serializes the
	 * info and shows the success dialog, while the zip and text files are removed right away from
	 * the listener's thread. A failure shows the error dialog and removes the same files.
	 */
	private class MyUploadListener implements UploadVideoThread.UploadVideoStateListener{
		public void onUploadProgress(int fase, boolean success) {
			if(success){
				updateProgress();
				// fase finale dell'upload
				if(fase == 11){
					mHandler.post(new Runnable() {				
						public void run() {
							mVideoInfo.setUploaded(true);
							Utils.displayLog("Upload", "progress: custom title " + mVideoInfo.getCustomTitle());
							CommonMethods.serializeObject(mVideoInfo, CommonConstantsAndPaths.myRecordedVideoInfoPath, mVideoInfo.getThisVideoInfoPath());
							Utils.displayLog("Upload", "upload ok");
							
							Utils.showOneButtonDialog(-1, R.string.upload_success, UploadMyVideoActivity.this, true);						
						}
					});
					deleteFiles(); // ovvero lo zip e il txt
				}
			} 
			else{
				mHandler.post(new Runnable() {				
					public void run() {
						Utils.showOneButtonDialog(R.string.error, R.string.error_upload, UploadMyVideoActivity.this, true);						
					}
				});
				deleteFiles();
				Utils.displayLog("Upload", "upload error");
			}
		}

	}
	
	/**
	 * Reads the five contact fields from the open form dialog. Any blank field or an email that
	 * fails checkMail shows an error and leaves the form up; otherwise the values are committed to
	 * preferences, the dialog closes and uploadVideo runs.
	 */
	private void savePrefs(){
		
		EditText mail = (EditText) mFormDialog.findViewById(R.id.RecordEmailEditText);
		EditText name = (EditText) mFormDialog.findViewById(R.id.RecordNameEditText);
		EditText surname = (EditText) mFormDialog.findViewById(R.id.RecordSurnameEditText);
		EditText mobile = (EditText) mFormDialog.findViewById(R.id.RecordMobileEditText);
		EditText location = (EditText) mFormDialog.findViewById(R.id.RecordLocationEditText);

		String mailText = mail.getText().toString();
		String nameText = name.getText().toString();
		String surnameText = surname.getText().toString();
		String mobileText = mobile.getText().toString();
		String locationText = location.getText().toString();

		if(checkEmpty(mailText, nameText, surnameText, mobileText, locationText)){
			Utils.showOneButtonDialog(R.string.error, R.string.some_fields_empty, this, false);
		}
		else
			if(!checkMail(mailText)){
				Utils.showOneButtonDialog(R.string.error, R.string.please_insert_valid_mail, this, false);
			}
			else{
				// salva le preferences e avvia l'upload
				SharedPreferences.Editor editor = mPrefs.edit();
				
				editor.putString(CommonConstantsAndPaths.PREFS_EMAIL, mailText);
				editor.putString(CommonConstantsAndPaths.PREFS_NAME, nameText);
				editor.putString(CommonConstantsAndPaths.PREFS_SURNAME, surnameText);
				editor.putString(CommonConstantsAndPaths.PREFS_MOBILE, mobileText);
				editor.putString(CommonConstantsAndPaths.PREFS_LOCATION, locationText);
				
                editor.commit();
                
                if(mFormDialog.isShowing())
                	mFormDialog.dismiss();
                
                uploadVideo();
			}				
	}

	private boolean checkMail(String text){
		return text.matches("\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	}

	/**
	 * A new dialog is built only when none is showing, so repeated accept presses do not stack
	 * forms. The OK button starts disabled and is enabled through onCheckedChanged by the accept
	 * checkbox. Fields are prefilled from the stored preferences, and the dialog is not shown if
	 * the activity is finishing.
	 */
	private void showRecordFormDialog(){
		if(mFormDialog == null || !mFormDialog.isShowing()){
			mFormDialog = new Dialog(this);
			mFormDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mFormDialog.setContentView(R.layout.record_form_dialog);

			mFormOkButton = (Button) mFormDialog.findViewById(R.id.RecordFormOkButton); 
			mFormOkButton.setOnClickListener(this);
			mFormOkButton.setEnabled(false);
			CheckBox accept = (CheckBox) mFormDialog.findViewById(R.id.RecordFormAcceptCheckBox);
			accept.setOnCheckedChangeListener(this);

			EditText mail = (EditText) mFormDialog.findViewById(R.id.RecordEmailEditText);
			EditText name = (EditText) mFormDialog.findViewById(R.id.RecordNameEditText);
			EditText surname = (EditText) mFormDialog.findViewById(R.id.RecordSurnameEditText);
			EditText mobile = (EditText) mFormDialog.findViewById(R.id.RecordMobileEditText);
			EditText location = (EditText) mFormDialog.findViewById(R.id.RecordLocationEditText);

			SharedPreferences prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
			mail.setText(prefs.getString(CommonConstantsAndPaths.PREFS_EMAIL, ""));
			name.setText(prefs.getString(CommonConstantsAndPaths.PREFS_NAME, ""));
			surname.setText(prefs.getString(CommonConstantsAndPaths.PREFS_SURNAME, ""));
			mobile.setText(prefs.getString(CommonConstantsAndPaths.PREFS_MOBILE, ""));
			location.setText(prefs.getString(CommonConstantsAndPaths.PREFS_LOCATION, ""));

			if(!isFinishing())
				mFormDialog.show();
		}
	}
	
	/**
	 * A field made only of spaces counts as empty.
	 */
	private boolean checkEmpty(String mail, String name, String surname, String mobile, String location){
		return (mail.trim().equals("") || name.trim().equals("") ||
				surname.trim().equals("") || mobile.trim().equals("") ||
				location.trim().equals(""));
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mFormOkButton.setEnabled(isChecked);		
	}
}
