package it.evletec.android.myvideo;

import static it.evletec.android.AppDriver.idle;
import static it.evletec.android.AppDriver.rows;
import static it.evletec.android.AppDriver.waitFor;
import static it.evletec.android.myvideo.MyVideoScreens.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import it.evletec.android.AppDriver;
import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import calnetix.CommonConstantsAndPaths;

@RunWith(RobolectricTestRunner.class)
public class MyVideoCategoriesTest {

	private static final String[] TITLES = { "Il mio quartiere", "Giustizia e tempi dei processi", "Lavoro e giovani" };

	@Before
	public void clearAppFolder() {
		MyVideoScreens.clearAppFolder();
	}

	@Test
	public void listsTheInterviewsAndMakeVideoOpensTheRecorder() throws Exception {
		EvleTecFragmentTabs tabs = AppDriver.start();
		((TabHost) tabs.findViewById(R.id.mytabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		assertFalse("the loading row cannot be chosen", list(tabs).getAdapter().isEnabled(0));
		waitFor("the interviews", () -> rows(list(tabs)).getCount() == 4);
		ListView list = list(tabs);
		for (int i = 0; i < TITLES.length; i++)
			assertEquals(TITLES[i], text(rows(list).getView(i, null, list), R.id.MyVideoQuestionText));
		final ImageView thumb = (ImageView) rows(list).getView(2, null, list).findViewById(R.id.MyVideoQuestionIcon);
		waitFor("the thumbnail", () -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.place_holder);

		list.performItemClick(rows(list).getView(1, null, list), 1, 1);
		idle();
		assertEquals(TITLES[1], text(tabs.getWindow().getDecorView(), R.id.MyVideoIntroTitleTextView));
		assertEquals("Hai avuto a che fare con un tribunale? Raccontaci la tua esperienza.",
				text(tabs.getWindow().getDecorView(), R.id.MyVideoIntroDescriptionTextView));

		tabs.findViewById(R.id.RecordMakeVideoButton).performClick();
		Intent recorder = shadowOf(tabs).getNextStartedActivity();
		assertEquals(MyVideoRecorderActivity.class.getName(), recorder.getComponent().getClassName());
		Bundle interview = recorder.getBundleExtra("questionsBundle");
		assertEquals(102, interview.getInt("interview_id"));
		assertEquals("Quanto tempo e' durato il processo?", interview.getStringArray("questions")[1]);
		assertEquals("ftp://myvideo:carica2012@127.0.0.1:2121/giustizia", interview.getString("ftp_link"));

		// a phone without a camera says so and records nothing
		shadowOf(tabs.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		tabs.findViewById(R.id.RecordMakeVideoButton).performClick();
		assertEquals(tabs.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tabs).getNextStartedActivity());

		// a download failing once the user has left the list shows no error over the next screen
		Field listener = MyVideoCategoriesFragment.class.getDeclaredField("mQuestionsDownloadListener");
		listener.setAccessible(true);
		((QuestionsDownloadListener) listener.get(tabs.getSupportFragmentManager().findFragmentByTag("RECORD"))).onQuestionsError();
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineListsTheInterviewsSavedAtTheLastDownload() throws Exception {
		// nothing downloaded yet: offline the list stays empty
		EvleTecFragmentTabs first = AppDriver.start();
		AppDriver.network(false);
		openTab(first);
		assertEquals(0, rows(list(first)).getCount());
		// back online the interviews are downloaded and saved
		AppDriver.network(true);
		waitFor("the interviews", () -> rows(list(first)).getCount() == 4);
		assertTrue(new File(CommonConstantsAndPaths.myVideoDirPath, "interview.ser").isFile());

		// the next start without connection lists them at once, from the saved file
		EvleTecFragmentTabs next = AppDriver.start();
		AppDriver.network(false);
		openTab(next);
		ListView list = list(next);
		assertEquals(4, rows(list).getCount());
		for (int i = 0; i < TITLES.length; i++)
			assertEquals(TITLES[i], text(rows(list).getView(i, null, list), R.id.MyVideoQuestionText));

		// losing the network as the interviews arrive lists the saved ones, whose thumbnails still load
		EvleTecFragmentTabs third = AppDriver.start();
		openTab(third);
		AppDriver.network(false);
		final ImageView thumb = (ImageView) rows(list(third)).getView(2, null, list(third)).findViewById(R.id.MyVideoQuestionIcon);
		waitFor("the thumbnail", () -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.place_holder);
	}

	private static void openTab(EvleTecFragmentTabs tabs) {
		((TabHost) tabs.findViewById(R.id.mytabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		idle();
	}

	private static String text(android.view.View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
