/*
 * Turns connectivity broadcasts into a yes/no connection state and tells the registered listeners.
 * Each broadcast starts a background task. A network that reports itself connected is also checked
 * with an HTTP HEAD request to a fixed site, and only a 200 reply counts as online. Listeners then
 * receive the inverted result, so true means no connection. The listener list is guarded by its
 * own lock, which register, unregister and the notify loop all share.
 */
package it.evletec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

import calnetix.Utils;

public class ConnectionBroadcastReceiver extends BroadcastReceiver {
	private Vector<ConnectionChangeListener> listeners;

	public ConnectionBroadcastReceiver() {
		super();
		listeners = new Vector<ConnectionChangeListener>();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final NetworkInfo net = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		// The HEAD request below runs off the main thread; the listeners are told on the main
		// thread once it succeeds or fails.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean connectivity = net.isConnected();
				if (connectivity == true){
					connectivity = isHostAvailable();
				}
				return connectivity;
			}

			@Override
			protected void onPostExecute(Boolean connectivity) {
				synchronized (listeners) {
					for (ConnectionChangeListener listener : listeners) {
						// Passes true when there is no usable connection.
						listener.onConnectionChange(!connectivity);
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Any exception, or any status other than 200, yields false, so a redirect also counts as
	 * offline.
	 */
	private boolean isHostAvailable() {
		boolean connectivity=false;
		DefaultHttpClient httpClient = Utils.getHttpClientInstance();
		HttpHead httpHead = new HttpHead("http://www.videoportal.example/");
		try {
			HttpResponse response = httpClient.execute(httpHead);
			if(response.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
				connectivity = true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return connectivity;
	}
	
	/**
	 * Adding a listener that is already registered has no effect.
	 */
	public void register(ConnectionChangeListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}
	public void unregister(ConnectionChangeListener listener) {
		synchronized (listeners) {
			if (listeners.contains(listener))
				listeners.remove(listener);
		}
	}

}
