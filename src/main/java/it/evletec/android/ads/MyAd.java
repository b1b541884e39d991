/*
 * Holds the two links of a house ad: the content link opened on click and the icon link that the
 * downloader fetches as a bitmap.
 */
package it.evletec.android.ads;

public class MyAd 
{
	private String adsContentLink;
	private String adsIconLink;
	
	public MyAd(String adsContentLink, String adsIconLink)
	{
		this.adsContentLink = adsContentLink;
		this.adsIconLink = adsIconLink;
	}
	
	public String getAdsContentLink() 
	{
		return adsContentLink;
	}
	
	public void setAdsContentLink(String adsContentLink) 
	{
		this.adsContentLink = adsContentLink;
	}
	
	public String getAdsIconLink() 
	{
		return adsIconLink;
	}

	public void setAdsIconLink(String adsIconLink) 
	{
		this.adsIconLink = adsIconLink;
	}
}
