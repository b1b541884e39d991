package it.evletec.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationProvider;

/**
 * 
 * This class acts as a proxy and hide much of the complexity
 * of LocationManager and MyLocationProxy
 * 
 * It basically provides an interface for LocationManager to use
 * 
 * It provides :
 * - provider to use for location updates
 * - registers and unregisters for location updates
 * - returns latest known location
 * 
 */
public class MyLocationManager {
	/**
	 * 
	 * Reference to MyLocationProxy, which provides the additional functionalities
	 * about the location
	 *
	 */
	private MyLocationProxy mLocationProxy;
	
	/**
	 * Every instance shares the proxy returned by getInstance, so registering through one affects
	 * all.
	 */
	public MyLocationManager(Context c) {
		mLocationProxy = MyLocationProxy.getInstance(c);
}
	
	/**
	 * Registering for request location
	 */
	public void registerForUpdates(Context c) {
		// The proxy is held only weakly by MyLocationProxy, so each method recreates it from the
		// given Context when this field is null.
		if (mLocationProxy == null){
			mLocationProxy = MyLocationProxy.getInstance(c);
		}
		mLocationProxy.registerActivity(c);
	}
	
	/**
	 * Unregistering for request location
	 */
	public void unregisterForUpdates(Context c) {
		if (mLocationProxy == null){
			mLocationProxy = MyLocationProxy.getInstance(c);
		}
		// Removes updates for the shared proxy and clears its context, whichever manager
		// registered it.
		mLocationProxy.unregisterActivity();
	}
	
	/**
	 * Returns the provider used for location
	 **/
	public LocationProvider getBestProvider(Context c){
		if (mLocationProxy== null){
			mLocationProxy= MyLocationProxy.getInstance(c);
		}
		// Always the network provider, or null if the system has none.
		return mLocationProxy.getProvider();
	}
	
	/**
	 * 
	 * @param c Context
	 * @return The latest known location
	 */
	public Location getLastKnownLocation(Context c) {
		if (mLocationProxy == null) {
			mLocationProxy= MyLocationProxy.getInstance(c);
		}
		// Null until an update arrives while an activity is registered.
		return mLocationProxy.getLastKnownLocation();
	}
}
