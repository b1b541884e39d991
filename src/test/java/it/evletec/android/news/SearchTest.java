/*
 * Robolectric tests of the search tab: keyword searches, a date range from the pickers, the reset
 * button, refused input and the no-result view. openSearchTab starts the app, waits for the
 * five-row news feed and switches to tab index 2; search types into the search field and presses
 * go; pick opens a field's date picker and confirms a date. All helpers read the activity field
 * that openSearchTab sets, so each test calls it first.
 */
package it.evletec.android.news;

import static it.evletec.android.AppDriver.rows;
import static it.evletec.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import it.evletec.android.AppDriver;
import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The search tab: keyword, date range from the picker, reset, refused searches, no result. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Set by openSearchTab at the start of each test and read by every helper.
	 */
	private EvleTecFragmentTabs activity;

	@Test
	public void aKeywordListsItsHits() throws Exception {
		openSearchTab();
		search("genova");
		waitFor("the hits", () -> count() == 2);
		assertEquals("Nuovo ponte aperto a Genova", title(0));
		assertEquals("Giro d'Italia: arrivo a Genova", title(1));
	}

	@Test
	public void aDateRangeFromThePickerFiltersAndResetClearsIt() throws Exception {
		openSearchTab();
		// The fields show dates as day/month/year with two-digit day and month, so this range
		// reads 10/05/2012 to 12/05/2012.
		pick(R.id.SearchInitDate, "init date picker", 2012, 5, 10);
		pick(R.id.SearchEndDate, "end date picker", 2012, 5, 12);
		assertEquals("10/05/2012", text(R.id.SearchInitDate));
		assertEquals("12/05/2012", text(R.id.SearchEndDate));
		// With the range set, an empty keyword still runs the search and lists the three hits in
		// the range.
		search("");
		waitFor("the hits", () -> count() == 3);
		assertEquals("Festival del cinema: i vincitori", title(0));

		activity.findViewById(R.id.SearchDateReset).performClick();
		assertEquals("", text(R.id.SearchInitDate));
		assertEquals("", text(R.id.SearchEndDate));
	}

	@Test
	public void thePickerRefusesAFutureDateAndAnEndBeforeTheStart() throws Exception {
		openSearchTab();
		// Tomorrow comes from the clock; Calendar months start at 0, hence the +1 to fit pick's
		// 1..12 months.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		pick(R.id.SearchInitDate, "init date picker", tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1,
				tomorrow.get(Calendar.DAY_OF_MONTH));
		// A future start date is refused and leaves the field empty.
		assertEquals("", text(R.id.SearchInitDate));

		pick(R.id.SearchInitDate, "init date picker", 2012, 5, 12);
		// An end before the start is refused, while an end on the start day is accepted.
		pick(R.id.SearchEndDate, "end date picker", 2012, 5, 11);
		assertEquals("", text(R.id.SearchEndDate));
		pick(R.id.SearchEndDate, "end date picker", 2012, 5, 12);
		assertEquals("the same day ends the range", "12/05/2012", text(R.id.SearchEndDate));
		// A start after the end is refused too, and the field keeps its old date.
		pick(R.id.SearchInitDate, "init date picker", 2012, 5, 13);
		assertEquals("12/05/2012", text(R.id.SearchInitDate));
	}

	@Test
	public void anEmptySearchIsRefusedAndOneWithoutHitsShowsNoResult() throws Exception {
		openSearchTab();
		// A keyword of only spaces is refused with an alert and the result list stays GONE; the
		// neutral button closes the alert.
		search("  ");
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alert_keyword_empty), shadowOf(refused).getMessage().toString());
		assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
		refused.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		search("elezioni");
		// A search without hits shows the no-result view and leaves the list empty.
		waitFor("the no-result view", () -> activity.findViewById(R.id.SearchNoResult).getVisibility() == View.VISIBLE);
		assertEquals(0, count());
	}

	private void openSearchTab() throws Exception {
		activity = AppDriver.start();
		waitFor("the news feed", () -> count() == 5);
		((TabHost) activity.findViewById(R.id.mytabhost)).setCurrentTab(2);
	}

	private void search(String keyword) {
		((EditText) activity.findViewById(R.id.search_src_text)).setText(keyword);
		activity.findViewById(R.id.search_go_btn).performClick();
	}

	/** Opens the picker from its field and sets a date (month 1..12) as the user would. */
	private void pick(int field, String tag, int year, int month, int day) {
		// idle() lets the picker's fragment transaction run so the dialog can be found by tag. The
		// month is shifted to DatePickerDialog's 0-based range, so pick(field, tag, 2012, 5, 10)
		// calls updateDate(2012, 4, 10), which the field shows as 10/05/2012; the final idle()
		// lets the confirmed date reach the field.
		activity.findViewById(field).performClick();
		AppDriver.idle();
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	private int count() {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Zero while the result list or its adapter is missing, as before the first search.
		return list == null || list.getAdapter() == null ? 0 : rows(list).getCount();
	}

	private String title(int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Builds the row for the position without a view to reuse and reads its title.
		View row = rows(list).getView(position, null, list);
		return ((TextView) row.findViewById(R.id.NewsListItemTitle)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
