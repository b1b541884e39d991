package it.evletec.android.myvideo;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import it.evletec.android.myvideo.MyVideoRecorderActivity.VideoRecorderInfoListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import calnetix.CommonConstantsAndPaths;
import calnetix.Utils;

/**
 * Opens the back camera and shows its preview in the given SurfaceView, at the largest preview
 * size that fits the screen; records with MediaRecorder into the recorded videos folder. The
 * recorder's limits are passed to the listener: 0 maximum file size reached, 1 maximum duration
 * reached.
 */
public class VideoRecorderAndSurfaceHolderManager implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener {

	private final String TAG = "VideoRecorderAndSurfaceHolderManager";

	private static final int MAX_DURATION = 10 * 60 * 1000; // 10 minutes
	private static final long MAX_FILE_SIZE = 100 * 1024 * 1024; // 100 MB
	private static final int HIGH_QUALITY_BITRATE = 2000000;
	private static final int LOW_QUALITY_BITRATE = 500000;
	private static final String VIDEO_EXTENSION = ".mp4";

	private VideoRecorderInfoListener mListener;
	private SurfaceHolder mHolder;
	private String mQuality;
	private Camera mCamera;
	private MediaRecorder mRecorder;
	private int mCameraWidth, mCameraHeight;
	private boolean mRecording = false;

	/**
	 * @param quality = the interview's video quality: "high" records at a higher bitrate
	 */
	public VideoRecorderAndSurfaceHolderManager(VideoRecorderInfoListener listener, SurfaceView surfaceView, String quality) {
		mListener = listener;
		mQuality = quality;

		mHolder = surfaceView.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mCamera = Camera.open();
		Camera.Parameters params = mCamera.getParameters();
		Camera.Size size = getPreviewSize(params.getSupportedPreviewSizes(), surfaceView.getResources().getDisplayMetrics());
		mCameraWidth = size.width;
		mCameraHeight = size.height;
		params.setPreviewSize(mCameraWidth, mCameraHeight);
		mCamera.setParameters(params);
	}

	/**
	 * The largest supported preview size that fits the screen, or the smallest one if none fits.
	 */
	private Camera.Size getPreviewSize(List<Camera.Size> sizes, DisplayMetrics metrics) {
		Camera.Size best = null;
		Camera.Size smallest = null;
		for (Camera.Size s : sizes) {
			if (s.width <= metrics.widthPixels && s.height <= metrics.heightPixels
					&& (best == null || s.width * s.height > best.width * best.height))
				best = s;
			if (smallest == null || s.width * s.height < smallest.width * smallest.height)
				smallest = s;
		}
		return best != null ? best : smallest;
	}

	public int getCameraWidth() {
		return mCameraWidth;
	}

	public int getCameraHeight() {
		return mCameraHeight;
	}

	/**
	 * Prepares the recorder to write name.mp4 in the recorded videos folder.
	 * 
	 * @return the file name with its extension; the name unchanged (without extension) when the
	 *         sdcard cannot be written; null when the recorder cannot be prepared
	 */
	public String prepareMyRecorder(String name) {
		File dir = new File(CommonConstantsAndPaths.myRecordedVideoPath);
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return name;
		dir.mkdirs();
		if (!dir.canWrite())
			return name;

		String fileName = name + VIDEO_EXTENSION;

		mRecorder = new MediaRecorder();
		mCamera.unlock();
		mRecorder.setCamera(mCamera);
		mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setVideoSize(mCameraWidth, mCameraHeight);
		mRecorder.setVideoEncodingBitRate("high".equalsIgnoreCase(mQuality) ? HIGH_QUALITY_BITRATE : LOW_QUALITY_BITRATE);
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setMaxDuration(MAX_DURATION);
		mRecorder.setMaxFileSize(MAX_FILE_SIZE);
		mRecorder.setOutputFile(new File(dir, fileName).getAbsolutePath());
		mRecorder.setPreviewDisplay(mHolder.getSurface());
		mRecorder.setOnInfoListener(this);

		try {
			mRecorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			releaseRecorder();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			releaseRecorder();
			return null;
		}

		Utils.displayLog(TAG, "prepared " + fileName);
		return fileName;
	}

	public void startRecorder() {
		mRecorder.start();
		mRecording = true;
	}

	public int getMaxAmplitude() {
		if (mRecorder != null && mRecording)
			return mRecorder.getMaxAmplitude();
		return 0;
	}

	/**
	 * Stops the recording, if any, and gives the camera back to this manager.
	 */
	public void releaseRecorder() {
		if (mRecorder != null) {
			if (mRecording) {
				try {
					mRecorder.stop();
				} catch (RuntimeException e) {
					// nothing was recorded
					e.printStackTrace();
				}
			}
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			mRecording = false;
			if (mCamera != null)
				mCamera.lock();
		}
	}

	public void releaseCamera() {
		mHolder.removeCallback(this);
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			mListener.onVideoRecorderInfo(0, mRecording);
		} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			mListener.onVideoRecorderInfo(1, mRecording);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null && !mRecording)
			mCamera.stopPreview();
	}
}
