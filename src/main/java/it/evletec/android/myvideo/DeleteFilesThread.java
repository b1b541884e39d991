/*
 * Deletes up to five files belonging to one recorded video on its own thread, so the caller does
 * not wait on disk work. The constructor only stores the names. run resolves each non-null name
 * against a fixed directory from CommonConstantsAndPaths, then deletes whichever files exist and
 * logs each one.
 */
package it.evletec.android.myvideo;

import java.io.File;

import calnetix.CommonConstantsAndPaths;
import calnetix.Utils;

public class DeleteFilesThread extends Thread {
	
	private final String TAG = "DeleteFilesThread";
	/**
	 * Each name is resolved relative to a fixed directory in run, and a null name is skipped.
	 */
	private String mVideo, mThumb, mInfo, mZipped, mText;

	/**
	 * 
	 * @param video = video path
	 * @param thumb = video thumb path
	 * @param info = video info path
	 * @param zipped = video zipped path
	 * @param text = video text path
	 */
	public DeleteFilesThread(String video, String thumb, String info, String zipped, String text) {
		mVideo = video;
		mThumb = thumb;
		mInfo = info;
		mZipped = zipped;
		mText = text;
	}
	
	@Override
	public void run() {
			Utils.displayLog(TAG, "running");
			
			// Video, thumb and info each have their own directory, while zipped and text both
			// resolve under appPath.
			File videoFile = null, thumbFile = null, infoFile = null, zippedFile = null, textFile = null;
			if (mVideo != null) videoFile = new File(CommonConstantsAndPaths.myRecordedVideoPath, mVideo);
			if (mThumb != null) thumbFile = new File(CommonConstantsAndPaths.myRecordedVideoThumbPath, mThumb);
			if (mInfo != null) infoFile = new File(CommonConstantsAndPaths.myRecordedVideoInfoPath, mInfo);
			if (mZipped != null) zippedFile = new File(CommonConstantsAndPaths.appPath, mZipped);
			if (mText != null)	textFile = new File(CommonConstantsAndPaths.appPath, mText);
			
			// delete the video files that exist
			if (videoFile != null && videoFile.exists()) {
				videoFile.delete();
				Utils.displayLog(TAG, "deleted video");
			}
			
			if (thumbFile != null && thumbFile.exists()) {
				thumbFile.delete();
				Utils.displayLog(TAG, "deleted thumb");
			}
			
			if (infoFile != null && infoFile.exists()) {
				infoFile.delete();
				Utils.displayLog(TAG, "deleted info");
			}
			
			if (zippedFile != null && zippedFile.exists()) {
				zippedFile.delete();
				Utils.displayLog(TAG, "deleted zipped");
			}
			
			if (textFile != null && textFile.exists()) {
				textFile.delete();
				Utils.displayLog(TAG, "deleted text");
			}
	}

}
