package it.evletec.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import calnetix.Utils;

/**
 * 
 * Implements the proxy pattern to secure and share one only instance of the class LocationManager
 * <p>This class holds the reference to the current activity to receive location changed updates
 * through the LocationListener interface 
 * <p> - Applies the SingleTon pattern to secure one common instance for location updates 
 * <p> - Includes the bridge pattern through the LocationListener interface  
 */

public class MyLocationProxy implements LocationListener{
	
	/**
	 * Per instance, so a recreated proxy starts with no known location.
	 */
	private Location mLastKnownLocation;

	private static final String TAG = "Proxy";

	// pointer to Activity context
	private static Context mContext;
	// one only instance of the Proxy class for the whole application
	private static WeakReference<MyLocationProxy> mInstance = null;
	// one only instance of class LocationManager for the whole application
	private static LocationManager mLocationManager;
	// the network provider
	private static LocationProvider mProvider;
	
	/**
	 * 
	 * Returns the one only instance of the class 
	 * @param c
	 * @return instance the instance of the class
	 */
	public static MyLocationProxy getInstance(Context c){
	    
		MyLocationProxy instance = (mInstance == null) ? null : mInstance.get();
		if (instance == null){
			// A new proxy is built both on first use and when the old one was collected, because
			// only a weak reference holds it.
			instance = new MyLocationProxy(c);
			mInstance = new WeakReference<MyLocationProxy>(instance);
		}
		
	    // Returns the local reference, so a new proxy is not collected before the caller holds it;
	    // the caller's reference is what keeps it from being collected afterwards.
	    return instance;
	}
	
	/**
	 * 
	 * Returns the provider for location
	 */
	public LocationProvider getProvider(){
		return mProvider;
	}
	
	/**
	 * The constructor is private 
	 * <p>Go to an Activity and call getInstance 
	 */
	private MyLocationProxy (Context c ){
		// The LocationManager and provider are looked up only for the first instance and kept in
		// static fields after that.
		if (mLocationManager==null){
			mLocationManager = ((LocationManager)c.getSystemService(Context.LOCATION_SERVICE));
			mProvider = mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER);
		}
	}
	
	/**
	 * 
	 * Registering location updates
	 */
	public void registerActivity(Context c){
		// Asks for updates at least a second apart with no minimum distance; throws if the network
		// provider was not found.
		mLocationManager.requestLocationUpdates( mProvider.getName(), 1000L, 0.0F,this );
		mContext= c;
	}
	
	/**
	 * 
	 * Unregistering from location updates
	 */
	public void unregisterActivity(){
		mLocationManager.removeUpdates(this);
		mContext= null;
	}

	@Override
	/**
	 * Bridge pattern  uses the LocationListener interface to propagate up
	 * to the entity (Activity): handles updates for Activities 
	 * Updates all the changes to the mentioned Activity
	 */
	public void onLocationChanged(Location location) {
		Utils.displayLog(TAG,"Location changed");
		// Updates arriving after unregistering are dropped and do not change the last known
		// location.
		if (mContext == null){
			return;
		}else {
			mLastKnownLocation = location;
			((EvleTecFragmentTabs)mContext).updateLocation(location);
		}
	}
	@Override
	public void onProviderDisabled(String provider) {
		if (mContext == null){
			return;
		}else {
			
		}
	}
	@Override
	public void onProviderEnabled(String provider) {
		if (mContext == null){
			return;
		}else {
			
		}
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (mContext == null){
			return;
		}else {
			
		}
	}
	
	public Location getLastKnownLocation() {
		return mLastKnownLocation;
	}
}
