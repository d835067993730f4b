/*
 * Runs Server through a full install on folders laid out by ServerFolders, one JBoss and one
 * WildFly. Server.instance picks the subclass from which jar exists and its manifest
 * Specification-Version; each install test then calls the same helpers for deploy, data source,
 * memory and PkgMgr properties, passing the files that differ per server type. The remaining tests
 * cover folders that are not servers, the home taken from jboss.home.dir, memory settings that
 * must be refused, and saving PkgMgr properties with no configuration folder.
 */
package br.com.meldaria.skw.environment.servers;

import static br.com.meldaria.skw.environment.servers.ServerFolders.read;
import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.standIn;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.WFDataSource;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Installs on folders laid out like a JBoss and a WildFly (ServerFolders): the server is found from
 * its jar manifest, then ports, EAR extraction, deploy, data source, memory and PkgMgr properties.
 */
public class ServerTest {

	/**
	 * Version suffix the EAR modules carry; extractEar is given it and the extracted names drop
	 * it, so lib/util-2.1.0b5.jar comes out as util.jar.
	 */
	private static final String SUFFIX = "-2.1.0b5";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void instalaNoJBoss() throws Exception {
		File home = ServerFolders.jboss(tmp.newFolder("jboss"), "4.2.3.GA");
		Server server = Server.instance(home);
		assertThat(server, instanceOf(JBossServer.class));
		// The version keeps only the numeric part, "4.2.3.GA" giving "4.2.3", while the
		// description keeps the full manifest text.
		assertThat(server.getVersion(), is("4.2.3"));
		assertThat(server.getDescription(), is("JBoss 4.2.3.GA"));

		// Each arrangement is written and then read back with loadPorts, and must compare equal to
		// what was written.
		server.configurePorts(Arranje.PORTS_02);
		server.loadPorts();
		assertThat(server.getPorts(), is(Arranje.PORTS_02));
		// the default arrangement declares no service binding
		server.configurePorts(Arranje.PORTS_00);
		server.loadPorts();
		assertThat(server.getPorts(), is(Arranje.PORTS_00));

		File ear = ServerFolders.ear(new File(tmp.getRoot(), "sankhyaw_2.1.0b5.ear"), SUFFIX);
		// On JBoss the modules are spread out: lib jars go to server/default/lib, the ejb jar to
		// deploy, and the war is unpacked as a folder in deploy.
		server.extractEar(ear, SUFFIX);
		assertThat(read(new File(home, "server/default/lib/util.jar")), is("util"));
		assertThat(read(new File(home, "server/default/deploy/core.jar")), is("core"));
		assertThat(read(new File(home, "server/default/deploy/portal.war/index.html")), is("<html>portal</html>"));

		// A null marker makes the helper check the JBoss redeploy by the file's modification time.
		deployRedeployRemove(server, ear, null);

		standIn(new DataSource(), "APPUSER").save(server.getMgeDsFile(), "teste");
		assertDataSource(server);

		assertMemory(server, new File(home, "bin/run.conf"));
		// The same memory save also rewrites the Windows script.
		assertThat(read(new File(home, "bin/meldaria-w_load_JAVAOPTS.bat")), containsString("-Xmx2048m"));

		assertPkgMgrName(server, new File(home, "server/default/conf/pkgMgrInfo.properties"));
	}

	@Test
	public void instalaNoWildFly() throws Exception {
		File home = ServerFolders.wildFly(tmp.newFolder("wildfly"), "10.1.0.Final");
		Server server = Server.instance(home);
		assertThat(server, instanceOf(WildFlyServer.class));
		assertThat(server.getVersion(), is("10.1.0"));
		assertThat(server.getDescription(), is("WildFly 10.1.0.Final"));

		// With no ports configured, the port-offset=0 that ServerFolders writes reads back as
		// PORTS_00.
		server.loadPorts();
		assertThat(server.getPorts(), is(Arranje.PORTS_00));
		server.configurePorts(Arranje.PORTS_03);
		// PORTS_03 is written as an offset of 300 in the Windows conf file.
		assertThat(read(new File(home, "bin/standalone.conf.bat")), containsString("port-offset=300"));
		server.loadPorts();
		assertThat(server.getPorts(), is(Arranje.PORTS_03));

		File ear = ServerFolders.ear(new File(tmp.getRoot(), "sankhyaw_2.1.0b5.ear"), SUFFIX);
		// WildFly redeploys are detected through the .dodeploy marker file beside the deployed
		// EAR.
		deployRedeployRemove(server, ear, ".dodeploy");

		// On WildFly the EAR is kept whole as a folder: module names lose the suffix,
		// application.xml is rewritten to match, and a .dodeploy marker is left beside it.
		server.extractEar(ear, SUFFIX);
		File earDir = server.getSystemEar();
		assertTrue(earDir.isDirectory());
		assertThat(read(new File(earDir, "lib/util.jar")), is("util"));
		assertThat(read(new File(earDir, "ejb/core.jar")), is("core"));
		assertThat(read(new File(earDir, "web/portal.war/index.html")), is("<html>portal</html>"));
		assertThat(read(new File(earDir, "META-INF/application.xml")), containsString("<ejb>ejb/core.jar</ejb>"));
		assertTrue(new File(earDir.getPath() + ".dodeploy").exists());

		// The empty data source for WildFly is a WFDataSource, which the mge-ds file stores as a
		// datasource element.
		DataSource ds = server.getEmptyDataSource();
		assertThat(ds, instanceOf(WFDataSource.class));
		standIn(ds, "APPUSER").save(server.getMgeDsFile(), "teste");
		assertThat(read(server.getMgeDsFile()), containsString("<datasource "));
		assertDataSource(server);

		assertMemory(server, new File(home, "bin/standalone.conf"));
		assertThat(read(new File(home, "bin/standalone.conf.bat")), containsString("-Xmx2048m"));

		assertPkgMgrName(server, new File(home, "standalone/configuration/pkgMgrInfo.properties"));
	}

	/**
	 * COPY leaves the source EAR in place, and the deployed version is taken from the file name.
	 * With a marker, redeploy must recreate the deleted marker; without one, the timestamp is set
	 * to 1000 ms and must move forward.
	 */
	private static void deployRedeployRemove(Server server, File ear, String marker) throws Exception {
		server.deploy(ear, Server.DeployFileOperation.COPY);
		File deployed = new File(server.getDeploymentDir(), ear.getName());
		assertTrue(ear.exists());
		assertThat(server.findDeployedEarVersion(), is("2.1.0b5"));
		if (marker != null) {
			File markerFile = new File(deployed.getPath() + marker);
			assertTrue(markerFile.delete());
			server.redeploy(deployed);
			assertTrue(markerFile.delete());
		} else {
			deployed.setLastModified(1000L);
			server.redeploy(deployed);
			assertThat(deployed.lastModified(), greaterThan(1000L));
		}
		// Removal is by file name; afterwards no deployed version is found.
		assertTrue(server.removeDeployedFile(ear.getName()));
		assertFalse(deployed.exists());
		assertThat(server.findDeployedEarVersion(), nullValue());
	}

	private static void assertDataSource(Server server) throws Exception {
		server.loadDataSource(new DefaultMsgHandler());
		DataSource loaded = server.getDataSource();
		// The loaded class must be the one this server type gives for an empty data source; the
		// cast to Object satisfies the matcher's generics.
		assertThat(loaded.getClass(), is((Object) server.getEmptyDataSource().getClass()));
		assertThat(loaded.buildJdbcString(), is("jdbc:oracle:thin:@localhost:1521/xxx"));
		assertThat(loaded.getUser(), is("APPUSER"));
		assertThat(loaded.getPass(), is("senha"));
		// The pool maximum is expected to come back as the default.
		assertThat(loaded.getPoolSizeMax(), is(DataSource.DEFAULT_POOL_SIZE));
	}

	/** The scripts hold 512/1024/128/256 MB; the maximum goes to 2048 MB and is read back. */
	private static void assertMemory(Server server, File script) throws Exception {
		// load reads all four values from the start script laid out by ServerFolders.
		ServerMemorySetter mem = server.getMemorySetter(new DefaultMsgHandler());
		assertTrue(mem.load());
		assertThat(new long[] { mem.getXms(), mem.getXmx(), mem.getPermSize(), mem.getMaxPermSize() }, is(new long[] { 512, 1024, 128, 256 }));
		mem.setXmx(2048);
		assertTrue(mem.saveConfigs());
		assertThat(read(script), containsString("-Xms512m -Xmx2048m"));
		// A new setter is loaded so the 2048 is read from the file rather than kept in memory.
		mem = server.getMemorySetter(new DefaultMsgHandler());
		assertTrue(mem.load());
		assertThat(mem.getXmx(), is(2048L));
	}

	private static void assertPkgMgrName(Server server, File propFile) throws Exception {
		PkgMgrServerProperties props = PkgMgrServerProperties.load(server);
		props.set(PkgMgrServerProperties.InfoKey.JBossName, "producao");
		props.save(server);
		assertTrue(propFile.exists());
		// A new instance takes its name from the saved properties file, while an explicit name
		// passed to instance overrides it.
		Server again = Server.instance(server.getHome());
		assertThat(again.getName(), is("producao"));
		assertThat(again.dumpInfo(), containsString("producao"));
		assertThat(Server.instance(server.getHome(), "outro").getName(), is("outro"));
	}

	@Test
	public void pastaQueNaoEhServidor() throws Exception {
		File notServer = tmp.newFolder("vazio");
		// a WildFly jar whose version has no digits is no WildFly, and there is no JBoss jar either
		ServerFolders.jar(new File(notServer, "bin/client/jboss-client.jar"), "Final");
		try {
			Server.instance(notServer);
			fail();
		} catch (IllegalArgumentException e) {
			assertThat(e.getMessage(), containsString("não corresponde a um diretório válido de um JBoss ou WildFly"));
		}
		// Adding the JBoss jar makes the same folder a JBoss even though the version-less WildFly
		// jar is still there.
		ServerFolders.jar(new File(notServer, "lib/jboss-system.jar"), "5.1.0.GA");
		assertThat(Server.instance(notServer), instanceOf(JBossServer.class));

		// the running server's home comes from jboss.home.dir
		System.setProperty("jboss.home.dir", new File(notServer, "nao-existe").getPath());
		try {
			// instanceCurrent answers null for a home that is not a valid folder, while instance()
			// throws IllegalStateException.
			assertThat(Server.instanceCurrent(), nullValue());
			try {
				Server.instance();
				fail();
			} catch (IllegalStateException e) {
				assertThat(e.getMessage(), containsString("não aponta para um diretório válido"));
			}
			System.setProperty("jboss.home.dir", notServer.getPath());
			assertThat(Server.instance().getVersion(), is("5.1.0"));
		} finally {
			// Cleared in finally so the property does not leak into other tests run in the same
			// JVM.
			System.clearProperty("jboss.home.dir");
		}
	}

	@Test
	public void memoriaInvalidaNaoEhGravada() throws Exception {
		for (Server server : new Server[] { Server.instance(ServerFolders.jboss(tmp.newFolder("jboss"), "4.2.3.GA")),
				Server.instance(ServerFolders.wildFly(tmp.newFolder("wildfly"), "10.1.0.Final")) }) {
			ServerMemorySetter mem = server.getMemorySetter(new DefaultMsgHandler());
			assertTrue(mem.load());
			// An initial heap of 1536 above the 1024 maximum must not be saved.
			mem.setXms(1536);
			assertFalse(mem.saveConfigs());
			mem.setXms(512);
			// A PermSize of 512 above the MaxPermSize of 256 is refused as well, and the script
			// keeps MEM_OPTS unchanged.
			mem.setPermSize(512);
			assertFalse(mem.saveConfigs());
			assertThat(read(server.getFile(server instanceof JBossServer ? "bin/run.conf" : "bin/standalone.conf")),
					containsString(ServerFolders.MEM_OPTS));
		}
	}

	@Test(expected = FileNotFoundException.class)
	public void pkgMgrSemPastaDeConfiguracao() throws Exception {
		Server server = Server.instance(ServerFolders.wildFly(tmp.newFolder("wildfly"), "10.1.0.Final"));
		// File.delete only removes empty folders, and ServerFolders leaves this one empty; with it
		// gone, load or save must throw FileNotFoundException.
		new File(server.getHome(), "standalone/configuration").delete();
		PkgMgrServerProperties.load(server).save(server);
	}
}
