package it.evletec.android.myvideo;

import it.evletec.android.rssfeeds.QuestionsFeedObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import calnetix.CommonConstantsAndPaths;
import calnetix.CommonMethods;
import calnetix.Utils;

/**
 * Downloads the interviews XML, parses it with {@link QuestionsParser}, saves the interviews as
 * interview.ser in the my video folder (read back offline by
 * {@link CommonMethods#unserializeOldInterview()}) and reports them to the listener; any failure
 * is reported with onQuestionsError.
 */
public class QuestionsDownloadThread extends Thread {

	private final String TAG = "QuestionsDownloadThread";
	private QuestionsDownloadListener mListener;
	private String mUrl;

	public QuestionsDownloadThread(QuestionsDownloadListener listener, String url) {
		mListener = listener;
		mUrl = url;
	}

	@Override
	public void run() {
		Vector<QuestionsFeedObject> questions = null;
		DefaultHttpClient client = Utils.getHttpClientInstance();

		try {
			HttpGet request = new HttpGet();
			request.setURI(URI.create(mUrl.replace(" ", "%20")));
			HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = response.getEntity().getContent();

				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				QuestionsParser parser = new QuestionsParser();
				xr.setContentHandler(parser);
				xr.parse(new InputSource(is));
				is.close();

				questions = parser.getParsedData();
			} else {
				Utils.displayLog(TAG, "status " + response.getStatusLine().getStatusCode());
				response.getEntity().consumeContent();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// a bad url, or a bad number in the XML's attributes
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			// a Domanda numbered past the questions read so far
			e.printStackTrace();
		}

		if (questions != null) {
			// saved for the next start without connection
			CommonMethods.serializeObject(questions, CommonConstantsAndPaths.myVideoDirPath, "interview.ser");
			mListener.onQuestionsDownloaded(questions);
		} else {
			mListener.onQuestionsError();
		}
	}
}
