package it.evletec.android.myvideo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import calnetix.CommonConstantsAndPaths;
import calnetix.Utils;

/**
 * Sends the zip made by {@link Zipper} (appPath/&lt;video name&gt;.zip) to the interview's ftp
 * link, ftp://user:password@host:port/folder. The steps follow the zipper's fases 1-3: fase 9
 * connected, fase 10 logged in and in the folder, fase 11 the zip stored. A failed step is
 * reported with success false and ends the thread; an interrupted thread stops without
 * reporting.
 */
public class UploadVideoThread extends Thread {

	private final String TAG = "UploadVideoThread";
	private static final int FASE_CONNECT = 9;
	private static final int FASE_LOGIN = 10;
	private static final int FASE_STORE = 11;
	private static final int TIMEOUT = 20000;

	private UploadVideoStateListener mListener;
	private String mVideoPath;
	private String mFtpUrl;
	private volatile boolean mStop = false;

	/**
	 * @param listener = receives the progress of each step
	 * @param videoPath = the video name, the zip's name is derived from it
	 * @param ftpUrl = the interview's ftp link
	 */
	public UploadVideoThread(UploadVideoStateListener listener, String videoPath, String ftpUrl) {
		mListener = listener;
		mVideoPath = videoPath;
		mFtpUrl = ftpUrl;
	}

	public void interruptThread() {
		mStop = true;
		interrupt();
	}

	@Override
	public void run() {
		String zipName = Zipper.getZippedName(mVideoPath);
		File zip = new File(CommonConstantsAndPaths.appPath, zipName);
		FTPClient ftp = new FTPClient();
		int fase = FASE_CONNECT;

		try {
			URI uri = new URI(mFtpUrl);
			String user = "anonymous";
			String password = "";
			if (uri.getUserInfo() != null) {
				String[] userInfo = uri.getUserInfo().split(":", 2);
				user = userInfo[0];
				if (userInfo.length > 1)
					password = userInfo[1];
			}
			int port = uri.getPort() != -1 ? uri.getPort() : FTP.DEFAULT_PORT;
			String dir = uri.getPath();

			// connect
			ftp.setConnectTimeout(TIMEOUT);
			ftp.setDefaultTimeout(TIMEOUT);
			ftp.connect(uri.getHost(), port);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				report(fase, false);
				return;
			}
			if (!report(fase, true))
				return;

			// login and go into the interview's folder
			fase = FASE_LOGIN;
			boolean ok = ftp.login(user, password);
			if (ok) {
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				ftp.enterLocalPassiveMode();
				if (dir != null && dir.length() > 1)
					ok = ftp.changeWorkingDirectory(dir);
			}
			if (!report(fase, ok) || !ok)
				return;

			// store the zip; an interrupted thread stops sending at the next read
			fase = FASE_STORE;
			InputStream in = new BufferedInputStream(new FileInputStream(zip)) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					if (mStop)
						throw new IOException("upload interrupted");
					return super.read(b, off, len);
				}
			};
			ok = ftp.storeFile(zipName, in);
			in.close();
			Utils.displayLog(TAG, "stored " + zipName + ": " + ok);
			ftp.logout();
			report(fase, ok);

		} catch (URISyntaxException e) {
			e.printStackTrace();
			report(fase, false);
		} catch (IOException e) {
			e.printStackTrace();
			report(fase, false);
		} finally {
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reports a step unless the thread was interrupted; returns false when it was.
	 */
	private boolean report(int fase, boolean success) {
		if (mStop)
			return false;
		mListener.onUploadProgress(fase, success);
		return true;
	}

	public interface UploadVideoStateListener {
		void onUploadProgress(int fase, boolean success);
	}
}
