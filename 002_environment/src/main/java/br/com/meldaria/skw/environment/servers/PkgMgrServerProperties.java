/*
 * Keeps pkgMgrInfo.properties in the server's configuration directory: standalone/configuration
 * for WildFly and server/default/conf for any other type. Entries use the keys defined in InfoKey.
 * load reads the file into a new instance, get and set work only on that in-memory copy, and save
 * writes the whole set back.
 */
package br.com.meldaria.skw.environment.servers;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PkgMgrServerProperties {
	private static final String COMMENT = "Criado pelo Gerenciador de Pacotes para que o WPM encontre o diretório de extensões e tenhamos apenas um local para elas";
	private static final String PKGMGR_PROPERTIE_FILE_NAME = "pkgMgrInfo.properties";
	
	/**
	 * Maps each constant to the property name stored in the file.
	 */
	public enum InfoKey {
		PkgMgrHome("pkgmgr.home"), PkgMgrVersion("pkgmgr.version"), JBossName("pkgmgr.jboss.name"), JBossModifyId("jboss.snk.modification.id");
		

		private String propId;
		private InfoKey(String propId) {
			this.propId = propId;
		}

		
		public String getPropId() {
			return propId;
		}
	}
	
	private Properties props = new Properties();

	/**
	 * Never fails on reading: a missing file or any error while loading gives an instance with no
	 * properties, so get returns null for every key. props is replaced only after a complete load.
	 */
	public static PkgMgrServerProperties load(Server server) {
		
		PkgMgrServerProperties result = new PkgMgrServerProperties();
		File confDir = null;

		if (server.getType() == Server.ServerType.WildFly) {
			confDir = new File(server.getHome(), "standalone/configuration");
		} else {
			confDir = new File(server.getHome(), "server/default/conf");
		}
		File propFile = new File(confDir, PKGMGR_PROPERTIE_FILE_NAME);
		if (propFile.exists()) {
			Properties loaded = new Properties();
			InputStream in = null;
			try {
				in = new FileInputStream(propFile);
				loaded.load(in);
				result.props = loaded;
			} catch (Exception e) {
				// falha na leitura: mantém as propriedades vazias
			} finally {
				EnvironmentUtil.close(in);
			}
		}

		return result;
	}

	/**
	 * Overwrites the whole file with the current properties under the COMMENT header. The
	 * configuration directory must already exist; otherwise this throws FileNotFoundException
	 * without creating it.
	 */
	public void save(Server server) throws IOException {
		File confDir = null;

		if (server.getType() == Server.ServerType.WildFly) {
			confDir = new File(server.getHome(), "standalone/configuration");
		} else {
			confDir = new File(server.getHome(), "server/default/conf");
		}

		if (confDir.exists() && confDir.isDirectory()) {
			File propFile = new File(confDir, PKGMGR_PROPERTIE_FILE_NAME);
			OutputStream out = null;
			try {
				out = new FileOutputStream(propFile);
				props.store(out, COMMENT);
			} finally {
				EnvironmentUtil.close(out);
			}
		} else {
			throw new FileNotFoundException("Diretório de configurações do servidor de aplicações não foi localizado!");
		}
		
	}
	
	public String get(InfoKey infoKey) {
		// Returns null when the key has no entry.
		return props.getProperty(infoKey.getPropId());
	}
	
	public static void main(String[] args) {
	}


	public void set(InfoKey infoKey, String value) {
		// Properties rejects a null value with NullPointerException, so a key can't be cleared
		// this way.
		props.setProperty(infoKey.getPropId(), value);
	}
	
}
