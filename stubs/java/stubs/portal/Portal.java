// Stand-in for the portal's web servers (not part of the app), started in-process by the tests
// and the start command. Every answer is computed from the small files in stubs/data/news/.
package stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * HTTP on 127.0.0.1:80 (all portal hostnames) and 127.0.0.1:8080 (payments.example), dispatched
 * by path and query whatever the Host header says. Port 80:
 * <ul>
 * <li>/index.php?option=com_obrss&task=feed&id=N: the RSS feed of the rows of items.tsv whose
 * feed is N, with the channel ad of ads.tsv when it lists N (5 is the news feed, 7 the Sport
 * category); id=6 is the search feed over every article row: search_rss (words joined by '-',
 * each must appear in the title or text, case-insensitive) and from / to (ddMMyyyy, inclusive,
 * UTC days);</li>
 * <li>/api/video.php: the feed of the rows whose feed is "video";</li>
 * <li>/images/NAME: a file of stubs/data/news/images; /videos/NAME: a small MP4 made for a name
 * that items.tsv uses as a video or ad video;</li>
 * <li>/aa_form_app.php: the advocate-friend form, 200 when its six fields arrive non-empty, 400
 * otherwise; {@link #lastForm()} gives the fields last received;</li>
 * <li>/api/terms.php: terms.html; /: home.html (a HEAD answers 200);</li>
 * <li>/api/yv_test.php: {@link Interviews}.</li>
 * </ul>
 * Port 8080: /ContoTV/ to {@link Payments}. start() also starts {@link Ftp}.
 * The feeds' element names are those documented in org.mcsoxford.rss.RSSReader.
 */
public class Portal implements HttpHandler
{
	private static final String DATA = "stubs/data/news/";
	private static final String NEWS_HOST = "http://www.newsportal.example";
	private static final String VIDEO_HOST = "http://www.videoportal.example";
	private static final String[] FORM_FIELDS = { "nome", "cognome", "email", "cellulare", "localita", "testo" };
	// columns of items.tsv
	private static final int FEED = 0, KIND = 1, TITLE = 2, DATE = 3, IMAGE = 4, VIDEO = 5, AD_VIDEO = 6, CONTENT_ID = 7, TEXT = 8;

	private static boolean started = false;
	private static Map<String, String> lastForm = new HashMap<String, String>();

	public static synchronized void start()
	{
		if (started)
			return;
		try
		{
			HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			web.createContext("/", new Portal());
			web.createContext("/api/yv_test.php", new Interviews());
			web.setExecutor(Executors.newCachedThreadPool());
			web.start();
			HttpServer pay = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
			pay.createContext("/ContoTV/", new Payments());
			pay.setExecutor(Executors.newCachedThreadPool());
			pay.start();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		Ftp.start();
		started = true;
	}

	/** The fields of the last form posted to /aa_form_app.php. */
	public static synchronized Map<String, String> lastForm()
	{
		return new HashMap<String, String>(lastForm);
	}

	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = params(ex.getRequestURI().getRawQuery(), "UTF-8");
			if (path.equals("/"))
				send(ex, 200, "text/html; charset=UTF-8", read(DATA + "home.html"));
			else if (path.equals("/index.php") && "feed".equals(query.get("task")) && "6".equals(query.get("id")))
				send(ex, 200, "application/rss+xml; charset=UTF-8", rss(search(query), null));
			else if (path.equals("/index.php") && "feed".equals(query.get("task")))
				feed(ex, query.get("id"));
			else if (path.equals("/api/video.php"))
				feed(ex, "video");
			else if (path.equals("/api/terms.php"))
				send(ex, 200, "text/html; charset=UTF-8", read(DATA + "terms.html"));
			else if (path.equals("/aa_form_app.php"))
				form(ex);
			else if (path.startsWith("/images/") && new File(DATA + path.substring(1)).isFile())
				send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", read(DATA + path.substring(1)));
			else if (path.startsWith("/videos/") && isVideo(path.substring(8)))
				send(ex, 200, "video/mp4", mp4(path.substring(8)));
			else
				send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
		finally
		{
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0)
		{
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private void feed(HttpExchange ex, String id) throws Exception
	{
		List<String[]> items = new ArrayList<String[]>();
		for (String[] row : rows("items.tsv"))
			if (row[FEED].equals(id))
				items.add(row);
		String[] ad = null;
		for (String[] row : rows("ads.tsv"))
			if (row[0].equals(id))
				ad = row;
		if (items.isEmpty() && ad == null)
			send(ex, 404, "text/plain", "no such feed".getBytes("UTF-8"));
		else
			send(ex, 200, "application/rss+xml; charset=UTF-8", rss(items, ad));
	}

	/** The article rows (no category rows) that match every word and fall within the dates. */
	private List<String[]> search(Map<String, String> query) throws Exception
	{
		String words = query.get("search_rss");
		SimpleDateFormat day = utc("ddMMyyyy");
		Date from = query.get("from") == null ? null : day.parse(query.get("from"));
		// to is inclusive: anything before the next day's midnight
		Date to = query.get("to") == null ? null : new Date(day.parse(query.get("to")).getTime() + 24L * 3600 * 1000);
		List<String[]> found = new ArrayList<String[]>();
		for (String[] row : rows("items.tsv"))
		{
			if (row[KIND].startsWith("cat:"))
				continue;
			boolean match = true;
			String haystack = (row[TITLE] + " " + row[TEXT]).toLowerCase(Locale.ITALIAN);
			if (words != null)
				for (String word : words.split("-"))
					if (!haystack.contains(word.toLowerCase(Locale.ITALIAN)))
						match = false;
			Date date = utc("yyyy-MM-dd HH:mm").parse(row[DATE]);
			if ((from != null && date.before(from)) || (to != null && !date.before(to)))
				match = false;
			if (match)
				found.add(row);
		}
		return found;
	}

	private byte[] rss(List<String[]> items, String[] ad) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:ev=\"http://www.newsportal.example/rss/evletec\">\n");
		sb.append("<channel><title>EvleTec</title><link>" + NEWS_HOST + "/</link><description>EvleTec</description>\n");
		if (ad != null)
		{
			String host = ad[0].equals("video") ? VIDEO_HOST : NEWS_HOST;
			sb.append("<ev:ad><ev:adLink>" + esc(ad[1]) + "</ev:adLink><ev:adImg>" + host + "/images/" + ad[2]
					+ "</ev:adImg><ev:adHDImg>" + host + "/images/" + ad[3] + "</ev:adHDImg></ev:ad>\n");
		}
		SimpleDateFormat rfc822 = utc("EEE, dd MMM yyyy HH:mm:ss Z");
		for (String[] row : items)
		{
			String host = row[FEED].equals("video") ? VIDEO_HOST : NEWS_HOST;
			sb.append("<item><title>" + esc(row[TITLE]) + "</title>");
			if (row[KIND].startsWith("cat:"))
			{
				sb.append("<category>" + esc(row[TITLE]) + "</category>");
				sb.append("<link>" + esc(NEWS_HOST + "/index.php?option=com_obrss&task=feed&id=" + row[KIND].substring(4)) + "</link>");
				if (!row[IMAGE].equals("-"))
					sb.append("<media:thumbnail url=\"" + host + "/images/" + row[IMAGE] + "\"/>");
			}
			else
			{
				// the app takes the thumbnail from the one img tag and strips that tag from the text
				sb.append("<description><![CDATA[<img src=\"" + host + "/images/" + row[IMAGE] + "\" /><p>" + row[TEXT] + "</p>]]></description>");
				sb.append("<pubDate>" + rfc822.format(utc("yyyy-MM-dd HH:mm").parse(row[DATE])) + "</pubDate>");
				if (row[KIND].equals("pay"))
					sb.append("<ev:pay>true</ev:pay>");
				if (!row[VIDEO].equals("-"))
					sb.append("<ev:videoLink>" + VIDEO_HOST + "/videos/" + row[VIDEO] + "</ev:videoLink>");
				if (!row[AD_VIDEO].equals("-"))
					sb.append("<ev:adVideoLink>" + VIDEO_HOST + "/videos/" + row[AD_VIDEO] + "</ev:adVideoLink>");
				if (!row[CONTENT_ID].equals("-"))
					sb.append("<ev:contentId>" + row[CONTENT_ID] + "</ev:contentId>");
			}
			sb.append("</item>\n");
		}
		sb.append("</channel></rss>\n");
		return sb.toString().getBytes("UTF-8");
	}

	private void form(HttpExchange ex) throws IOException
	{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// HttpClient's UrlEncodedFormEntity encodes in ISO-8859-1 and names no charset
		String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "ISO-8859-1";
		Map<String, String> fields = params(new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"), charset);
		String missing = null;
		for (String name : FORM_FIELDS)
			if (fields.get(name) == null || fields.get(name).trim().equals(""))
				missing = name;
		synchronized (Portal.class)
		{
			lastForm = fields;
		}
		if (missing == null)
			send(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
		else
			send(ex, 400, "text/plain", ("missing field: " + missing).getBytes("UTF-8"));
	}

	private boolean isVideo(String name) throws IOException
	{
		for (String[] row : rows("items.tsv"))
			if (row[VIDEO].equals(name) || row[AD_VIDEO].equals(name))
				return true;
		return false;
	}

	/** A small MP4 for a video name: an ftyp box, a free box holding the name, an empty mdat. */
	private static byte[] mp4(String name) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[][] boxes = { "isom\0\0\2\0isommp41".getBytes("ISO-8859-1"), name.getBytes("UTF-8"), new byte[2048] };
		String[] types = { "ftyp", "free", "mdat" };
		for (int i = 0; i < boxes.length; i++)
		{
			out.writeInt(8 + boxes[i].length);
			out.writeBytes(types[i]);
			out.write(boxes[i]);
		}
		return bytes.toByteArray();
	}

	/** The rows of a TAB-separated data file, skipping comments and blank lines. */
	private static List<String[]> rows(String file) throws IOException
	{
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : new String(read(DATA + file), "UTF-8").split("\n"))
			if (!line.startsWith("#") && line.trim().length() > 0)
				rows.add(line.split("\t"));
		return rows;
	}

	/** Name/value pairs of a query or form body; the first of a repeated name wins. */
	private static Map<String, String> params(String raw, String charset) throws IOException
	{
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
				if (!map.containsKey(name))
					map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		return map;
	}

	private static SimpleDateFormat utc(String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] read(String file) throws IOException
	{
		return Files.readAllBytes(new File(file).toPath());
	}
}
