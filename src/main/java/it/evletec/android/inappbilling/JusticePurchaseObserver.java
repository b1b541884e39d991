package it.evletec.android.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the billing messages through JusticeResponseHandler and runs the callbacks on the UI
 * thread through the given Handler. The Market's buy page is started from this activity.
 */
public abstract class JusticePurchaseObserver {

	private static final String TAG = "JusticePurchaseObserver";
	private final Activity mActivity;
	private final Handler mHandler;

	public JusticePurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId);

	public abstract void onRequestPurchaseResponse(JusticeBillingService.RequestPurchase request,
			BillingConsts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(JusticeBillingService.RestoreTransactions request,
			BillingConsts.ResponseCode responseCode);

	/** Starts the Market's buy page from the PendingIntent the Market gave. */
	void startBuyPageActivity(final PendingIntent pendingIntent, final Intent intent) {
		mHandler.post(new Runnable() {
			public void run() {
				try {
					mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					Log.e(TAG, "error starting the buy page", e);
				}
			}
		});
	}

	void postBillingSupported(final boolean supported) {
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final BillingConsts.PurchaseState purchaseState, final String itemId) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId);
			}
		});
	}

	void postRequestPurchaseResponse(final JusticeBillingService.RequestPurchase request,
			final BillingConsts.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final JusticeBillingService.RestoreTransactions request,
			final BillingConsts.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
