package it.evletec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

import calnetix.Utils;

/**
 * Turns connectivity broadcasts into listener calls, and checks that the portal host answers, not
 * just that a network is up.
 */
public class ConnectionBroadcastReceiver extends BroadcastReceiver {
	private Vector<ConnectionChangeListener> listeners;

	public ConnectionBroadcastReceiver() {
		super();
		listeners = new Vector<ConnectionChangeListener>();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo net = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		// This runs on the main thread, and the HEAD request below blocks it until it succeeds or
		// fails.
		boolean connectivity = net.isConnected();
		if (connectivity == true){
			connectivity = isHostAvailable();
		}
		synchronized (listeners) {
			for (ConnectionChangeListener listener : listeners) {
				// Listeners receive the inverse: true means no usable connection.
				listener.onConnectionChange(!connectivity);
			}
		}
	}
	
	/**
	 * Any status other than 200, or any I/O or protocol error, counts as the host being
	 * unreachable.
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
	 * A listener already registered is not added a second time.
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
