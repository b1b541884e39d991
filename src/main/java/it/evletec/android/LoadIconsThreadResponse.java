package it.evletec.android;

import android.graphics.Bitmap;

/**
 * 
 * Class to use to get back the response
 * of the downloading of an icon
 * 
 * 
 */
public class LoadIconsThreadResponse {
	/**
	 * Never null when delivered through onIconLoaded.
	 */
	public Bitmap icon;
	public ListItemTag tag;
	public int position;
}
