package it.evletec.android.inappbilling;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import it.evletec.android.server.transaction.ReceiptReply;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calnetix.Utils;

import com.android.vending.billing.IMarketBillingService;

/**
 * Talks to the Market's billing service. JusticeBillingActivity creates one with setContext to
 * send its requests; JusticeBillingReceiver starts it with the Market's broadcasts. The nonce of a
 * purchase comes from the payments server, which also checks the Market's receipt; those server
 * calls run on a worker thread.
 */
public class JusticeBillingService extends Service implements ServiceConnection {

	private static final String TAG = "JusticeBillingService";

	/** The nonce the payments server gave for the purchase under way. */
	public static Long mMyNonce;

	/** Requests sent to the Market, by request id, waiting for their RESPONSE_CODE. */
	private static Hashtable<Long, BillingRequest> mSentRequests = new Hashtable<Long, BillingRequest>();

	private IMarketBillingService mService;
	private LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	abstract class BillingRequest {

		/** Runs now if bound to the Market, otherwise after binding; false if the Market cannot be bound. */
		public boolean runRequest() {
			if (mService != null) {
				runIfConnected();
				return true;
			}
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		protected void runIfConnected() {
			try {
				run();
			} catch (RemoteException e) {
				Log.e(TAG, "remote billing service crashed", e);
				mService = null;
			}
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(BillingConsts.BILLING_REQUEST_METHOD, method);
			request.putInt(BillingConsts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(BillingConsts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		/** Keeps this request for the RESPONSE_CODE the Market sends later. */
		protected long sent(Bundle response) {
			long requestId = response.getLong(BillingConsts.BILLING_RESPONSE_REQUEST_ID,
					BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			if (requestId >= 0)
				mSentRequests.put(requestId, this);
			return requestId;
		}

		protected abstract void run() throws RemoteException;

		protected void responseCodeReceived(BillingConsts.ResponseCode responseCode) {
		}
	}

	class CheckBillingSupported extends BillingRequest {

		@Override
		protected void run() throws RemoteException {
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			int responseCode = response.getInt(BillingConsts.BILLING_RESPONSE_RESPONSE_CODE);
			JusticeResponseHandler.checkBillingSupportedResponse(
					responseCode == BillingConsts.ResponseCode.RESULT_OK.ordinal());
		}
	}

	public class RequestPurchase extends BillingRequest {

		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		/** Asks the payments server for a nonce on a worker thread, then the Market for its buy page. */
		@Override
		protected void runIfConnected() {
			final String userId = Utils.getUserIdFromPreferences(JusticeBillingService.this);
			new Thread() {
				public void run() {
					long nonce = JusticeSecurity.generateNonce(userId, mProductId);
					mMyNonce = (nonce == -1) ? null : Long.valueOf(nonce);
					if (mMyNonce == null) {
						responseCodeReceived(BillingConsts.ResponseCode.RESULT_ERROR);
						return;
					}
					RequestPurchase.super.runIfConnected();
				}
			}.start();
		}

		@Override
		protected void run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(BillingConsts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null)
				request.putString(BillingConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(BillingConsts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null) {
				responseCodeReceived(BillingConsts.ResponseCode.valueOf(
						response.getInt(BillingConsts.BILLING_RESPONSE_RESPONSE_CODE)));
				return;
			}
			sent(response);
			JusticeResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
		}

		@Override
		protected void responseCodeReceived(BillingConsts.ResponseCode responseCode) {
			JusticeResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {

		@Override
		protected void run() throws RemoteException {
			if (mMyNonce == null)
				return;
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong(BillingConsts.BILLING_REQUEST_NONCE, mMyNonce);
			sent(mService.sendBillingRequest(request));
		}

		@Override
		protected void responseCodeReceived(BillingConsts.ResponseCode responseCode) {
			JusticeResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	class GetPurchaseInformation extends BillingRequest {

		private String[] mNotifyIds;

		public GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		/** The Market signs back the nonce of the purchase under way, which the server checks. */
		@Override
		protected void run() throws RemoteException {
			if (mMyNonce == null)
				return;
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong(BillingConsts.BILLING_REQUEST_NONCE, mMyNonce);
			request.putStringArray(BillingConsts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			sent(mService.sendBillingRequest(request));
		}
	}

	class ConfirmNotifications extends BillingRequest {

		private String[] mNotifyIds;

		public ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected void run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(BillingConsts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			sent(mService.sendBillingRequest(request));
		}
	}

	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	/** The Market's broadcasts, handed over by JusticeBillingReceiver. */
	private void handleCommand(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (BillingConsts.ACTION_NOTIFY.equals(action)) {
			String notifyId = intent.getStringExtra(BillingConsts.NOTIFICATION_ID);
			new GetPurchaseInformation(new String[] { notifyId }).runRequest();
		} else if (BillingConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(BillingConsts.INAPP_SIGNED_DATA),
					intent.getStringExtra(BillingConsts.INAPP_SIGNATURE));
		} else if (BillingConsts.ACTION_RESPONSE_CODE.equals(action)) {
			long requestId = intent.getLongExtra(BillingConsts.INAPP_REQUEST_ID, -1);
			int responseCode = intent.getIntExtra(BillingConsts.INAPP_RESPONSE_CODE,
					BillingConsts.ResponseCode.RESULT_ERROR.ordinal());
			BillingRequest request = mSentRequests.remove(requestId);
			if (request != null)
				request.responseCodeReceived(BillingConsts.ResponseCode.valueOf(responseCode));
		}
	}

	/**
	 * Has the payments server verify the signed data on a worker thread, reports each verified
	 * purchase and confirms its notification to the Market.
	 */
	private void purchaseStateChanged(final String signedData, final String signature) {
		final String userId = Utils.getUserIdFromPreferences(this);
		new Thread() {
			public void run() {
				List<ReceiptReply.ReceiptResponseJSON> purchases = JusticeSecurity.verifyPurchase(userId,
						signedData, signature);
				if (purchases == null)
					return;
				ArrayList<String> orderIds = new ArrayList<String>();
				for (ReceiptReply.ReceiptResponseJSON purchase : purchases) {
					orderIds.add(purchase.getId());
					JusticeResponseHandler.purchaseResponse(purchase.getPurchaseState(), purchase.getProductId());
				}
				final ArrayList<String> notifyIds = new ArrayList<String>();
				try {
					JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
					for (int i = 0; orders != null && i < orders.length(); i++) {
						JSONObject order = orders.getJSONObject(i);
						if (orderIds.contains(order.optString("orderId")) && order.has("notificationId"))
							notifyIds.add(order.getString("notificationId"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!notifyIds.isEmpty())
					mHandler.post(new Runnable() {
						public void run() {
							new ConfirmNotifications(notifyIds.toArray(new String[0])).runRequest();
						}
					});
			}
		}.start();
	}

	private boolean bindToMarketBillingService() {
		try {
			Intent intent = new Intent(BillingConsts.MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage(BillingConsts.MARKET_PACKAGE);
			return bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "cannot bind to the Market's billing service", e);
		}
		return false;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public void unbind() {
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// not bound
		}
		mService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		while (mService != null && !mPendingRequests.isEmpty())
			mPendingRequests.removeFirst().runIfConnected();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}
}
