package it.evletec.android.info;

import static it.evletec.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import it.evletec.android.AppDriver;
import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;
import it.evletec.android.server.GenericJSON;
import it.evletec.android.server.user.CreateUserReply;
import it.evletec.android.server.user.CreateUserRequest;
import it.evletec.android.server.user.UserJSON;

import java.util.Collections;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import calnetix.Utils;
import stubs.portal.Payments;

/** The info screen and the settings screen (terms page, the user's code: change, keep, reset), from the news tab's menu. */
@RunWith(RobolectricTestRunner.class)
public class InfoAndSettingsTest {

	private static final String OLD_CODE = "OLDCODE1";
	private static final String OLD_ID = "999";

	private EvleTecFragmentTabs activity;

	@Before
	public void startWithAStoredUser() throws Exception {
		activity = AppDriver.start();
		Payments.reset();
		Utils.putUnblockingCodeToPreferences(activity, OLD_CODE);
		Utils.putUserIdToPreferences(activity, OLD_ID);
	}

	@Test
	public void infoShowsVersionAndBuildAndMoreInfoOpensTheSite() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.itemInfo);
		AppDriver.idle();
		assertEquals(activity.getString(R.string.versione) + " 2.0", text(R.id.InfoVersionTextView));
		assertEquals(activity.getString(R.string.build) + " 2984", text(R.id.InfoBuildTextView));
		activity.findViewById(R.id.InfoFragmentMoreInfoTextView).performClick();
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.streamapp.example/", site.getDataString());
	}

	@Test
	public void settingsLoadTheTermsShowTheCodeAndAnotherConfirmedCodeRestoresThatUser() throws Exception {
		CreateUserReply other = createUserOnServer("another-phone");
		openSettings();
		String terms = shadowOf((WebView) activity.findViewById(R.id.SettingsFragmentInfosWebView)).getLastLoadedUrl();
		assertTrue(terms, terms.startsWith("http://www.streamapp.example/api/terms.php?model="));
		assertTrue(terms, terms.contains("&networktype=") && terms.contains("&screen_height_px="));
		assertEquals(OLD_CODE, code().getText().toString());

		Dialog confirm = enterAnotherCode(other.getUserCode());
		assertEquals(String.format(activity.getString(R.string.want_to_use_this_id), other.getUserCode()),
				((TextView) confirm.findViewById(R.id.IdAlertMessageTextView)).getText().toString());
		confirm.findViewById(R.id.IdAlertYesButton).performClick();
		waitFor("the restored user", () -> other.getUserID().equals(Utils.getUserIdFromPreferences(activity)));
		assertEquals(other.getUserCode(), Utils.getUnblockingCodeFromPreferences(activity));
	}

	@Test
	public void noPutsBackTheOldCode() throws Exception {
		openSettings();
		enterAnotherCode("NEWCODE2").findViewById(R.id.IdAlertNoButton).performClick();
		AppDriver.idle();
		assertEquals(OLD_CODE, code().getText().toString());
		assertEquals(OLD_CODE, Utils.getUnblockingCodeFromPreferences(activity));
		assertEquals(OLD_ID, Utils.getUserIdFromPreferences(activity));
	}

	@Test
	public void resetClearsCodeAndUserOnlyAfterItsConfirmation() throws Exception {
		openSettings();
		enterAnotherCode("NEWCODE2").findViewById(R.id.IdAlertResetButton).performClick();
		AppDriver.idle();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.confirm_reset), shadowOf(sure).getMessage().toString());
		assertEquals(OLD_CODE, Utils.getUnblockingCodeFromPreferences(activity));
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertNull(Utils.getUnblockingCodeFromPreferences(activity));
		assertNull(Utils.getUserIdFromPreferences(activity));
		assertEquals("", code().getText().toString());
	}

	@Test
	public void aCodeTheServerDoesNotKnowOffersANewUserWhichIsStored() throws Exception {
		openSettings();
		enterAnotherCode("UNKNOWN9").findViewById(R.id.IdAlertYesButton).performClick();
		waitFor("the new id question", () -> ShadowAlertDialog.getLatestAlertDialog() != null && activity
				.getString(R.string.want_new_user_id).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the new user", () -> Utils.getUserIdFromPreferences(activity) != null
				&& !OLD_ID.equals(Utils.getUserIdFromPreferences(activity)));
		String code = Utils.getUnblockingCodeFromPreferences(activity);
		assertTrue(code, code != null && !code.equals(OLD_CODE) && !code.equals("UNKNOWN9"));
		assertEquals(code, code().getText().toString());
	}

	private void openSettings() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.itemSettings);
		AppDriver.idle();
		View web = activity.findViewById(R.id.SettingsFragmentInfosWebView);
		assertTrue("settings shown", web != null);
		waitFor("the terms page", () -> shadowOf((WebView) web).getLastLoadedUrl() != null);
	}

	/** "Another id", the code typed, "confirm": the confirmation dialog it opens. */
	private Dialog enterAnotherCode(String typed) {
		activity.findViewById(R.id.SettingsFragmentAnotherIdButton).performClick();
		assertEquals("", code().getText().toString());
		assertTrue(code().isEnabled());
		code().setText(typed);
		activity.findViewById(R.id.SettingsFragmentConfirmIdButton).performClick();
		AppDriver.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private EditText code() {
		return (EditText) activity.findViewById(R.id.SettingsFragmentUserIdEditText);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A user created on the payments server for another phone, through the app's own request. */
	private static CreateUserReply createUserOnServer(String udid) throws Exception {
		CreateUserRequest request = new CreateUserRequest();
		request.setUdid(udid);
		request.setErrorCode(GenericJSON.ErrorCode.ok);
		request.setOperationCode(UserJSON.UserOperationCode.CreateUserRequest);
		HttpPost post = new HttpPost("http://payments.example:8080/ContoTV/Users");
		post.setEntity(new UrlEncodedFormEntity(
				Collections.singletonList(new BasicNameValuePair("JSON", request.getJSON().toString()))));
		return new CreateUserReply().parseJSON(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()));
	}
}
