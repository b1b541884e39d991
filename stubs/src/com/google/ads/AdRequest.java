// Stand-in for the AdMob SDK (com.google.ads): an ad service that is not part of this app; this
// stand-in never receives an ad.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * A request for one ad; test devices are only recorded.
 */
public class AdRequest
{
	/**
	 * Only NO_FILL here; the SDK also has INVALID_REQUEST, NETWORK_ERROR and INTERNAL_ERROR.
	 */
	public enum ErrorCode
	{
		/** The ad server had no ad to give. */
		NO_FILL
	}

	private Set<String> mTestDevices = new HashSet<String>();

	public AdRequest addTestDevice(String device)
	{
		mTestDevices.add(device);
		return this;
	}
}
