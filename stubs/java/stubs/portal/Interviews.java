/*
 * Interviews (stand-in, not app code): the portal's "api/yv_test.php" for the My video tab.
 * action=questions answers the interviews XML that the app's QuestionsParser reads, built from
 * stubs/data/myvideo/interviews.txt, each interview with its thumbnail served here
 * (action=thumb&file=NAME) and an ftp link to the FTP stand-in (stubs.portal.Ftp).
 */
package stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Interviews implements HttpHandler {

	static final File DATA = new File("stubs/data/myvideo");
	static final String THUMB_URL = "http://www.api.example/api/yv_test.php?action=thumb&file=";

	/** One interview of the data file. */
	static class Interview {
		String id, title, quality, folder, thumb, description = "";
		List<String> questions = new ArrayList<String>();
	}

	/** The data file: the ftp account ("user:password") and the interviews. */
	static class Data {
		String account;
		List<Interview> interviews = new ArrayList<Interview>();

		String ftpLink(Interview i) {
			return "ftp://" + account + "@127.0.0.1:" + Ftp.PORT + "/" + i.folder;
		}
	}

	static Data load() throws IOException {
		Data data = new Data();
		Interview current = null;
		for (String line : Files.readAllLines(new File(DATA, "interviews.txt").toPath(), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0)
				continue;
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			if (key.equals("ftp")) {
				data.account = value;
			} else if (key.equals("intervista")) {
				String[] f = value.split("\\|");
				current = new Interview();
				current.id = f[0];
				current.title = f[1];
				current.quality = f[2];
				current.folder = f[3];
				current.thumb = f[4];
				data.interviews.add(current);
			} else if (key.equals("descrizione")) {
				current.description = value;
			} else if (key.equals("domanda")) {
				current.questions.add(value);
			}
		}
		return data;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String action = query.get("action");
		if ("questions".equals(action)) {
			send(exchange, 200, "text/xml; charset=utf-8", questionsXml(load()).getBytes(StandardCharsets.UTF_8));
		} else if ("thumb".equals(action) && thumb(query.get("file")) != null) {
			send(exchange, 200, "image/png", Files.readAllBytes(thumb(query.get("file")).toPath()));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A PNG of the data folder named by the request, or null. */
	private static File thumb(String name) {
		if (name == null || !name.endsWith(".png"))
			return null;
		File f = new File(DATA, new File(name).getName());
		return f.isFile() ? f : null;
	}

	static String questionsXml(Data data) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Interviste>\n");
		for (Interview i : data.interviews) {
			xml.append("<Intervista id=\"").append(esc(i.id)).append("\" titolo=\"").append(esc(i.title)).append("\">\n");
			xml.append("<Quality>").append(esc(i.quality)).append("</Quality>\n");
			xml.append("<ftp>").append(esc(data.ftpLink(i))).append("</ftp>\n");
			xml.append("<img>").append(esc(THUMB_URL + i.thumb)).append("</img>\n");
			xml.append("<Description>").append(esc(i.description)).append("</Description>\n");
			for (int n = 0; n < i.questions.size(); n++)
				xml.append("<Domanda n=\"").append(n + 1).append("\">").append(esc(i.questions.get(n))).append("</Domanda>\n");
			xml.append("</Intervista>\n");
		}
		return xml.append("</Interviste>\n").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return map;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
