/*
 * Serializable record that extends the thumbnail and description base with quality, an FTP link, a
 * question array, an interview id and title, and three ad links.
 */
package it.evletec.android.rssfeeds;

import java.io.Serializable;
import java.util.Vector;

public class QuestionsFeedObject extends FeedObject implements Serializable{

	private static final long serialVersionUID = 1L;
        public String quality;
        public String ftpLink;
        public String [] questions;
        public String adLink;
        public String adImageLink;
        public String adImageLinkHD;
        public int interviewId;
        public String interviewTitle;
        
        public QuestionsFeedObject(String uri, String name,String decsr,String qualit, String ftp, Vector<String> quest, int id, String title, String linkForAd, String linkForAdImage, String linkForAdImageHD) {
            super(uri, name,decsr);
            quality=qualit;
            ftpLink=ftp;
            // The Vector is copied element by element into a new array of equal size, so later
            // changes to quest do not reach questions; a null quest throws here.
            questions=new String[quest.size()];
            for(int i=0;i<quest.size();i++){
                questions[i]=quest.elementAt(i);
            }
            interviewId=id;
            interviewTitle=title;
            adLink=linkForAd;
            adImageLink=linkForAdImage;
            adImageLinkHD=linkForAdImageHD;
        }
}
