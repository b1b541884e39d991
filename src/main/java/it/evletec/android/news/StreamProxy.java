package it.evletec.android.news;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import calnetix.Utils;

/**
 * Local HTTP proxy on 127.0.0.1 for the old MediaPlayer (SDK 8 and below): a request for
 * http://127.0.0.1:port/URL fetches URL, written as is after the first slash, and streams it
 * back with its status, type, length and range.
 */
public class StreamProxy implements Runnable
{
	private static final String TAG = "StreamProxy";
	private static final String[] COPIED_HEADERS = {"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"};

	private ServerSocket socket;
	private int port;
	/**
	 * Volatile because stop() sets it on the caller's thread while the accept loop reads it.
	 */
	private volatile boolean isRunning = false;

	public void init()
	{
		try
		{
			socket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
			// Stays 0 when init() failed.
			port = socket.getLocalPort();
		}
		catch (IOException e)
		{
			Utils.displayLog(TAG, "init failed: " + e);
		}
	}

	public void start()
	{
		// Without a socket from init() the proxy never runs, and KeepPlay stops using it.
		if (socket == null)
			return;
		isRunning = true;
		Thread thread = new Thread(this, TAG);
		// Daemon, so an unstopped proxy does not hold the VM open.
		thread.setDaemon(true);
		thread.start();
	}

	public void stop()
	{
		isRunning = false;
		try
		{
			// Ends the accept() that the proxy thread waits in.
			socket.close();
		}
		catch (Exception e) {}
	}

	public boolean isRunning()
	{
		return isRunning;
	}

	public int getPort()
	{
		return port;
	}

	public void run()
	{
		while (isRunning)
		{
			try
			{
				final Socket client = socket.accept();
				// The player may open a new connection (a range request) while another is streaming.
				new Thread(new Runnable()
				{
					public void run()
					{
						processRequest(client);
					}
				}, TAG).start();
			}
			catch (IOException e)
			{
				Utils.displayLog(TAG, "accept failed: " + e);
				// Any accept failure ends the loop, including the one stop() causes by closing the
				// socket.
				isRunning = false;
			}
		}
	}

	private void processRequest(Socket client)
	{
		try
		{
			// ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			String requestLine = reader.readLine();
			if (requestLine == null)
				return;
			// "GET /http://host/path HTTP/1.1": the path less its first slash is the URL to fetch.
			String[] parts = requestLine.split(" ");
			if (parts.length < 2 || parts[1].length() < 2)
				return;
			String url = parts[1].substring(1);

			HttpGet get = new HttpGet(url);
			String line;
			// Headers end at the first empty line. Only Range is forwarded, so the player's seeks
			// still reach the server.
			while ((line = reader.readLine()) != null && line.length() > 0)
			{
				// Header names are case-insensitive, hence the lower-casing. substring(6) drops
				// "range:".
				if (line.toLowerCase().startsWith("range:"))
					get.addHeader("Range", line.substring(6).trim());
			}

			Utils.displayLog(TAG, "Get " + url);
			HttpResponse response = new DefaultHttpClient().execute(get);

			StringBuilder head = new StringBuilder();
			head.append("HTTP/1.1 ").append(response.getStatusLine().getStatusCode()).append(' ')
					.append(response.getStatusLine().getReasonPhrase()).append("\r\n");
			for (String name : COPIED_HEADERS)
			{
				Header h = response.getFirstHeader(name);
				if (h != null)
					head.append(name).append(": ").append(h.getValue()).append("\r\n");
			}
			// Connection: close lets the player take the end of the socket as the end of the body,
			// since each request gets its own connection.
			head.append("Connection: close\r\n\r\n");

			OutputStream out = client.getOutputStream();
			out.write(head.toString().getBytes("ISO-8859-1"));

			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				InputStream in = entity.getContent();
				byte[] buf = new byte[16384];
				int n;
				while ((n = in.read(buf)) >= 0)
					out.write(buf, 0, n);
				in.close();
			}
			out.flush();
		}
		catch (Exception e)
		{
			// The player closing its connection midway ends up here too.
			Utils.displayLog(TAG, "request failed: " + e);
		}
		finally
		{
			try
			{
				client.close();
			}
			catch (IOException e) {}
		}
	}
}
