// Stand-in for the AdMob SDK (com.google.ads): an ad service that is not part of this app; this
// stand-in never receives an ad.
package com.google.ads;

/**
 * Callbacks of an Ad, on the main thread.
 */
public interface AdListener
{
	public void onReceiveAd(Ad ad);
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);
	public void onPresentScreen(Ad ad);
	public void onDismissScreen(Ad ad);
	public void onLeaveApplication(Ad ad);
}
