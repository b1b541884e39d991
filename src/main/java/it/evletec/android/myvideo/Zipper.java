package it.evletec.android.myvideo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import calnetix.CommonConstantsAndPaths;
import calnetix.Utils;

/**
 * Zips the recorded video (from the recorded videos folder) and its text file (from the app
 * folder) into appPath/&lt;video name&gt;.zip, reporting each step to the listener: fase 1 the
 * video added, fase 2 the text added, fase 3 the zip written. A failed step is reported with
 * success false and ends the thread; an interrupted thread stops without reporting.
 */
public class Zipper extends Thread {

	/**
	 * Used as the log tag for each added entry.
	 */
	private final String TAG = "Zipper";
	private static final int BUFFER = 2048;

	private String[] mFiles;
	private ZipperStatusListener mListener;
	/**
	 * Volatile because interruptThread() sets it from another thread while run() polls it between
	 * buffer reads.
	 */
	private volatile boolean mStop = false;

	/**
	 * @param files = {video name, text file name}
	 * @param listener = receives the progress of each step
	 */
	public Zipper(String[] files, ZipperStatusListener listener) {
		mFiles = files;
		mListener = listener;
	}

	public void interruptThread() {
		mStop = true;
		// run() stops on the flag, which it checks after each buffer read and after each entry.
		interrupt();
	}

	@Override
	public void run() {
		// The zip is named after the video even though the two entries come from different
		// folders: "clip.mp4" gives appPath/clip.zip.
		File zip = new File(CommonConstantsAndPaths.appPath, getZippedName(mFiles[0]));
		File[] sources = { new File(CommonConstantsAndPaths.myRecordedVideoPath, mFiles[0]),
				new File(CommonConstantsAndPaths.appPath, mFiles[1]) };

		ZipOutputStream out = null;
		// Step being worked on: 1 while the video is added, 2 for the text, 3 for the written zip.
		// The catch reports this same number as the failed step.
		int fase = 1;
		try {
			out = new ZipOutputStream(new FileOutputStream(zip));
			byte[] data = new byte[BUFFER];

			for (int i = 0; i < sources.length; i++) {
				BufferedInputStream origin = new BufferedInputStream(new FileInputStream(sources[i]), BUFFER);
				out.putNextEntry(new ZipEntry(sources[i].getName()));
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					// A stop midway through a file deletes the partial zip and reports nothing.
					if (mStop) {
						origin.close();
						out.close();
						zip.delete();
						return;
					}
					out.write(data, 0, count);
				}
				origin.close();
				out.closeEntry();
				Utils.displayLog(TAG, "added " + sources[i].getName());
				// A stop between entries skips this report, and the check after the loop deletes
				// the zip.
				if (mStop)
					break;
				mListener.onZipProgress(fase, true);
				fase++;
			}

			out.close();
			// From here the stream is closed, so the catch only closes a stream that is still
			// open.
			out = null;
			if (mStop) {
				zip.delete();
				return;
			}
			mListener.onZipProgress(fase, true);

		} catch (IOException e) {
			e.printStackTrace();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// After a stop a failure goes unreported, like the stop itself.
			if (!mStop)
				mListener.onZipProgress(fase, false);
		}
	}

	/**
	 * The video name up to its last dot, then "zip": "clip.mp4" gives "clip.zip". UploadVideoThread
	 * sends the zip under the same name.
	 */
	static String getZippedName(String video) {
		String result = video;
		// Drops characters from the end until the name ends with a dot, so only the last extension
		// goes: "a.b.mp4" gives "a.b.zip".
		while (!result.endsWith(".")) {
			result = result.substring(0, result.length() - 1);
		}
		return result + "zip";
	}

	public interface ZipperStatusListener {
		void onZipProgress(int fase, boolean success);
	}
}
