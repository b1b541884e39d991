/*
 * Stand-in for the Market's in-app billing host (not app code). It answers the app's billing
 * requests (protocol version 1) and sends the Market's broadcasts back to the app. It has no key
 * and signs nothing: the signature is empty, the payments server checks the signed data's nonce.
 * The buy page is the PendingIntent it returns for REQUEST_PURCHASE: when the app opens it, the
 * buyer cancels (RESPONSE_CODE RESULT_USER_CANCELED), unless a test called setBuyerPays(true):
 * then the order is made and notified (RESPONSE_CODE RESULT_OK, IN_APP_NOTIFY), and
 * GET_PURCHASE_INFORMATION broadcasts PURCHASE_STATE_CHANGED with the app's nonce and the order.
 * Robolectric only records a started service: for the broadcasts it sends, it also plays Android's
 * part of creating JusticeBillingService and handing it the intents the app's receiver started it with.
 * install() (after which the buyer cancels again) is called once per test by the host's part.
 */
package stubs.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;

import it.evletec.android.inappbilling.JusticeBillingService;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class MarketBillingStandIn extends IMarketBillingService.Stub {

	private static final String BUY_PAGE = "com.android.vending.billing.BUY_PAGE";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private static volatile boolean sBuyerPays;
	/** Request, notification and order numbers, unique for the whole run. */
	private static long sLastId;

	private final Application mApp;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	/** Purchase requests whose buy page is not opened yet, by request id. */
	private final Map<Long, Bundle> mBuyPages = new HashMap<Long, Bundle>();
	/** Orders notified to the app and not confirmed yet, by notification id. */
	private final Map<String, JSONObject> mOrders = new HashMap<String, JSONObject>();
	private final Set<Intent> mServiceIntentsSeen = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	private ServiceController<JusticeBillingService> mService;

	private MarketBillingStandIn(Application app) {
		mApp = app;
	}

	public static void install(Application app) {
		sBuyerPays = false;
		final MarketBillingStandIn market = new MarketBillingStandIn(app);
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"), market);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				market.buyPageOpened(intent.getLongExtra("request_id", -1));
			}
		}, new IntentFilter(BUY_PAGE));
	}

	/** Only a test calls this: true makes the buyer pay on the next buy pages. */
	public static void setBuyerPays(boolean pays) {
		sBuyerPays = pays;
	}

	private static synchronized long nextId() {
		return ++sLastId;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		long requestId = nextId();
		int code = RESULT_OK;
		Bundle response = new Bundle();
		if (request.getInt("API_VERSION") != 1 || !mApp.getPackageName().equals(request.getString("PACKAGE_NAME"))) {
			code = RESULT_DEVELOPER_ERROR;
		} else if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			// billing is supported
		} else if ("REQUEST_PURCHASE".equals(method) && request.getString("ITEM_ID") != null) {
			mBuyPages.put(requestId, request);
			Intent page = new Intent(BUY_PAGE).putExtra("request_id", requestId);
			// The Market returns a checkout screen here; this buy page is a broadcast, and sending
			// it only runs buyPageOpened.
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getBroadcast(mApp, (int) requestId, page, PendingIntent.FLAG_IMMUTABLE));
		} else if ("GET_PURCHASE_INFORMATION".equals(method) && request.containsKey("NONCE")) {
			JSONArray orders = new JSONArray();
			for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
				if (mOrders.containsKey(notifyId))
					orders.put(mOrders.get(notifyId));
			}
			JSONObject signedData = new JSONObject();
			put(signedData, "nonce", request.getLong("NONCE"));
			put(signedData, "orders", orders);
			Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
			changed.putExtra("inapp_signed_data", signedData.toString());
			changed.putExtra("inapp_signature", "");
			broadcast(changed, responseCode(requestId, RESULT_OK));
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			// Confirmed orders are dropped, so no later request returns them, unlike the Market,
			// which keeps them for restoring.
			for (String notifyId : request.getStringArray("NOTIFY_IDS"))
				mOrders.remove(notifyId);
			broadcast(responseCode(requestId, RESULT_OK));
		} else {
			// RESTORE_TRANSACTIONS, which the Market answers with the user's past orders, ends
			// here with RESULT_DEVELOPER_ERROR.
			code = RESULT_DEVELOPER_ERROR;
		}
		response.putInt("RESPONSE_CODE", code);
		response.putLong("REQUEST_ID", requestId);
		return response;
	}

	/** The app opened the buy page of a purchase request: the buyer cancels, or pays if a test said so. */
	private synchronized void buyPageOpened(long requestId) {
		Bundle request = mBuyPages.remove(requestId);
		if (request == null)
			return;
		if (!sBuyerPays) {
			broadcast(responseCode(requestId, RESULT_USER_CANCELED));
			return;
		}
		String notifyId = String.valueOf(nextId());
		JSONObject order = new JSONObject();
		put(order, "notificationId", notifyId);
		put(order, "orderId", System.currentTimeMillis() + "." + nextId());
		put(order, "packageName", mApp.getPackageName());
		put(order, "productId", request.getString("ITEM_ID"));
		put(order, "purchaseTime", System.currentTimeMillis());
		put(order, "purchaseState", 0);
		if (request.getString("DEVELOPER_PAYLOAD") != null)
			put(order, "developerPayload", request.getString("DEVELOPER_PAYLOAD"));
		mOrders.put(notifyId, order);
		Intent notify = new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notifyId);
		broadcast(responseCode(requestId, RESULT_OK), notify);
	}

	private static Intent responseCode(long requestId, int code) {
		return new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
				.putExtra("response_code", code);
	}

	private static void put(JSONObject json, String name, Object value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends the broadcasts to the app from the main thread, then starts the services its receiver asked for. */
	private void broadcast(final Intent... intents) {
		mMain.post(new Runnable() {
			public void run() {
				for (Intent intent : intents)
					mApp.sendBroadcast(intent.setPackage(mApp.getPackageName()));
				mMain.post(new Runnable() {
					public void run() {
						startRequestedServices();
					}
				});
			}
		});
	}

	/** Android's part: the started JusticeBillingService is created once and given each new intent. */
	private void startRequestedServices() {
		for (Intent intent : shadowOf(mApp).getAllStartedServices()) {
			if (!mServiceIntentsSeen.add(intent) || intent.getComponent() == null
					|| !intent.getComponent().getClassName().equals(JusticeBillingService.class.getName()))
				continue;
			if (mService == null)
				mService = Robolectric.buildService(JusticeBillingService.class, intent).create();
			mService.withIntent(intent).startCommand(0, mServiceIntentsSeen.size());
		}
	}
}
