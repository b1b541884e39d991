/*
 * Before each test the fifth tab (index 4, tag FORM) is opened by a click on its tab view, and
 * views are read from that fragment's root. fill() writes VALUES into FIELDS index by index, and
 * the post test pairs the same indexes with the server's field names, so the three arrays must
 * stay in one order. Dialog messages are read from the newest AlertDialog, and what was posted is
 * read back through stubs.portal.Portal.lastForm().
 */
package it.evletec.android.advocatefriend;

import static it.evletec.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

import it.evletec.android.AppDriver;
import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The advocate friend tab: the accept box, refused forms, the post and its thanks, the offline overlay. */
@RunWith(RobolectricTestRunner.class)
public class AdvocateFriendFragmentTest {

	/**
	 * Index 2 is the mail and index 4 the location, the two fields the refusal test alters.
	 */
	private static final int[] FIELDS = { R.id.NameEditText, R.id.SurnameEditText, R.id.EmailEditText,
			R.id.MobileEditText, R.id.LocationEditText, R.id.FormMailEditText };
	private static final String[] VALUES = { "Mario", "Rossi", "mario.rossi@mail.example", "3331234567", "Genova",
			"Vi segnalo un amico" };

	private EvleTecFragmentTabs activity;
	private View form;

	@Before
	public void openFormTab() throws Exception {
		activity = AppDriver.start();
		TabHost tabHost = (TabHost) activity.findViewById(R.id.mytabhost);
		// idle() lets the tab change and its fragment transaction finish before the tag and the
		// fragment are read.
		tabHost.getTabWidget().getChildTabViewAt(4).performClick();
		AppDriver.idle();
		assertEquals("FORM", tabHost.getCurrentTabTag());
		form = activity.getSupportFragmentManager().findFragmentByTag("FORM").getView();
	}

	@Test
	public void aValidFormIsPostedThenThanksAndClears() throws Exception {
		fill(VALUES);
		accept().performClick();
		send().performClick();
		// Polled with waitFor because the thanks dialog appears only after the post has been
		// answered.
		waitFor("the thanks", () -> message().equals(activity.getString(R.string.form_sent_thanks)));

		Map<String, String> expected = new HashMap<String, String>();
		// The server's key for each field, in FIELDS order.
		String[] names = { "nome", "cognome", "email", "cellulare", "localita", "testo" };
		for (int i = 0; i < names.length; i++)
			expected.put(names[i], VALUES[i]);
		assertEquals(expected, stubs.portal.Portal.lastForm());
		for (int id : FIELDS)
			assertEquals("", ((EditText) form.findViewById(id)).getText().toString());
		// After a successful post the whole form resets: the fields are empty, the box is
		// unchecked and send is disabled.
		assertFalse(accept().isChecked());
		assertFalse(send().isEnabled());
	}

	@Test
	public void sendWaitsForTheAcceptBoxAndRefusesEmptyFieldsAndABadMail() throws Exception {
		// Send follows the accept box. The clicks turn the box on, off and on again, and the box
		// stays checked for the rest of the test.
		assertFalse(send().isEnabled());
		accept().performClick();
		assertTrue(send().isEnabled());
		accept().performClick();
		assertFalse(send().isEnabled());
		accept().performClick();

		String[] oneEmpty = VALUES.clone();
		// A location of only spaces counts as an empty field.
		oneEmpty[4] = "  ";
		fill(oneEmpty);
		send().performClick();
		AppDriver.idle();
		assertEquals(activity.getString(R.string.some_fields_empty), message());

		String[] badMail = VALUES.clone();
		// This address, with no dot after the @, is refused. The next assertion shows the text is
		// left in the field as typed.
		badMail[2] = "mario.rossi@mail";
		fill(badMail);
		send().performClick();
		AppDriver.idle();
		assertEquals(activity.getString(R.string.please_insert_valid_mail), message());
		assertEquals("mario.rossi@mail", ((EditText) form.findViewById(R.id.EmailEditText)).getText().toString());
		// The last posted form does not carry the refused address, so the refused form never
		// reached the portal.
		assertFalse("a refused form is not posted", "mario.rossi@mail".equals(stubs.portal.Portal.lastForm().get("email")));
	}

	@Test
	public void offlineTheOverlayCoversTheFormAndGoesWhenTheConnectionReturns() throws Exception {
		// The offline overlay is added as a sibling of the scroll view in its parent, so the child
		// count shows the state: 1 online, 2 offline.
		ViewGroup frame = (ViewGroup) form.findViewById(R.id.FormScrollView).getParent();
		assertEquals(1, frame.getChildCount());
		AppDriver.network(false);
		assertEquals(2, frame.getChildCount());
		View overlay = frame.getChildAt(1);
		assertEquals(R.drawable.no_connection_evletec, shadowOf(overlay.getBackground()).getCreatedFromResId());
		// The overlay fills the full height of the frame.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
		AppDriver.network(true);
		assertEquals(1, frame.getChildCount());
		// Going online removes the overlay rather than hiding it, leaving the scroll view as the
		// only child.
		assertTrue(frame.getChildAt(0).getId() == R.id.FormScrollView);
	}

	private void fill(String[] values) {
		for (int i = 0; i < FIELDS.length; i++)
			((EditText) form.findViewById(FIELDS[i])).setText(values[i]);
	}

	private CheckBox accept() {
		return (CheckBox) form.findViewById(R.id.FormAcceptCheckBox);
	}

	private View send() {
		return form.findViewById(R.id.FormSendButton);
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns "" while no dialog exists, so the condition in waitFor can compare without a
		// null check.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}
}
