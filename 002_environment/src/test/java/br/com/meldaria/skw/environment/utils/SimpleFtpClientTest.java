/*
 * Each test starts a fresh Apache FtpServer on a free loopback port, with one user, deploy, who
 * has write permission and whose home is a new temporary folder. The client config gets the real
 * port only after the server starts. The first test selects and creates a folder, uploads from
 * bytes and from a file, lists with and without a regex, reads files back, renames and deletes. It
 * checks the results both through the client and on disk under root. The second test checks the
 * messages for a missing folder, a missing file and a refused connection.
 */
package br.com.meldaria.skw.environment.utils;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.Authority;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Apache FtpServer on 127.0.0.1, with one user whose home is a folder the test makes.
 */
public class SimpleFtpClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer ftpServer;
	private File root;
	/**
	 * JUnit builds a new instance for each test, so the port change in the second test does not
	 * reach the first.
	 */
	private SimpleFtpClient.FtpConfig config = new SimpleFtpClient.FtpConfig();

	@Before
	public void startServer() throws Exception {
		root = tmp.newFolder("ftp");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// With port 0 the listener has no real port until the server starts, which is why the
		// config reads it after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("deploy");
		user.setPassword("segredo");
		user.setHomeDirectory(root.getAbsolutePath());
		// WritePermission lets the client create folders, upload, rename and delete; without it
		// those steps would be refused.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		ftpServer = factory.createServer();
		ftpServer.start();
		config.setHost("127.0.0.1");
		config.setPort(factory.getListener("default").getPort());
		config.setUser("deploy");
		config.setPass("segredo");
	}

	@After
	public void stopServer() {
		ftpServer.stop();
	}

	@Test
	public void enviaListaLeRenomeiaEApaga() throws Exception {
		SimpleFtpClient ftp = SimpleFtpClient.connect(config);
		try {
			// Backslashes and the leading and trailing separators must end up as the nested
			// folders scripts/2.1 under root, created because the flag is true.
			ftp.selectFolder("\\scripts\\2.1\\", true);
			assertTrue(new File(root, "scripts/2.1").isDirectory());
			// Latin-1 bytes for ç and ã; the string read back must equal the original, so the
			// client's decoding has to agree with this charset.
			ftp.upload("-- alteração".getBytes(StandardCharsets.ISO_8859_1), "a.sql");
			File zip = tmp.newFile("b.zip");
			Files.write(zip.toPath(), new byte[] { 1, 2, 3 });
			ftp.upload(zip, "b.zip");
			assertThat(names(ftp.listFiles()), containsInAnyOrder("a.sql", "b.zip"));
			// The upper-case pattern must still match a.sql, so the filter ignores case, and
			// contains requires that one name only.
			assertThat(names(ftp.listFiles("\\.SQL$")), contains("a.sql"));
			assertThat(ftp.retrieveFileAsString("a.sql"), is("-- alteração"));
			assertThat(ftp.retrieveFileAsBytes("b.zip"), is(new byte[] { 1, 2, 3 }));

			ftp.renameFile("a.sql", "c.sql");
			assertTrue(new File(root, "scripts/2.1/c.sql").exists());
			ftp.deleteFile("c.sql");
			assertFalse(new File(root, "scripts/2.1/c.sql").exists());

			// The home folder holds only the scripts folder, yet the list is expected empty, so
			// listFiles leaves folders out.
			ftp.selectFolder("/");
			assertThat(names(ftp.listFiles()).isEmpty(), is(true));
		} finally {
			ftp.close();
		}
	}

	@Test
	public void pastaOuArquivoInexistente() throws Exception {
		SimpleFtpClient ftp = SimpleFtpClient.connect(config);
		try {
			try {
				// Without the create flag, a missing folder must raise an error rather than be
				// created.
				ftp.selectFolder("scripts/nao");
				fail();
			} catch (Exception e) {
				assertThat(e.getMessage(), containsString("Pasta \"scripts/nao\" não existe"));
			}
			try {
				ftp.deleteFile("x.sql");
				fail();
			} catch (Exception e) {
				assertThat(e.getMessage(), containsString("Não foi possível deletar o arquivo \"x.sql\""));
			}
		} finally {
			ftp.close();
		}
		// Nothing is expected to listen on loopback port 1, so connect must fail and report it as
		// an IllegalArgumentException.
		config.setPort(1);
		try {
			SimpleFtpClient.connect(config);
			fail();
		} catch (IllegalArgumentException e) {
			assertThat(e.getMessage(), containsString("Erro ao conectar no servidor '127.0.0.1', porta '1"));
		}
	}

	private static List<String> names(List<FTPFile> files) {
		List<String> names = new ArrayList<String>();
		for (FTPFile f : files) {
			names.add(f.getName());
		}
		return names;
	}
}
