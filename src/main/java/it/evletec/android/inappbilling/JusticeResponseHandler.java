package it.evletec.android.inappbilling;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Passes what the JusticeBillingService learns from the Market and from the payments server to
 * the registered JusticePurchaseObserver, which posts it to the UI thread. Without a registered
 * observer the messages are dropped.
 */
public class JusticeResponseHandler {

	private static JusticePurchaseObserver sPurchaseObserver;

	public static synchronized void register(JusticePurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(JusticePurchaseObserver observer) {
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	public static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.postBillingSupported(supported);
	}

	/** The Market answered a purchase request with its buy page. */
	public static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	/** A purchase verified by the payments server. */
	public static synchronized void purchaseResponse(BillingConsts.PurchaseState purchaseState, String productId) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId);
	}

	public static synchronized void responseCodeReceived(JusticeBillingService.RequestPurchase request,
			BillingConsts.ResponseCode responseCode) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
	}

	public static synchronized void responseCodeReceived(JusticeBillingService.RestoreTransactions request,
			BillingConsts.ResponseCode responseCode) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
	}
}
