/*
 * Adds news fields to the thumbnail and description base; the constructor passes thumb, thumbname
 * and descr up to FeedObject first.
 */
package it.evletec.android.rssfeeds;

public class NewsFeedObject extends FeedObject{
	
	public String adVideoLink;
	private static final long serialVersionUID = 1L;
	//serial version UID 1
	public String title;
    public String date;
	public String linkToContent;
	public String categoryName;
	public boolean pay;
	public String videoLink;
	public String contentId;
	
	/**
	 * Argument order differs from field order: thumb and thumbname come third and fourth, descr
	 * sixth, and adVideo precedes contId.
	 */
	public NewsFeedObject(String tit, String dat,String thumb, String thumbname, String link, String descr,String category, boolean isPay, String video, String adVideo, String contId){
		super(thumb,thumbname,descr);
		title=tit;
		date=dat;
		linkToContent=link;
		categoryName=category;
		pay=isPay;
		videoLink=video;
		adVideoLink=adVideo;
		contentId=contId;
	}
}
