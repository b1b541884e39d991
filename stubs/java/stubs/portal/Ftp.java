/*
 * Ftp (stand-in, not app code): the portal's FTP server that receives the My video uploads.
 * Apache FtpServer on 127.0.0.1:2121 (passive data ports on loopback) with the account written
 * in stubs/data/myvideo/interviews.txt, whose home is a temporary folder holding one folder per
 * interview, as the interviews' ftp links name them.
 */
package stubs.portal;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class Ftp {

	static final int PORT = 2121;

	private static FtpServer server;
	private static File uploadDir;

	private Ftp() {
	}

	public static synchronized void start() {
		if (server != null)
			return;
		try {
			server = create();
		} catch (Exception e) {
			throw new IllegalStateException("FTP stand-in not started", e);
		}
	}

	private static FtpServer create() throws Exception {
		Interviews.Data data = Interviews.load();
		uploadDir = Files.createTempDirectory("ftp-uploads").toFile();
		for (Interviews.Interview i : data.interviews)
			new File(uploadDir, i.folder).mkdirs();

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(PORT);
		DataConnectionConfigurationFactory dataConnection = new DataConnectionConfigurationFactory();
		dataConnection.setPassiveAddress("127.0.0.1");
		dataConnection.setPassiveExternalAddress("127.0.0.1");
		dataConnection.setPassivePorts("2122-2131");
		listener.setDataConnectionConfiguration(dataConnection.createDataConnectionConfiguration());

		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		String[] account = data.account.split(":", 2);
		BaseUser user = new BaseUser();
		user.setName(account[0]);
		user.setPassword(account[1]);
		user.setHomeDirectory(uploadDir.getAbsolutePath());
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		user.setAuthorities(authorities);
		userManager.save(user);

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(userManager);
		FtpServer created = factory.createServer();
		created.start();
		return created;
	}

	/** The account's home: the uploads arrive in its interview folders. */
	public static synchronized File uploadDir() {
		return uploadDir;
	}
}
