// Stand-in for the AdMob SDK (com.google.ads): an ad service that is not part of this app; this
// stand-in never receives an ad.
package com.google.ads;

/**
 * Something that loads ads and reports to an AdListener.
 */
public interface Ad
{
	public void setAdListener(AdListener listener);
	public void loadAd(AdRequest request);
	public void stopLoading();
}
