/*
 * Robolectric tests of the news and video tabs: feed rows and their marks, a category's nested
 * list, the update menu, network loss and the banner ad. Each test starts the app, mostly with
 * AppDriver.start, and waits for the five-row news feed before acting. Rows are built with the
 * adapter's getView, so titles, dates and the pay and video marks can be read without scrolling.
 * The network is toggled through AppDriver.network, and the banner and dialog checks read child
 * tags, backgrounds and Robolectric's latest alert dialog.
 */
package it.evletec.android.news;

import static it.evletec.android.AppDriver.rows;
import static it.evletec.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import it.evletec.android.AppDriver;
import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;
import it.evletec.android.ads.AdsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import calnetix.Utils;
import stubs.host.HostPart;

/** The news and video tabs: feed rows, nested category lists, update menu, connectivity, banner ads. */
@RunWith(RobolectricTestRunner.class)
public class NewsListFragmentTest {

	@Test
	public void newsTabListsTheFeedAndACategoryOpensItsNestedList() throws Exception {
		EvleTecFragmentTabs activity = AppDriver.start();
		waitFor("the news feed", () -> count(activity) == 5);
		ListView list = list(activity);
		View ponte = row(list, 0);
		assertEquals("Nuovo ponte aperto a Genova", text(ponte, R.id.NewsListItemTitle));
		// The day is matched with a space on each side, so it is not taken from inside a longer
		// number.
		assertTrue(text(ponte, R.id.NewsListItemDate), text(ponte, R.id.NewsListItemDate).contains(" 14 "));
		// The first value is the pay mark and the second the video mark; hidden marks are
		// INVISIBLE, not GONE, so they keep their place in the row.
		assertMarks(ponte, View.INVISIBLE, View.INVISIBLE);
		ImageView icon = (ImageView) ponte.findViewById(R.id.NewsListItemIcon);
		// The thumbnail arrives in the background; checking the bitmap's source path tells the
		// feed's image apart from any drawable set before it.
		waitFor("the thumbnail", () -> icon.getDrawable() instanceof BitmapDrawable && String.valueOf(
				shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromPath()).endsWith("ponte.png"));
		// The height of 90 already fits, so only the width changes, from 120 to 110.
		assertEquals("the 120x90 thumbnail fits the row's 110x90", 110, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		assertMarks(row(list, 1), View.INVISIBLE, View.VISIBLE);
		assertMarks(row(list, 2), View.VISIBLE, View.VISIBLE);
		assertMarks(row(list, 3), View.VISIBLE, View.INVISIBLE);
		View sport = row(list, 4);
		assertEquals("Sport", text(sport, R.id.NewsListItemTitle));
		assertEquals(View.GONE, sport.findViewById(R.id.NewsListItemDate).getVisibility());
		// Passing the Sport row as the view to reuse for position 0 shows that the adapter turns
		// the date back from GONE to VISIBLE.
		assertEquals("a category's row view reused for an item shows the date", View.VISIBLE,
				rows(list).getView(0, row(list, 4), list).findViewById(R.id.NewsListItemDate).getVisibility());

		shadowOf(activity).clickMenuItem(R.id.itemUpdate);
		// The update menu empties the list at once, before the new download answers.
		assertEquals("the update menu drops the rows and downloads again", 0, count(activity));
		waitFor("the reloaded feed", () -> count(activity) == 5);

		list.performItemClick(sport, 4, 4);
		waitFor("the Sport list", () -> count(activity) == 2);
		assertEquals("Derby: pareggio all'ultimo minuto", text(row(list(activity), 0), R.id.NewsListItemTitle));
		// One back stack entry shows the category list was pushed as a fragment transaction over
		// the root list.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		NewsListFragment sportList = (NewsListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
		activity.onBackPressed();
		// The popped fragment gets the callback directly; the count staying at five shows it did
		// not replace the root's rows.
		sportList.onFeedDownloaded(); // a feed's answer that comes after Back closed its list is dropped
		assertEquals(5, count(activity));
	}

	@Test
	public void videoTabListsTheVideoFeed() throws Exception {
		EvleTecFragmentTabs activity = AppDriver.start();
		waitFor("the news feed", () -> count(activity) == 5);
		((TabHost) activity.findViewById(R.id.mytabhost)).setCurrentTab(1);
		waitFor("the video feed", () -> count(activity) == 2);
		View porto = row(list(activity), 0);
		assertEquals("Il porto di notte", text(porto, R.id.NewsListItemTitle));
		assertMarks(porto, View.INVISIBLE, View.VISIBLE);
		assertEquals("Concerto in piazza", text(row(list(activity), 1), R.id.NewsListItemTitle));
	}

	@Test
	public void losingTheNetworkShowsTheOfflineImageAndPopsPushedScreensGettingItBackRelists() throws Exception {
		EvleTecFragmentTabs activity = AppDriver.start();
		waitFor("the news feed", () -> count(activity) == 5);
		AppDriver.network(false);
		assertTrue("offline image", offline(activity));
		AppDriver.network(true);
		assertTrue("offline image gone", !offline(activity));
		assertEquals(5, count(activity));

		list(activity).performItemClick(row(list(activity), 4), 4, 4);
		waitFor("the Sport list", () -> count(activity) == 2);
		AppDriver.network(false);
		// Losing the network while the Sport list is shown pops it, leaving the back stack empty.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue("offline image on the news root", offline(activity));
		AppDriver.network(true);
		// Getting the network back lists the root feed's five rows again.
		assertEquals(5, count(activity));
	}

	@Test
	public void bannerShowsTheFeedsAdAndFallsBackToTheDefaultForAFeedWithout() throws Exception {
		EvleTecFragmentTabs activity = AppDriver.start();
		AdsView banner = (AdsView) activity.findViewById(R.id.MainAdsView);
		// The feed's ad is built after the feed loads; until then no child carries a String tag.
		waitFor("the news feed's ad", () -> ad(banner) != null);
		View defaultContent = banner.findViewById(R.id.AdsDefaultContent);
		assertEquals(View.GONE, defaultContent.getVisibility());
		assertTrue(((ViewGroup) ad(banner)).getChildAt(0).getBackground() instanceof BitmapDrawable);
		ad(banner).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// Clicking the ad starts an ACTION_VIEW intent whose data is the link kept as the ad
		// view's tag.
		assertEquals("http://www.newsportal.example/?promo=abbonamento", open.getDataString());

		list(activity).performItemClick(row(list(activity), 4), 4, 4);
		waitFor("the Sport list", () -> count(activity) == 2);
		// The Sport feed has no ad of its own, so the default content becomes visible once the ad
		// request comes back empty.
		waitFor("AdMob's no fill", () -> banner.findViewById(R.id.AdsDefaultContent).getVisibility() == View.VISIBLE);
		assertEquals(null, ad(banner));
		// A single child shows the feed's ad view was removed rather than kept next to the default
		// layout.
		assertEquals("one banner layout", 1, banner.getChildCount());
	}

	@Test
	public void theNewUserIdQuestionAnsweredAfterAPauseCreatesTheUser() throws Exception {
		// The app is built here with a controller, not AppDriver.start, so the host setup must be
		// installed first; setup() then runs create, start and resume.
		HostPart.install();
		ActivityController<EvleTecFragmentTabs> app = Robolectric.buildActivity(EvleTecFragmentTabs.class).setup();
		waitFor("the news feed", () -> count(app.get()) == 5);
		// With this unblocking code stored, clicking the pay row asks whether to create a new user
		// id.
		Utils.putUnblockingCodeToPreferences(app.get(), "UNKNOWN1");
		list(app.get()).performItemClick(null, 2, 2); // the pay row
		waitFor("the new user id question", () -> dialogSays(app.get(), R.string.want_new_user_id));
		// The activity is paused and resumed while the question is open; answering yes afterwards
		// must still reach the subscribe question.
		app.pause().resume();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the new user's subscribe question", () -> dialogSays(app.get(), R.string.need_to_subscribe));
	}

	private static boolean dialogSays(Activity activity, int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be null or already dismissed; String.valueOf turns a missing
		// message into "null", which matches no resource string.
		return dialog != null && dialog.isShowing() && activity.getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()));
	}

	/** The feed's own ad in the banner: the view holding its link as tag. */
	private static View ad(ViewGroup banner) {
		// Returns the first child whose tag is a String, or null when the banner holds only its
		// default layout.
		for (int i = 0; i < banner.getChildCount(); i++)
			if (banner.getChildAt(i).getTag() instanceof String)
				return banner.getChildAt(i);
		return null;
	}

	/** The offline image laid over the tab's list. */
	private static boolean offline(Activity activity) {
		ViewGroup frame = (ViewGroup) list(activity).getParent();
		// The offline image is the last child of the frame around the list, and it is told apart
		// from other views by the resource its background came from.
		Drawable image = frame.getChildAt(frame.getChildCount() - 1).getBackground();
		return image != null && shadowOf(image).getCreatedFromResId() == R.drawable.no_connection_evletec;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static int count(Activity activity) {
		ListView list = list(activity);
		// Counts as zero while the list or its adapter is missing, as during a reload or a tab
		// switch.
		return list == null || list.getAdapter() == null ? 0 : rows(list).getCount();
	}

	private static View row(ListView list, int position) {
		return rows(list).getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void assertMarks(View row, int pay, int video) {
		assertEquals("pay mark", pay, row.findViewById(R.id.NewsListItemEuro).getVisibility());
		assertEquals("video mark", video, row.findViewById(R.id.NewsListItemVideo).getVisibility());
	}
}
