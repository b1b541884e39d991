/*
 * Each test resets Payments, starts the app and waits for the news list, then finds the row titled
 * PAY_ROW. Clicking that row makes the app get a user id and unblocking code from the payments
 * server, then ask the user to subscribe. A yes opens JusticeBillingActivity, whose product rows
 * come from the server's answer. post() sends the app's own JSON requests straight to the same
 * server, so a test can create users, devices or nonces outside the app. dialogSaying() takes a
 * regular expression, so literal messages go through said() first.
 */
package it.evletec.android.inappbilling;

import static it.evletec.android.AppDriver.idle;
import static it.evletec.android.AppDriver.rows;
import static it.evletec.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.evletec.android.AppDriver;
import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;
import it.evletec.android.news.ArticleDetailActivity;
import it.evletec.android.rssfeeds.NewsFeedObject;
import it.evletec.android.server.GenericJSON;
import it.evletec.android.server.SynchronousServerRequests;
import it.evletec.android.server.transaction.ProductsRequest;
import it.evletec.android.server.transaction.StoreEnum;
import it.evletec.android.server.user.CreateUserRequest;
import it.evletec.android.server.user.RestoreUserRequest;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import calnetix.Utils;
import stubs.market.MarketBillingStandIn;
import stubs.portal.Payments;

/** Pay content, from a pay row of the news tab through the payments server and the Market. */
@RunWith(RobolectricTestRunner.class)
public class PayContentTest {

	private static final String PAY_ROW = "Intervista esclusiva al sindaco";
	private static final String YEARLY = "it.evletec.android.abbonamento.annuale";

	private EvleTecFragmentTabs mTabs;
	private ListView mList;
	/**
	 * Stays -1 if no row has the title. If several rows match, the last one wins.
	 */
	private int mPayRow = -1;

	@Before
	public void startApp() throws Exception {
		Payments.reset();
		mTabs = AppDriver.start();
		mList = (ListView) mTabs.findViewById(android.R.id.list);
		waitFor("the news feed", () -> rows(mList).getCount() > 0);
		for (int i = 0; i < rows(mList).getCount(); i++)
			if (((NewsFeedObject) rows(mList).getItem(i)).title.equals(PAY_ROW))
				mPayRow = i;
	}

	@Test
	public void payRowIsRefusedUntilTheSubscriptionIsPaidThenOpens() throws Exception {
		// A null view and an id of 0 are enough to fire the list's item click for that position.
		mList.performItemClick(null, mPayRow, 0);
		// Read at once, before any waiting, while the first request is still pending.
		assertEquals(mTabs.getString(R.string.please_wait), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		AlertDialog subscribe = dialogSaying(said(R.string.need_to_subscribe));
		// By the time the subscribe question shows, the user id (digits only) and an 8 character
		// code are stored in the prefs.
		assertTrue(Utils.getUserIdFromPreferences(mTabs).matches("\\d+"));
		assertEquals(8, Utils.getUnblockingCodeFromPreferences(mTabs).length());

		JusticeBillingActivity billing = subscribe(subscribe);
		// Set before the product click so that this purchase ends in the market success dialog.
		MarketBillingStandIn.setBuyerPays(true);
		((LinearLayout) billing.findViewById(R.id.BillingProducts)).getChildAt(0).performClick();
		dialogSaying(said(R.string.market_success));

		// Once the subscription is paid, the same row opens the article instead of asking to
		// subscribe.
		mList.performItemClick(null, mPayRow, 0);
		waitFor("the article", () -> shadowOf(mTabs).peekNextStartedActivity() != null);
		// next() takes the started intent and checks that it targets the article screen.
		AppDriver.next(mTabs, ArticleDetailActivity.class);
	}

	@Test
	public void productBeingBoughtIsGreyAndACancelledPurchaseDropsItsNonce() throws Exception {
		mList.performItemClick(null, mPayRow, 0);
		AlertDialog subscribe = dialogSaying(said(R.string.need_to_subscribe));
		String userId = Utils.getUserIdFromPreferences(mTabs);
		// a purchase of the yearly product left under way: the server gave its nonce
		assertNotNull(new SynchronousServerRequests.NonceCallable(userId, YEARLY).call());

		JusticeBillingActivity billing = subscribe(subscribe);
		LinearLayout products = (LinearLayout) billing.findViewById(R.id.BillingProducts);
		// The server lists two products. The yearly one, with a nonce still open, is grey,
		// disabled and marked as being bought.
		assertEquals(2, products.getChildCount());
		TextView monthly = (TextView) products.getChildAt(0).findViewById(R.id.BillingItemtitle);
		TextView yearly = (TextView) products.getChildAt(1).findViewById(R.id.BillingItemtitle);
		TextView yearlyPrice = (TextView) products.getChildAt(1).findViewById(R.id.BillingItemPrice);
		assertEquals("Abbonamento mensile", monthly.getText().toString());
		assertEquals(Color.BLACK, monthly.getCurrentTextColor());
		assertTrue(products.getChildAt(0).isEnabled());
		assertEquals("Abbonamento annuale\n" + billing.getString(R.string.buying), yearly.getText().toString());
		// The price is shown as formatted, with a comma for decimals and the euro sign after it.
		assertEquals("24,99 €", yearlyPrice.getText().toString());
		assertEquals(Color.GRAY, yearly.getCurrentTextColor());
		assertFalse(products.getChildAt(1).isEnabled());

		// After the monthly click reaches the market wait dialog, the server's buying list holds
		// only the yearly id. The monthly attempt leaves no entry there.
		products.getChildAt(0).performClick();
		dialogSaying(said(R.string.wait_market));
		JSONObject left = post("Transactions", productsRequest(userId));
		assertEquals("[\"" + YEARLY + "\"]", left.getJSONArray("buyingProductID").toString());
	}

	@Test
	public void storedCodeRestoresItsUserAndAnUnknownOneOffersANewId() throws Exception {
		// A code the server has no user for, so the app asks whether to take a new id.
		Utils.putUnblockingCodeToPreferences(mTabs, "UNKNOWN1");
		mList.performItemClick(null, mPayRow, 0);
		dialogSaying(said(R.string.want_new_user_id)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The subscribe question is dismissed. Only the id and code now in the prefs matter to
		// this test.
		dialogSaying(said(R.string.need_to_subscribe)).dismiss();
		String userId = Utils.getUserIdFromPreferences(mTabs);
		String code = Utils.getUnblockingCodeFromPreferences(mTabs);
		assertNotNull(userId);
		assertNotEquals("UNKNOWN1", code);

		// With the id removed and the new code kept, the next click must restore the same user and
		// code from that code.
		Utils.removeUserIdFromPreferences(mTabs);
		mList.performItemClick(null, mPayRow, 0);
		dialogSaying(said(R.string.need_to_subscribe));
		assertEquals(userId, Utils.getUserIdFromPreferences(mTabs));
		assertEquals(code, Utils.getUnblockingCodeFromPreferences(mTabs));
	}

	@Test
	public void aThirdDeviceIsToldWhenADeviceSlotFrees() throws Exception {
		// Devices A and B are registered to one user straight on the server. The app, given that
		// user's id, becomes a third device.
		CreateUserRequest create = new CreateUserRequest();
		create.setUdid("A");
		JSONObject user = post("Users", create);
		RestoreUserRequest restore = new RestoreUserRequest();
		restore.setUdid("B");
		restore.setUserCode(user.getString("userCode"));
		assertEquals("ok", post("Users", restore).getString("errorCode"));
		Utils.putUserIdToPreferences(mTabs, user.getString("userID"));

		mList.performItemClick(null, mPayRow, 0);
		// Both placeholders of the message format are replaced by capture groups, so one match
		// checks the text and pulls out the shown date and time.
		String message = String.format(mTabs.getString(R.string.maximum_device_reached), "(\\d\\d/\\d\\d/\\d{4})",
				"(\\d\\d:\\d\\d)");
		Matcher when = Pattern.compile(message).matcher(shadowOf(dialogSaying(message)).getMessage());
		assertTrue(when.matches());
		long shown = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(when.group(1) + " " + when.group(2)).getTime();
		// the stand-in frees a device slot 30 days after that device was last seen
		long frees = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
		// The shown time has only minute precision, and time also passes during the test. A 2
		// minute margin covers both.
		assertTrue("shown " + when.group(1) + " " + when.group(2), Math.abs(frees - shown) < 2 * 60 * 1000);
	}

	/** Waits until the dialog on top shows a message matching the pattern. */
	private static AlertDialog dialogSaying(final String pattern) throws InterruptedException {
		waitFor("a dialog saying " + pattern, () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// matches() requires the whole message to fit the pattern, not just a part of it.
			return dialog != null && dialog.isShowing()
					&& String.valueOf(shadowOf(dialog).getMessage()).matches(pattern);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String said(int message) {
		// Quoted, so dots, brackets and other regex characters in the message match themselves.
		return Pattern.quote(mTabs.getString(message));
	}

	/** Yes to the need-to-subscribe question: the products list from the server opens the billing screen. */
	private JusticeBillingActivity subscribe(AlertDialog needToSubscribe) throws InterruptedException {
		needToSubscribe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the billing screen", () -> shadowOf(mTabs).peekNextStartedActivity() != null);
		JusticeBillingActivity billing = AppDriver.next(mTabs, JusticeBillingActivity.class);
		// Lets the new billing screen lay out its product rows before the caller reads them.
		idle();
		return billing;
	}

	private static ProductsRequest productsRequest(String userId) {
		ProductsRequest request = new ProductsRequest();
		// The store and the user id are all the Transactions request needs here to return that
		// user's products and buying list.
		request.setStore(StoreEnum.AndroidMarket);
		request.setUserID(userId);
		return request;
	}

	/** Posts a request of the app's own protocol to the payments server, as another device would. */
	private static JSONObject post(String path, GenericJSON request) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://payments.example:8080/ContoTV/" + path)
				.openConnection();
		http.setDoOutput(true);
		OutputStream out = http.getOutputStream();
		// The body is a single form field, JSON, holding the request URL-encoded. After encoding
		// it is all ASCII, so US-ASCII bytes lose nothing.
		out.write(("JSON=" + URLEncoder.encode(request.getJSON().toString(), "UTF-8")).getBytes("US-ASCII"));
		out.close();
		// The whole reply is read as text and parsed as one JSON object. An HTTP error status
		// makes getInputStream throw, which fails the test.
		return new JSONObject(Utils.getStringFromInputStream(http.getInputStream()));
	}
}
