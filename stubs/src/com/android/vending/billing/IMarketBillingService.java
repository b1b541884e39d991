/*
 * Stand-in for the Market's AIDL interface (not app code): what the AIDL compiler generates for
 * com.android.vending.billing.IMarketBillingService, local-binder version only (the Market
 * stand-in runs in the app's process).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	public static abstract class Stub extends Binder implements IMarketBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IMarketBillingService)
				return (IMarketBillingService) iin;
			// A remote binder gives null here; generated AIDL code returns a Proxy.
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	public Bundle sendBillingRequest(Bundle bundle) throws RemoteException;
}
