/*
 * Callbacks from MyAdsDownloader, made on its worker thread.
 */
package it.evletec.android.ads;

import android.graphics.Bitmap;

public interface MyAdsListener 
{
	public void onAdPresent(String link, Bitmap bmpIcon);
	public void onAdNotPresent();
}
