// Stand-in for the AdMob SDK (com.google.ads): an ad service that is not part of this app; this
// stand-in never receives an ad.
package com.google.ads;

/**
 * Banner sizes in dp.
 */
public class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);
	/**
	 * The SDK has more sizes, such as IAB_MRECT.
	 */
	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}
}
