/*
 * Serializable base record holding a thumbnail URI, a thumbnail name and a description, all three
 * set by the single constructor.
 */
package it.evletec.android.rssfeeds;

import java.io.Serializable;

public class FeedObject implements Serializable{
	private static final long serialVersionUID = 1L;
//serial version UID 1
	public String thumbUri=null;
	
	public String thumbName;

	public String description;
	
	public FeedObject(String uri, String name,String decsr) {
		thumbUri=uri;
		thumbName=name;
		description=decsr;
	}

}
