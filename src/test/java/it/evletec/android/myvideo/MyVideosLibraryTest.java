package it.evletec.android.myvideo;

import static it.evletec.android.AppDriver.idle;
import static it.evletec.android.AppDriver.next;
import static it.evletec.android.AppDriver.rows;
import static it.evletec.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;

import java.io.File;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import calnetix.CommonConstantsAndPaths;
import calnetix.CommonMethods;
import stubs.portal.Ftp;

@RunWith(RobolectricTestRunner.class)
public class MyVideosLibraryTest {

	private static final String[] GIUSTIZIA = { "Per quale motivo sei andato in tribunale?",
			"Quanto tempo e' durato il processo?", "Che cosa cambieresti nella giustizia italiana?" };
	private static final int PLAY = 0, UPLOAD = 1, DELETE = 2;

	private EvleTecFragmentTabs tabs;
	private MyVideoInfo saved;

	/** Records interview 102 up to its second question and saves it under a title of the user's. */
	@Before
	public void saveARecording() throws Exception {
		MyVideoScreens.clearAppFolder();
		tabs = MyVideoScreens.openTab();
		UploadMyVideoActivity upload = MyVideoScreens.record(tabs, 1, 1);
		((EditText) upload.findViewById(R.id.UploadChangeNameEditText)).setText("Il mio processo");
		upload.findViewById(R.id.UploadSaveButton).performClick();
		assertTrue(upload.isFinishing());
		saved = CommonMethods.unserializeMyVideoInfo(upload.getIntent().getBundleExtra("extras").getString("video_info"));
	}

	@Test
	public void listsTheSavedVideoAndPlaysItQuestionByQuestion() throws Exception {
		MyVideosLibraryActivity library = openLibrary();
		ListView list = (ListView) library.findViewById(android.R.id.list);
		assertEquals(1, rows(list).getCount());
		View row = row(list);
		assertEquals("Il mio processo", ((TextView) row.findViewById(R.id.MyVideoListItemName)).getText().toString());
		Calendar made = Calendar.getInstance();
		made.setTimeInMillis(Long.parseLong(saved.getVideoPath().split("_")[0]));
		String date = ((TextView) row.findViewById(R.id.MyVideoListItemDate)).getText().toString();
		assertTrue(date, date.matches("\\S+ " + made.get(Calendar.DAY_OF_MONTH) + " \\S+ " + made.get(Calendar.YEAR)
				+ String.format(" %02d:%02d", made.get(Calendar.HOUR_OF_DAY), made.get(Calendar.MINUTE))));

		// the device plays the recorded file
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CommonConstantsAndPaths.myRecordedVideoPath + "/" + saved.getVideoPath()),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		final ShadowMediaPlayer[] device = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> device[0] = shadow);
		bar(list).getChildAt(PLAY).performClick();
		MyVideoPlayerActivity player = next(library, MyVideoPlayerActivity.class);
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.VideoPlayerSurface);
		SurfaceHolder holder = surface.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		idle();
		TextView question = (TextView) player.findViewById(R.id.VideoPlayerQuestionTextView);
		View previous = player.findViewById(R.id.VideoPlayerPreviousQuestionButton);
		View nextQuestion = player.findViewById(R.id.VideoPlayerNextQuestionButton);
		long[] times = saved.getVideoTimes();
		assertEquals(GIUSTIZIA[0], question.getText().toString());
		assertTrue(times[1] > 0);
		click(nextQuestion);
		assertEquals(GIUSTIZIA[1], question.getText().toString());
		assertEquals(times[1], device[0].getCurrentPositionRaw());
		// the third question was never reached while recording: no time to seek to
		click(nextQuestion);
		assertEquals(GIUSTIZIA[2], question.getText().toString());
		assertEquals(-1, times[2]);
		assertEquals(times[1], device[0].getCurrentPositionRaw());
		assertFalse(nextQuestion.isEnabled());
		click(previous);
		click(previous);
		assertEquals(GIUSTIZIA[0], question.getText().toString());
		assertEquals(0, device[0].getCurrentPositionRaw());
		assertFalse(previous.isEnabled());
	}

	@Test
	public void deletesAVideoOnlyAfterConfirmation() throws Exception {
		MyVideosLibraryActivity library = openLibrary();
		ListView list = (ListView) library.findViewById(android.R.id.list);
		final File video = new File(CommonConstantsAndPaths.myRecordedVideoPath, saved.getVideoPath());
		final File info = new File(CommonConstantsAndPaths.myRecordedVideoInfoPath, saved.getThisVideoInfoPath());
		bar(list).getChildAt(DELETE).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(library.getString(R.string.want_to_delete_my_video), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, rows(list).getCount());
		assertTrue(video.isFile() && info.isFile());

		bar(list).getChildAt(DELETE).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rows(list).getCount());
		waitFor("the video and its info deleted", () -> !video.exists() && !info.exists());
		Cursor media = library.getContentResolver().query(Uri.parse(saved.getMediaStoreUri()), null, null, null, null);
		assertEquals(0, media.getCount());
		media.close();
	}

	@Test
	public void uploadOpensTheFormAtOnceAndAnUploadedVideoOffersNoUpload() throws Exception {
		MyVideosLibraryActivity library = openLibrary();
		ViewGroup bar = bar((ListView) library.findViewById(android.R.id.list));
		assertEquals(View.VISIBLE, bar.getChildAt(UPLOAD).getVisibility());
		bar.getChildAt(UPLOAD).performClick();
		UploadMyVideoActivity upload = next(library, UploadMyVideoActivity.class);
		Dialog form = ShadowDialog.getLatestDialog();
		assertTrue(form.isShowing());
		assertEquals(View.GONE, upload.findViewById(R.id.UploadCancelButton).getVisibility());
		assertEquals(View.GONE, upload.findViewById(R.id.UploadSaveButton).getVisibility());
		RecordAndUploadTest.fill(form, "anna.bianchi@example.it", "Anna", "Bianchi", "3470000000", "Milano");
		((CheckBox) form.findViewById(R.id.RecordFormAcceptCheckBox)).setChecked(true);
		form.findViewById(R.id.RecordFormOkButton).performClick();
		waitFor("the upload", () -> CommonMethods.unserializeMyVideoInfo(saved.getThisVideoInfoPath()).isUploaded());
		assertTrue(new File(Ftp.uploadDir(), "giustizia/" + saved.getVideoPath().replace(".mp4", ".zip")).isFile());

		// the library opened again knows it is uploaded
		bar = bar((ListView) openLibrary().findViewById(android.R.id.list));
		assertEquals(View.VISIBLE, bar.getChildAt(PLAY).getVisibility());
		assertEquals(View.GONE, bar.getChildAt(UPLOAD).getVisibility());
		assertEquals(View.VISIBLE, bar.getChildAt(DELETE).getVisibility());
	}

	/** Back from the instructions to the interviews, then their menu's "go to library". */
	private MyVideosLibraryActivity openLibrary() {
		if (tabs.getSupportFragmentManager().getBackStackEntryCount() > 0) {
			tabs.onBackPressed();
			idle();
		}
		shadowOf(tabs).clickMenuItem(R.id.itemGotoLibraryMyVideo);
		MyVideosLibraryActivity library = next(tabs, MyVideosLibraryActivity.class);
		idle();
		return library;
	}

	/** A tap, then the player's seek completes. */
	private static void click(View button) {
		button.performClick();
		idle();
	}

	private static View row(ListView list) {
		return list.getChildCount() > 0 ? list.getChildAt(0) : rows(list).getView(0, null, list);
	}

	/** Taps the first row: the quick-action bar's items (play, upload, delete). */
	private static ViewGroup bar(ListView list) {
		list.performItemClick(row(list), 0, 0);
		idle();
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		return (ViewGroup) content.findViewById(R.id.tracks);
	}
}
