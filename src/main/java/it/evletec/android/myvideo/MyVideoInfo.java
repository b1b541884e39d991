/*
 * Holds the details of one video recorded with the app. These are its file, thumbnail and info
 * paths, the media store URI, an interview id and title, a custom title, the questions and times
 * recorded with it, an ftp link, the quality and an uploaded flag. It is Serializable, so an
 * instance can be written out with Java serialization and read back later. Apart from its
 * accessors it has no logic.
 */
package it.evletec.android.myvideo;

import java.io.Serializable;

/**
 * this class will hold infos about video recorded with my video
 *
 */
public class MyVideoInfo implements Serializable {
	
	/**
	 * Fixed stream version for Java serialization; changing it makes instances written earlier
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String videoPath, videoThumbPath, thisVideoInfoPath, mediaStoreUri, ftpLink, quality;
	private int idInterview;
	private String titleInterview, customTitle;
	private long[] times;
	private String[] questions;
	/**
	 * The constructor does not set this, so it starts false until setUploaded is called.
	 */
	private boolean uploaded;
	
	public MyVideoInfo(String videopath, String videothumbpath, String thisvideoinfo, long[] times, String[] questions, String mediaStoreUri, String ftpLink, int idInterview, String titlenInterview, String customTitle, String quality) {
		this.videoPath = videopath;
		this.videoThumbPath = videothumbpath;
		this.thisVideoInfoPath = thisvideoinfo;
		// times and questions are copied element by element, so later changes to the caller's
		// arrays do not show here. Both must be non-null, or reading their length throws
		// NullPointerException.
		this.times = new long[times.length];
		for (int i=0;i<this.times.length;i++) this.times[i] = times[i];
		this.questions = new String[questions.length];
		for (int i=0;i<this.questions.length;i++) this.questions[i] = questions[i];
		this.mediaStoreUri = mediaStoreUri;
		this.ftpLink = ftpLink;
		this.idInterview = idInterview;
		this.titleInterview = titlenInterview;
		this.customTitle = customTitle;
		this.setQuality(quality);
	}
	
	public String getVideoPath() {
		return videoPath;
	}
	
	public String getVideoThumbPath() {
		return videoThumbPath;
	}
	
	public void setVideoThumbPath(String videoThumbPath) {
		this.videoThumbPath = videoThumbPath;
	}
	
	public long[] getVideoTimes() {
		return times;
	}
	
	public String getThisVideoInfoPath() {
		return thisVideoInfoPath;
	}
	
	public void setThisVideoInfoPath(String thisVideoInfoPath) {
		this.thisVideoInfoPath = thisVideoInfoPath;
	}
	
	public String[] getQuestions() {
		return questions;
	}
	
	public String getMediaStoreUri() {
		return mediaStoreUri;
	}
	
	public void setMediaStoreUri(String mediaStoreUri) {
		this.mediaStoreUri = mediaStoreUri;
	}
	
	public String getFtpLink() {
		return ftpLink;
	}
	
	public void setFtpLink(String ftpLink) {
		this.ftpLink = ftpLink;
	}
	
	public int getIdInterview() {
		return idInterview;
	}
	
	public void setIdInterview(int idInterview) {
		this.idInterview = idInterview;
	}
	
	public String getTitleInterview() {
		return titleInterview;
	}
	
	public void setTitleInterview(String titleInterview) {
		this.titleInterview = titleInterview;
	}
	
	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setCustomTitle(String customTitle) {
		this.customTitle = customTitle;
	}

	public String getCustomTitle() {
		return customTitle;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public String getQuality() {
		return quality;
	}

}
