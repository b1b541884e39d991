/*
 * RecordingMediaRecorder (stand-in, not app code): the device's recorder output, which
 * Robolectric's ShadowMediaRecorder does not make. When recording starts it writes a small file at
 * the output path the app set (what the camera's first frames would be), so the recorder's save,
 * zip and upload steps have a video file. Listed in robolectric.properties under shadows=.
 * current() gives the recorder now recording, so a test can play its size or time limit through
 * the app's info listener, as the device does.
 */
package stubs.host;

import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class RecordingMediaRecorder extends ShadowMediaRecorder {

	private static MediaRecorder current;

	@RealObject
	private MediaRecorder realRecorder;

	@Implementation
	@Override
	protected void start() {
		super.start();
		File out = new File(getOutputPath());
		// an MP4 header box (ftyp) followed by the recorder's settings as payload
		String settings = "video " + getVideoWidth() + "x" + getVideoHeight() + " bitrate " + getVideoEncodingBitRate()
				+ " format " + getOutputFormat() + " encoder " + getVideoEncoder() + "/" + getAudioEncoder();
		byte[] payload = settings.getBytes();
		byte[] ftyp = { 0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'm', 'p', '4', '1' };
		try {
			// Unlike a device recorder, the whole file is written at start and stop adds no
			// frames.
			FileOutputStream fos = new FileOutputStream(out);
			fos.write(ftyp);
			fos.write(payload);
			fos.close();
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + out, e);
		}
		current = realRecorder;
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		current = null;
	}

	@Implementation
	@Override
	protected void release() {
		super.release();
		if (current == realRecorder)
			current = null;
	}

	@Resetter
	public static void clearCurrent() {
		current = null;
	}

	/** The recorder now recording, or null. */
	public static MediaRecorder current() {
		return current;
	}
}
