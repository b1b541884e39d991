/*
 * A SAX handler that turns an interview questions XML feed into QuestionsFeedObject entries.
 * startElement sets a flag for the element being entered, characters appends text to the buffer of
 * the first flag that is set, and endElement clears that flag. When an Intervista element closes,
 * all buffers are bundled into one feed object and reset for the next interview. getParsedData
 * returns the collected list once parsing is done.
 */
package it.evletec.android.myvideo;

import it.evletec.android.rssfeeds.QuestionsFeedObject;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class QuestionsParser extends DefaultHandler {

	/**
	 * One flag per text element; characters checks them in this order, so at most one buffer
	 * receives any given chunk.
	 */
	private boolean in_quality = false;
	private boolean in_ftp = false;
	private boolean in_img = false;
	private boolean in_description = false;
	private boolean in_domanda = false;
	private boolean in_ad_link = false;
	private boolean in_ad_img = false;
	private boolean in_ad_img_hd = false;

	private String qualityString = "";
	private String ftpString = "";
	private String imgString = "";
	private String descriptionString = "";
	private String domandaString = "";

	/**
	 * The value -1 means no interview has been opened yet.
	 */
	private int idIntervista = -1;
	private String titleIntervista = "";

	private Vector<String> questions = new Vector<String>();
	/**
	 * Zero-based index of the Domanda being read, or -1 outside one.
	 */
	private int currentQuestionNumber = -1;

	private String adLink = "";
	private String adLinkImage = "";
	private String adLinkImageHD = "";

	private Vector<QuestionsFeedObject> myParsedDataSet = new Vector<QuestionsFeedObject>();

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("Intervista")) {
			titleIntervista = atts.getValue("titolo");
			// The id attribute must be an integer, otherwise NumberFormatException stops the
			// parse.
			idIntervista = Integer.parseInt(atts.getValue("id"));
		} else if (localName.equals("Quality")) {
			in_quality = true;
		} else if (localName.equals("ftp")) {
			in_ftp = true;
		} else if (localName.equals("img")) {
			in_img = true;
		} else if (localName.equals("Description")) {
			in_description = true;
		} else if (localName.equals("Domanda")) {
			// The n attribute counts from 1, so n="1" is stored at index 0.
			currentQuestionNumber = Integer.parseInt(atts.getValue("n")) - 1;
			in_domanda = true;
		} else if (localName.equals("adlink")) {
			in_ad_link = true;
		} else if (localName.equals("adimg")) {
			in_ad_img = true;
		} else if (localName.equals("adimgHD")) {
			in_ad_img_hd = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("Intervista")) {
			// The file name comes from the image URL with a fixed site prefix removed and slashes
			// turned into underscores: "prefix/thumbs/a.jpg" becomes "thumbs_a.jpg".
			String name = imgString.replace("http://www.videoportal.example/", "");
			name = name.replace("/", "_");
			QuestionsFeedObject feed = new QuestionsFeedObject(imgString, name, descriptionString, qualityString, ftpString, questions, idIntervista, titleIntervista, adLink,
					adLinkImage, adLinkImageHD);
			myParsedDataSet.add(feed);
			imgString = "";
			descriptionString = "";
			qualityString = "";
			ftpString = "";
			// Resetting every buffer keeps values from leaking into the next interview.
			questions.removeAllElements();
			idIntervista = -1;
			titleIntervista = "";
			adLink = "";
			adLinkImage = "";
			adLinkImageHD = "";
		} else if (localName.equals("Quality")) {
			in_quality = false;
		} else if (localName.equals("ftp")) {
			in_ftp = false;
		} else if (localName.equals("img")) {
			in_img = false;
		} else if (localName.equals("Description")) {
			in_description = false;
		} else if (localName.equals("Domanda")) {
			// insertElementAt needs index <= size, so questions must arrive as n=1, 2, 3 without
			// gaps; n=3 arriving first into an empty list throws ArrayIndexOutOfBoundsException.
			questions.insertElementAt(domandaString, currentQuestionNumber);
			domandaString = "";
			currentQuestionNumber = -1;
			in_domanda = false;
		} else if (localName.equals("adlink")) {
			in_ad_link = false;
		} else if (localName.equals("adimg")) {
			in_ad_img = false;
		} else if (localName.equals("adimgHD")) {
			in_ad_img_hd = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (in_quality) {
			// Text is appended because SAX may deliver one element's text across several
			// characters calls.
			qualityString += new String(ch, start, length);
		} else if (in_ftp) {
			ftpString += new String(ch, start, length);
		} else if (in_img) {
			imgString += new String(ch, start, length);
		} else if (in_description) {
			descriptionString += new String(ch, start, length);
		} else if (in_domanda) {
			domandaString += new String(ch, start, length);
		} else if (in_ad_link) {
			adLink += new String(ch, start, length);
		} else if (in_ad_img) {
			adLinkImage += new String(ch, start, length);
		} else if (in_ad_img_hd) {
			adLinkImageHD += new String(ch, start, length);
		}
	}

	/**
	 * Returns the handler's live list rather than a copy.
	 */
	public Vector<QuestionsFeedObject> getParsedData() {
		return this.myParsedDataSet;
	}
}
