/*
 * Robolectric tests of the launcher tab activity, covering its tabs and icons, the splash before
 * the news list fills, the search and back keys, the error shown without external storage, the
 * saved location, and connectivity broadcasts across the stop and restart of the activity. Most
 * tests start through AppDriver.start(). Tests that need a step before setup, or control of single
 * lifecycle calls, install the host part themselves and drive an ActivityController.
 */
package it.evletec.android;

import static it.evletec.android.AppDriver.rows;
import static it.evletec.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.host.HostPart;

@RunWith(RobolectricTestRunner.class)
public class EvleTecFragmentTabsTest {

	@Test
	public void startsWithFiveTabsAndTheSplashUntilTheNewsArrive() throws Exception {
		HostPart.install();
		// Only create() runs here, so the child count can be taken while the splash is still up,
		// before start and resume let the feed load.
		ActivityController<EvleTecFragmentTabs> controller = Robolectric.buildActivity(EvleTecFragmentTabs.class).create();
		EvleTecFragmentTabs activity = controller.get();
		TabHost tabHost = (TabHost) activity.findViewById(R.id.mytabhost);
		TabWidget tabs = tabHost.getTabWidget();
		int[] labels = { R.string.news, R.string.video, R.string.search, R.string.my_video, R.string.advocate_friend };
		assertEquals(labels.length, tabs.getTabCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(activity.getString(labels[i]),
					((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		assertEquals(0, tabHost.getCurrentTab());
		// The selected first tab shows its pressed icon.
		assertEquals(R.drawable.rss_press, iconOf(tabs, 0));
		int withSplash = tabHost.getChildCount();
		controller.start().resume().visible();

		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		waitFor("the news feed", () -> rows(list).getCount() > 0);
		// Exactly one child fewer: the splash is removed and nothing else changes.
		assertEquals(withSplash - 1, tabHost.getChildCount());
		assertTrue(rows(list).getCount() >= 3);
	}

	@Test
	public void searchKeySwapsToTheSearchTabAndBackAsksBeforeExit() throws Exception {
		EvleTecFragmentTabs activity = AppDriver.start();
		TabHost tabHost = (TabHost) activity.findViewById(R.id.mytabhost);
		// A true result means the activity consumed the key.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertEquals("SEARCH", tabHost.getCurrentTabTag());
		TabWidget tabs = tabHost.getTabWidget();
		// Leaving the news tab restores its plain icon and presses the search one.
		assertEquals(R.drawable.rss, iconOf(tabs, 0));
		assertEquals(R.drawable.lente_press, iconOf(tabs, 2));

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Advances the paused clock by 500 ms so work posted with a delay up to that time runs
		// before the dialog is read.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alert_exit), Shadows.shadowOf(exit).getMessage().toString());
		// The negative button keeps the activity open. The positive one, pressed at the second
		// back, finishes it.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutSdCardItShowsTheErrorAndOkCloses() throws Exception {
		HostPart.install();
		// Set before the activity is set up, so the state is already in place when startup reads
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		EvleTecFragmentTabs activity = Robolectric.setupActivity(EvleTecFragmentTabs.class);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alert_no_sdcard), Shadows.shadowOf(error).getMessage().toString());
		// The error dialog is closed with its neutral button.
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppDriver.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aNewLocationIsKeptInThePrefs() throws Exception {
		EvleTecFragmentTabs activity = AppDriver.start();
		Location rome = new Location(LocationManager.NETWORK_PROVIDER);
		rome.setLatitude(41.9);
		rome.setLongitude(12.5);
		MyLocationProxy.getInstance(activity).onLocationChanged(rome);
		SharedPreferences prefs = activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
		// The prefs keep degrees times 1,000,000 as an int: 41.9 gives 41900000 and 12.5 gives
		// 12500000.
		assertEquals(41900000, prefs.getInt("PREFS_MY_LAT", 0));
		assertEquals(12500000, prefs.getInt("PREFS_MY_LON", 0));
	}

	@Test
	public void aNetworkChangeWhileStoppedLeavesThePushedScreenAndOneAfterTheReturnPopsIt() throws Exception {
		HostPart.install();
		ActivityController<EvleTecFragmentTabs> controller = Robolectric.buildActivity(EvleTecFragmentTabs.class).setup();
		EvleTecFragmentTabs activity = controller.get();
		// This pushes one entry onto the fragment back stack, which the first assertion below
		// counts.
		activity.updateTabWithInfo();
		AppDriver.idle();
		// Pause, save state and stop, in the order Android uses. The offline broadcast that
		// follows must leave the entry in place.
		controller.pause().saveInstanceState(new Bundle()).stop();
		AppDriver.network(false);
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		// Once resumed again, the same offline broadcast pops the entry, leaving 0.
		controller.restart().resume();
		AppDriver.network(false);
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	private static int iconOf(TabWidget tabs, int index) {
		ImageView icon = (ImageView) tabs.getChildTabViewAt(index).findViewById(android.R.id.icon);
		// getCreatedFromResId returns the drawable resource the icon was loaded from, so icons
		// compare as R.drawable ids.
		return Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
