// Stand-in replacement for the app's fork of the org.mcsoxford.rss library (no registry serves
// it): only what the app calls. It fetches a feed over HTTP and parses RSS 2.0 with SAX.
package org.mcsoxford.rss;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads an RSS 2.0 feed. The parser is namespace-aware and matches elements by local name.
 * <p>
 * Standard item elements read: title, link, description, pubDate (RFC 822, e.g.
 * "Mon, 14 May 2012 10:30:00 +0000"), category, and media:thumbnail url="..."
 * (xmlns:media="http://search.yahoo.com/mrss/").
 * <p>
 * The fork's extras, in the namespace xmlns:ev="http://www.newsportal.example/rss/evletec":
 * <ul>
 * <li>in an item: ev:pay (true or 1 for pay content), ev:videoLink, ev:contentId,
 * ev:adVideoLink (the ad video played before the content);</li>
 * <li>in the channel: ev:ad holding ev:adLink (opened on click), ev:adImg (banner icon) and
 * ev:adHDImg (icon for tablets).</li>
 * </ul>
 */
public class RSSReader
{
	private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	private final DefaultHttpClient httpclient = new DefaultHttpClient();

	/**
	 * @throws RSSReaderException when the server answers with a status other than 200
	 * @throws RSSFault when the feed cannot be read or parsed
	 */
	public RSSFeed load(String uri) throws RSSReaderException
	{
		InputStream feedStream = null;
		try
		{
			HttpGet httpget = new HttpGet(uri);
			HttpResponse response = httpclient.execute(httpget);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK)
				throw new RSSReaderException(status, response.getStatusLine().getReasonPhrase());
			feedStream = response.getEntity().getContent();
			FeedHandler handler = new FeedHandler();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(feedStream), handler);
			return handler.feed;
		}
		catch (IOException e)
		{
			throw new RSSFault(e);
		}
		catch (SAXException e)
		{
			throw new RSSFault(e);
		}
		catch (javax.xml.parsers.ParserConfigurationException e)
		{
			throw new RSSFault(e);
		}
		finally
		{
			if (feedStream != null)
				try { feedStream.close(); } catch (IOException e) {}
		}
	}

	private static class FeedHandler extends DefaultHandler
	{
		RSSFeed feed = new RSSFeed();
		private RSSItem item;
		private RSSAd ad;
		private StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			text.setLength(0);
			if (localName.equals("item"))
				item = new RSSItem();
			else if (localName.equals("ad") && item == null)
				ad = new RSSAd();
			else if (localName.equals("thumbnail") && item != null && attributes.getValue("url") != null)
				item.thumbnails.add(new MediaThumbnail(Uri.parse(attributes.getValue("url"))));
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		{
			String value = text.toString().trim();
			text.setLength(0);
			if (item != null)
			{
				if (localName.equals("item"))
				{
					feed.items.add(item);
					item = null;
				}
				else if (localName.equals("title"))
					item.title = value;
				else if (localName.equals("link"))
					item.link = Uri.parse(value);
				else if (localName.equals("description"))
					item.description = value;
				else if (localName.equals("pubDate"))
					item.pubDate = parseDate(value);
				else if (localName.equals("category"))
					item.category = value;
				else if (localName.equals("pay"))
					item.pay = value.equalsIgnoreCase("true") || value.equals("1");
				else if (localName.equals("videoLink"))
					item.videoLink = value;
				else if (localName.equals("contentId"))
					item.contentId = value;
				else if (localName.equals("adVideoLink"))
					item.adVideoLink = value;
			}
			else if (ad != null)
			{
				if (localName.equals("ad"))
				{
					feed.ad = ad;
					ad = null;
				}
				else if (localName.equals("adLink"))
					ad.adLink = value;
				else if (localName.equals("adImg"))
					ad.adImg = value;
				else if (localName.equals("adHDImg"))
					ad.adHDImg = value;
			}
		}

		/** An unreadable date gives null: the item is then listed without a date. */
		private static Date parseDate(String value)
		{
			try
			{
				return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(value);
			}
			catch (ParseException e)
			{
				return null;
			}
		}
	}
}
