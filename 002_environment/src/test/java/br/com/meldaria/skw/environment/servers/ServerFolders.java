package br.com.meldaria.skw.environment.servers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Lays out, in a folder the test makes, what the code reads of a JBoss or WildFly install: the jar
 * whose manifest gives the version, the deploy and configuration folders and the start scripts
 * with their memory and port options. Nothing here starts an application server.
 */
public class ServerFolders {

	/** Memory options of every start script laid out here: 512 MB initial, 1024 MB maximum. */
	public static final String MEM_OPTS = "-Xms512m -Xmx1024m -XX:PermSize=128m -XX:MaxPermSize=256m";
	public static final String PORT_OFFSET_0 = " -Djboss.socket.binding.port-offset=0";

	public static File jboss(File home, String specVersion) throws IOException {
		jar(new File(home, "lib/jboss-system.jar"), specVersion);
		new File(home, JBossServer.PATH_DEPLOY_DIR).mkdirs();
		new File(home, JBossServer.PATH_CONF_DIR).mkdirs();
		new File(home, JBossServer.PATH_DEFAULT_DIR + "/lib").mkdirs();
		write(new File(home, "bin/run.conf"), "JAVA_OPTS=\"" + MEM_OPTS + "\"\n");
		write(new File(home, "bin/meldaria-w_load_JAVAOPTS.bat"), "set JAVA_OPTS=" + MEM_OPTS + "\n");
		return home;
	}

	public static File wildFly(File home, String specVersion) throws IOException {
		jar(new File(home, "bin/client/jboss-client.jar"), specVersion);
		new File(home, WildFlyServer.PATH_DEPLOYMENT_DIR).mkdirs();
		new File(home, WildFlyServer.PATH_CONFIGURATION_DIR).mkdirs();
		write(new File(home, WildFlyServer.PATH_STANDALONE_CONF_LINUX), "JAVA_OPTS=\"" + MEM_OPTS + PORT_OFFSET_0 + "\"\n");
		write(new File(home, WildFlyServer.PATH_STANDALONE_CONF_WINDOWS), "set \"JAVA_OPTS=" + MEM_OPTS + PORT_OFFSET_0 + "\"\n");
		return home;
	}

	/** A jar holding only a manifest with the given Specification-Version. */
	public static File jar(File file, String specVersion) throws IOException {
		file.getParentFile().mkdirs();
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, specVersion);
		new JarOutputStream(new FileOutputStream(file), mf).close();
		return file;
	}

	/** A zip of name/content pairs; a name ending in "/" is a folder entry, a byte[] content is stored as is. */
	public static File zip(File file, Object... entries) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				zos.putNextEntry(new ZipEntry((String) entries[i]));
				Object content = entries[i + 1];
				zos.write(content instanceof byte[] ? (byte[]) content : String.valueOf(content).getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		return file;
	}

	/**
	 * An EAR as the build lays it out: lib/, ejb/ and web/ modules named with the version suffix, a war
	 * inside web/ and the application.xml that names them.
	 */
	public static File ear(File file, String suffix) throws IOException {
		File war = zip(new File(file.getParentFile(), "portal.war"), "index.html", "<html>portal</html>");
		byte[] warBytes = Files.readAllBytes(war.toPath());
		war.delete();
		return zip(file, "META-INF/", "", "META-INF/application.xml", "<application><module><ejb>ejb/core" + suffix + ".jar</ejb></module></application>",
				"lib/", "", "lib/util" + suffix + ".jar", "util", "ejb/", "", "ejb/core" + suffix + ".jar", "core",
				"web/", "", "web/portal" + suffix + ".war", warBytes, "lib/ext/", "", "lib/ext/extra.jar", "extra");
	}

	public static File write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
