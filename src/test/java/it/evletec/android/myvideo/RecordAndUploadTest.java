package it.evletec.android.myvideo;

import static it.evletec.android.AppDriver.idle;
import static it.evletec.android.AppDriver.next;
import static it.evletec.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.evletec.android.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import calnetix.CommonConstantsAndPaths;
import calnetix.CommonMethods;
import stubs.host.RecordingMediaRecorder;
import stubs.portal.Ftp;

@RunWith(RobolectricTestRunner.class)
public class RecordAndUploadTest {

	private static final String[] QUARTIERE = { "Come si chiama il tuo quartiere?",
			"Che cosa ti piace di piu' del posto dove vivi?", "Che cosa manca nel tuo quartiere?",
			"Che cosa chiederesti al sindaco?" };

	@Before
	public void clearAppFolder() {
		MyVideoScreens.clearAppFolder();
	}

	@Test
	public void recordsThroughEveryQuestionThenSavesTheVideoAndOpensTheUpload() throws Exception {
		MyVideoRecorderActivity empty = MyVideoScreens.openRecorder(MyVideoScreens.openTab(), 3);
		empty.findViewById(R.id.VideoRecordingButton).performClick();
		assertEquals("an interview without questions records nothing", empty.getString(R.string.alert_no_questions),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		MyVideoRecorderActivity recorder = MyVideoScreens.openRecorder(MyVideoScreens.openTab(), 0);
		recorder.findViewById(R.id.VideoRecordingButton).performClick();
		TextView question = (TextView) recorder.findViewById(R.id.VideoRecordingQuestionTextView);
		assertEquals(QUARTIERE[0], question.getText().toString());
		String[] videos = new File(CommonConstantsAndPaths.myRecordedVideoPath).list();
		assertEquals(1, videos.length);
		assertTrue(videos[0], videos[0].matches("\\d{13}_\\w{20}\\.mp4"));
		for (int i = 1; i < QUARTIERE.length; i++) {
			Thread.sleep(20);
			recorder.findViewById(R.id.VideoRecordingNextQuestionButton).performClick();
			assertEquals(QUARTIERE[i], question.getText().toString());
		}
		// past the last question it asks whether to stop
		recorder.findViewById(R.id.VideoRecordingNextQuestionButton).performClick();
		AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(recorder.getString(R.string.want_to_stop_recording), shadowOf(stop).getMessage());
		stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Cursor media = recorder.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertTrue(media.moveToFirst());
		assertEquals(CommonConstantsAndPaths.myRecordedVideoPath + "/" + videos[0],
				media.getString(media.getColumnIndex(MediaStore.Video.Media.DATA)));
		String[] infos = new File(CommonConstantsAndPaths.myRecordedVideoInfoPath).list();
		assertEquals(1, infos.length);
		MyVideoInfo info = CommonMethods.unserializeMyVideoInfo(infos[0]);
		assertEquals(videos[0], info.getVideoPath());
		assertEquals("ftp://myvideo:carica2012@127.0.0.1:2121/quartiere", info.getFtpLink());
		long[] times = info.getVideoTimes();
		assertEquals(0, times[0]);
		for (int i = 1; i < times.length; i++)
			assertTrue("question " + i + " starts after the one before", times[i] > times[i - 1]);

		UploadMyVideoActivity upload = next(recorder, UploadMyVideoActivity.class);
		assertTrue(recorder.isFinishing());
		Bundle extras = upload.getIntent().getBundleExtra("extras");
		assertEquals(media.getLong(media.getColumnIndex(MediaStore.Video.Media._ID)),
				Long.parseLong(Uri.parse(extras.getString("media_store_uri")).getLastPathSegment()));
		media.close();
		assertEquals("Il mio quartiere", ((EditText) upload.findViewById(R.id.UploadChangeNameEditText)).getHint().toString());
		assertEquals(View.VISIBLE, upload.findViewById(R.id.UploadAcceptButton).getVisibility());
	}

	@Test
	public void sizeAndTimeLimitsEndTheRecordingForUpload() throws Exception {
		MyVideoRecorderActivity recorder = MyVideoScreens.openRecorder(MyVideoScreens.openTab(), 2);
		recorder.findViewById(R.id.VideoRecordingButton).performClick();
		MediaRecorder device = RecordingMediaRecorder.current();
		MediaRecorder.OnInfoListener limits = shadowOf(device).getInfoListener();
		limits.onInfo(device, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(recorder.getString(R.string.video_size_error), text(alert, R.id.AlertDialogText));
		limits.onInfo(device, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals(recorder.getString(R.string.video_time_error), text(alert, R.id.AlertDialogText));
		alert.findViewById(R.id.AlertDialogButton).performClick();
		idle();
		UploadMyVideoActivity upload = next(recorder, UploadMyVideoActivity.class);
		assertEquals("Lavoro e giovani", upload.getIntent().getBundleExtra("extras").getString("title_interview"));
	}

	@Test
	public void pauseWhileRecordingEndsTheVolumeMeterFirst() throws Exception {
		MyVideoRecorderActivity recorder = MyVideoScreens.openRecorder(MyVideoScreens.openTab(), 0);
		recorder.findViewById(R.id.VideoRecordingButton).performClick();
		Field field = MyVideoRecorderActivity.class.getDeclaredField("mSoundAmplitudeThread");
		field.setAccessible(true);
		Thread meter = (Thread) field.get(recorder);
		new Instrumentation().callActivityOnPause(recorder);
		assertFalse("the volume meter still runs once the recorder is released", meter.isAlive());
	}

	@Test
	public void uploadZipsTheVideoWithItsTextAndSendsItToTheInterviewsFtpFolder() throws Exception {
		UploadMyVideoActivity upload = MyVideoScreens.record(MyVideoScreens.openTab(), 0, 1);
		Bundle extras = upload.getIntent().getBundleExtra("extras");
		final String infoName = extras.getString("video_info");
		String stem = extras.getString("video_path").replace(".mp4", "");
		upload.findViewById(R.id.UploadAcceptButton).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		fill(form, "mario.rossi@example.it", "Mario", "Rossi", "3331234567", "Roma");
		((CheckBox) form.findViewById(R.id.RecordFormAcceptCheckBox)).setChecked(true);
		form.findViewById(R.id.RecordFormOkButton).performClick();
		assertFalse(form.isShowing());

		waitFor("the upload", () -> CommonMethods.unserializeMyVideoInfo(infoName).isUploaded());
		assertEquals(upload.getString(R.string.upload_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(30, ((ProgressBar) upload.findViewById(R.id.UploadProgressBar)).getProgress());
		ZipFile zip = new ZipFile(new File(Ftp.uploadDir(), "quartiere/" + stem + ".zip"));
		assertTrue(zip.getEntry(stem + ".mp4").getSize() > 0);
		String text = new String(zip.getInputStream(zip.getEntry(stem + ".txt")).readAllBytes(), StandardCharsets.UTF_8);
		zip.close();
		assertTrue(text, text.contains("ID intervista: 101\nTitolo intervista: Il mio quartiere"));
		assertTrue(text, text.contains("Email: mario.rossi@example.it\nNome: Mario\nCognome: Rossi\nCellulare: 3331234567\nCitta': Roma"));
		assertTrue(text, text.contains("Domanda 1: \"" + QUARTIERE[1] + "\""));
		assertTrue(text, text.contains("Domanda 3: \"" + QUARTIERE[3] + "\"\nTempo di inizio (secondi): -1"));
		waitFor("the local zip and text deleted", () -> !new File(CommonConstantsAndPaths.appPath, stem + ".zip").exists()
				&& !new File(CommonConstantsAndPaths.appPath, stem + ".txt").exists());
	}

	@Test
	public void formRefusesEmptyFieldsAndABadMailAndOkWaitsForTheBox() throws Exception {
		UploadMyVideoActivity upload = MyVideoScreens.record(MyVideoScreens.openTab(), 1, 0);
		upload.findViewById(R.id.UploadAcceptButton).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		View ok = form.findViewById(R.id.RecordFormOkButton);
		CheckBox accept = (CheckBox) form.findViewById(R.id.RecordFormAcceptCheckBox);
		assertFalse(ok.isEnabled());
		accept.setChecked(true);
		assertTrue(ok.isEnabled());
		accept.setChecked(false);
		assertFalse(ok.isEnabled());
		accept.setChecked(true);

		fill(form, "mario.rossi@example.it", "Mario", " ", "3331234567", "Roma");
		ok.performClick();
		assertEquals(upload.getString(R.string.some_fields_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(form.isShowing());
		fill(form, "mario.rossi@example", "Mario", "Rossi", "3331234567", "Roma");
		ok.performClick();
		assertEquals(upload.getString(R.string.please_insert_valid_mail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(form.isShowing());
		assertEquals(View.GONE, upload.findViewById(R.id.UploadProgressBar).getVisibility());
		String stem = upload.getIntent().getBundleExtra("extras").getString("video_path").replace(".mp4", "");
		assertFalse(new File(CommonConstantsAndPaths.appPath, stem + ".txt").exists());

		// a valid form starts the upload, which cancel stops
		fill(form, "mario.rossi@example.it", "Mario", "Rossi", "3331234567", "Roma");
		ok.performClick();
		upload.findViewById(R.id.UploadCancelButton).performClick();
		waitFor("the zip and upload stopped", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof Zipper || t instanceof UploadVideoThread));
		assertFalse(new File(Ftp.uploadDir(), "giustizia/" + stem + ".zip").exists());
	}

	@Test
	public void withoutItsExtrasTheUploadScreenOpensAndCloses() {
		Robolectric.buildActivity(UploadMyVideoActivity.class, new Intent()).setup().pause().stop().destroy();
	}

	@Test
	public void cancelDeletesTheRecording() throws Exception {
		UploadMyVideoActivity upload = MyVideoScreens.record(MyVideoScreens.openTab(), 2, 0);
		Bundle extras = upload.getIntent().getBundleExtra("extras");
		final File video = new File(CommonConstantsAndPaths.myRecordedVideoPath, extras.getString("video_path"));
		final File info = new File(CommonConstantsAndPaths.myRecordedVideoInfoPath, extras.getString("video_info"));
		assertTrue(video.isFile() && info.isFile());
		upload.findViewById(R.id.UploadCancelButton).performClick();
		assertTrue(upload.isFinishing());
		waitFor("the video and its info deleted", () -> !video.exists() && !info.exists());
		Cursor media = upload.getContentResolver().query(Uri.parse(extras.getString("media_store_uri")), null, null, null, null);
		assertEquals(0, media.getCount());
		media.close();
	}

	static void fill(Dialog form, String mail, String name, String surname, String mobile, String city) {
		((EditText) form.findViewById(R.id.RecordEmailEditText)).setText(mail);
		((EditText) form.findViewById(R.id.RecordNameEditText)).setText(name);
		((EditText) form.findViewById(R.id.RecordSurnameEditText)).setText(surname);
		((EditText) form.findViewById(R.id.RecordMobileEditText)).setText(mobile);
		((EditText) form.findViewById(R.id.RecordLocationEditText)).setText(city);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
