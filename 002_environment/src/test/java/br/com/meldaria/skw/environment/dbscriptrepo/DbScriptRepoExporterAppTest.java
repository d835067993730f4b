/*
 * Seeds the repository table with four scripts and starts an Apache FtpServer on a free loopback
 * port. The server's user home holds scripts/oracle and scripts/sqlserver. The test then writes
 * the properties file into a working folder and runs DbScriptRepoExporterApp in a child JVM. The
 * first run must upload one zip per base version and database type and write the last-export date
 * to the register file. After those uploads are deleted, a second run must report no changes and
 * upload nothing. tearDown clears stubs.db.dir and stops the server even when the test fails
 * midway.
 */
package br.com.meldaria.skw.environment.dbscriptrepo;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.arrayContainingInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.emptyArray;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.meldaria.skw.environment.exporter.DbScriptExporterTest;

/**
 * The command started by its main in a folder holding its properties file, against the
 * repository database and an FTP server on this machine.
 */
public class DbScriptRepoExporterAppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer ftp;

	@After
	public void tearDown() {
		System.clearProperty("stubs.db.dir");
		if (ftp != null) {
			ftp.stop();
		}
	}

	@Test
	public void exportaEnviaEDepoisNadaTemAEnviar() throws Exception {
		File db = tmp.newFolder("db");
		// This is set in this JVM for the seeding connection; the child JVM gets the same folder
		// through -D in runMain.
		System.setProperty("stubs.db.dir", db.getPath());
		try (Connection c = DriverManager.getConnection(DbScriptExporterTest.URL, "repo", "repo")) {
			// All four scripts are changed one day (86400000 ms) before the first run.
			Timestamp ontem = new Timestamp(System.currentTimeMillis() - 86400000L);
			// The codes group into bases by rounding down to 10000: 4000210 and 4000215 fall in
			// 4000000, and 4010005 falls in 4010000. Those are the only zips expected; 3990500
			// yields none.
			DbScriptExporterTest.addScript(c, 9, 3990500, 100, "TGFANT", "CREATE TABLE TGFANT (CODIGO NUMBER(10))", ontem);
			DbScriptExporterTest.addScript(c, 1, 4000210, 111, "TGFTST", "CREATE TABLE TGFTST (CODIGO NUMBER(10))", ontem);
			DbScriptExporterTest.addScript(c, 3, 4000215, 112, "TGFTS3", "CREATE TABLE TGFTS3 (CODIGO NUMBER(10))", ontem);
			DbScriptExporterTest.addScript(c, 2, 4010005, 222, "TGFTS2", "CREATE TABLE TGFTS2 (CODIGO NUMBER(10))", ontem);
		}
		File ftpHome = tmp.newFolder("ftp");
		File remoteOracle = new File(ftpHome, "scripts/oracle");
		File remoteSqlServer = new File(ftpHome, "scripts/sqlserver");
		remoteOracle.mkdirs();
		remoteSqlServer.mkdirs();
		int ftpPort = startFtp(ftpHome);

		File app = tmp.newFolder("app");
		// The app reads the repository database connection, a local export folder, the FTP
		// connection and the remote base path, under which the oracle and sqlserver folders sit.
		String conf = "dbsre.db.repo.host=localhost\ndbsre.db.repo.sid=REPO\ndbsre.db.repo.porta=1521\n"
				+ "dbsre.db.repo.user=repo\ndbsre.db.repo.pass=repo\ndbsre.db.repo.export.dir=" + tmp.newFolder("exp").getPath() + "\n"
				+ "dbsre.ftp.host=localhost\ndbsre.ftp.port=" + ftpPort + "\ndbsre.ftp.user=dbsre\ndbsre.ftp.pass=dbsre\n"
				+ "dbsre.ftp.remote.basepath=/scripts\n";
		Files.write(new File(app, DbScriptRepoExporterApp.CONF_FILENAME).toPath(), conf.getBytes("ISO-8859-1"));

		runMain(app, db);
		assertThat(remoteOracle.list(), arrayContainingInAnyOrder("SCRIPT_MGE_4000000_ORACLE.zip", "SCRIPT_MGE_4010000_ORACLE.zip"));
		assertThat(remoteSqlServer.list(), arrayContainingInAnyOrder("SCRIPT_MGE_4000000_SQLSERVER.zip", "SCRIPT_MGE_4010000_SQLSERVER.zip"));
		// The register file is written into the working folder and holds the time of the last
		// export.
		String register = new String(Files.readAllBytes(new File(app, DbScriptRepoExporterApp.REGISTER_FILENAME).toPath()), "ISO-8859-1");
		assertThat(register, containsString("dsr.exportacao.dt.ultima="));

		// Emptying the remote folders means any upload on the second run would show up as a file
		// again.
		for (File f : remoteOracle.listFiles()) {
			f.delete();
		}
		for (File f : remoteSqlServer.listFiles()) {
			f.delete();
		}
		// "houve altera" matches the start of the message without its accented ending, so the
		// child's output charset cannot break the check. Nothing has changed since the first run,
		// so both folders must stay empty.
		assertThat(runMain(app, db), containsString("houve altera"));
		assertThat(remoteOracle.list(), emptyArray());
		assertThat(remoteSqlServer.list(), emptyArray());
	}

	private int startFtp(File home) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// The server binds to loopback on port 0, and the chosen port is read back from the
		// factory's listener after start.
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("dbsre");
		user.setPassword("dbsre");
		user.setHomeDirectory(home.getPath());
		// WritePermission lets the app create files under the user's home.
		user.setAuthorities(Arrays.asList(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		ftp = factory.createServer();
		ftp.start();
		return factory.getListener("default").getPort();
	}

	/** Runs the command's main in its own JVM, with the given folder as working folder. */
	private static String runMain(File workDir, File db) throws Exception {
		// Launching the current java binary with the current classpath runs the same classes.
		// redirectErrorStream merges stderr into the returned text, and directory() makes workDir
		// the folder where the app finds its properties file.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Dstubs.db.dir=" + db.getPath(), DbScriptRepoExporterApp.class.getName()).directory(workDir).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot block the child.
		String out = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
		// A non-zero exit fails the test and shows the child's output as the message.
		assertEquals(out, 0, p.waitFor());
		return out;
	}
}
