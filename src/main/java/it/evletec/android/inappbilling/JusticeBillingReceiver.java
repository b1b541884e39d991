package it.evletec.android.inappbilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Market's broadcasts (IN_APP_NOTIFY, RESPONSE_CODE, PURCHASE_STATE_CHANGED) and
 * hands each one, with its extras, to the JusticeBillingService, which does the work.
 */
public class JusticeBillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BillingConsts.ACTION_NOTIFY.equals(action)
				|| BillingConsts.ACTION_RESPONSE_CODE.equals(action)
				|| BillingConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			Intent serviceIntent = new Intent(action);
			serviceIntent.setClass(context, JusticeBillingService.class);
			serviceIntent.putExtras(intent);
			context.startService(serviceIntent);
		}
	}
}
