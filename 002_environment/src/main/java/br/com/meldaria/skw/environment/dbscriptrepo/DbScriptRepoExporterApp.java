/*
 * Exports the database scripts that changed since the last recorded export and uploads them over
 * FTP. main builds a DbsreConfig from the properties file and a DsreExportRegister from the
 * register file, both in the working directory. run then creates an oracle and a sqlserver
 * subfolder under the export directory and asks the script repository which base versions changed.
 * It runs the exporter for each version and each database type, uploads the .zip files from both
 * subfolders and records the start time. The subfolders are deleted at the end of run only when no
 * exception escapes before that point.
 */
package br.com.meldaria.skw.environment.dbscriptrepo;

import br.com.meldaria.skw.environment.exporter.DbScriptExportInfoImpl;
import br.com.meldaria.skw.environment.exporter.DbScriptExporter;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.SimpleFtpClient;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class DbScriptRepoExporterApp {
	
	private static final String ORACLE = "oracle";
	private static final String SQLSERVER = "sqlserver";
	
	public static final String CONF_FILENAME = "dbscript-repo-exporter.properties";
	public static final String REGISTER_FILENAME = "dbscript-repo-exporter.register";

	private DbsreConfig config;
	private DsreExportRegister expRegister;
	
	private File oracleDir;
	private File sqlserverDir;
	
	public DbScriptRepoExporterApp(DbsreConfig dbConfig, DsreExportRegister expRegister) {
		this.config = dbConfig;
		this.expRegister = expRegister;
	}
	
	public void run() throws Exception {
		
		// Taken before the query, so the saved timestamp is the start of this run; a script
		// changed while the export runs gets a later DTALTER and is selected again by the next
		// run's query.
		Date startExportTime = new Date();
		
		createExportDirs();
		// Upload and the register update happen only when at least one base version changed. An
		// exception in export or upload skips saveLastExportation, so the same changes are
		// selected again on the next run.
		if(exportScripts(startExportTime)) {
			uploadScripts();
			expRegister.saveLastExportation(startExportTime);
		}
		deleteExportDirs();
		
	}
	
	/**
	 * realiza a exportação dos scripts de acordo com as novas alterações
	 * @throws Exception
	 * @return true se a exportação se houver novas alterações em scripts<br/>
	 * 		   false se não houver altereções para exportar
	 */
	protected boolean exportScripts(Date startExportTime) throws Exception {
	
		DbScriptExportInfoImpl expInfo = new DbScriptExportInfoImpl();
		expInfo.setHost(config.getHost());
		expInfo.setServico(config.getSid());
		expInfo.setPorta(config.getPorta());
		expInfo.setUsuario(config.getUsuario());
		expInfo.setSenha(config.getSenha());
		expInfo.setManterApenasExpAtual(false);
		
		expInfo.setIncluiEmTeste(false);
		expInfo.setTrunk(false);
	
		// One exporter serves every version and database type; its connection is released once, in
		// the finally block below.
		DbScriptExporter exporter = new DbScriptExporter(expInfo);
		
		Set<Long> versoesExportaveis = getVersoesExportaveis(startExportTime);
		// With nothing changed, the message shows the previous export time in the register's own
		// pattern, and run skips upload and keeps the old register value.
		if(versoesExportaveis.size() == 0) {
			StringBuilder msg = new StringBuilder();
			msg.append("Não houve alterações em scripts desde ");
			msg.append(new SimpleDateFormat(DsreExportRegister.DATE_FORMAT).format(expRegister.getLastExportation()));
			System.out.println(msg.toString()); 
			return false;
		}
		
		try {
			for(long versao : versoesExportaveis) {
				
				System.out.println(versao);
				// Each base version is exported twice, once per database type, into that type's
				// subfolder. expInfo is shared across passes, so the filters and destination must
				// be set again on every pass.
				for(String sgbd : new String[] {ORACLE, SQLSERVER}) {
					
					expInfo.setMgeBaseFilter(versao);
					expInfo.setSgdbFilter(sgbd);
					
					expInfo.setDestDir( new File(config.getExportDir(), sgbd).getAbsolutePath() );
					exporter.execute(true);
				}
				
			}
		} finally {
			// Runs even when execute throws, so the connection is not left open by a failed
			// export.
			exporter.closeConnection();
		}
		return true;
	}
	
	/**
	 * Envia os scripts para o sistema de armazenamento (FTP)
	 * @throws Exception
	 */
	private void uploadScripts() throws Exception {

		SimpleFtpClient.FtpConfig ftpConfig = config.getFtpConfig();
		SimpleFtpClient ftpClient = SimpleFtpClient.connect(ftpConfig);
		
		for(String sgbd : new String[] {ORACLE, SQLSERVER}) {
			
			File sgbdDir = new File(config.getExportDir(), sgbd);
			// Only names ending in .zip are uploaded, compared in lower case, so "A.ZIP" also
			// matches.
			File[] zipedScripts = sgbdDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().toLowerCase().endsWith(".zip");
				}
			});
			
			// File.listFiles returns null when the path is not a readable directory, which would
			// otherwise fail later in the loop.
			if(zipedScripts == null) {
				throw new Exception("Erro ao listar scripts do diretório: " + sgbdDir.getAbsolutePath());
			}
			
			// Builds "<base>/<sgbd>" with exactly one slash: a base of "/scripts" or "/scripts/"
			// both give "/scripts/oracle".
			StringBuilder remoteDir = new StringBuilder();
			remoteDir.append(ftpConfig.getRemoteBasePath());
			if(!ftpConfig.getRemoteBasePath().endsWith("/")) {
				remoteDir.append("/");
			}
			remoteDir.append(sgbd);

			ftpClient.selectFolder(remoteDir.toString());
			for(File file : zipedScripts) {
				// Each file keeps its local name on the server, inside the folder selected just
				// above.
				ftpClient.upload(file, file.getName());
			}
		}
	}
	
	/**
	 * Retorna a lista de versões bases dos scripts cujos scripts foram alterados 
	 * desde a última exportação registrada
	 * @param currExpTime Horário atual (de referência) da exportação
	 * 
	 * @return lista versões bases dos scripts (ex: 4000200, 4000110, etc...)
	 * @throws Exception
	 */
	public Set<Long> getVersoesExportaveis(Date currExpTime) throws Exception {
		
		Set<Long> veroesExportavies = new HashSet<Long>();
		
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			connection = config.getDbConnection();
			
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT \n");
			// Keeps all but the last four characters of CODOCOR and appends four zeros, grouping
			// every script under its base version; for example, 12345678 becomes 12340000.
			sql.append("    SUBSTR(CODOCOR, 0, (LENGTH(CODOCOR) -4) ) || '0000' AS VERSAO_BASE, \n");
			sql.append("    MAX(DTALTER) AS LASTUPD \n");
			sql.append("FROM \n");
			sql.append("    SCRIPT.AL_SCRIPT \n");
			sql.append("GROUP BY \n");
			sql.append("     SUBSTR(CODOCOR, 0, (LENGTH(CODOCOR) -4) ) \n");
			sql.append("HAVING \n");
			// Keeps only bases at or above 4000000 whose newest change is later than the bound
			// parameter.
			sql.append("     SUBSTR(CODOCOR, 0, (LENGTH(CODOCOR) -4) ) || '0000' >= 4000000\n");
			sql.append("    AND MAX(DTALTER) > ? \n");
			sql.append("ORDER BY VERSAO_BASE \n");
			
			ps = connection.prepareStatement(sql.toString());
			// The bound is the last export time from the register, so the first run with no
			// register file uses its default start.
			ps.setTimestamp(1, new Timestamp(expRegister.getLastExportation().getTime()));
			rs = ps.executeQuery();
			
			while(rs.next()) {
				// The set is a HashSet, so the ORDER BY does not decide the order in which
				// exportScripts processes versions.
				veroesExportavies.add(rs.getLong(1));
			}
			
		} finally {
			// Closed in reverse order of opening, and also when the query throws.
			EnvironmentUtil.close(rs);
			EnvironmentUtil.close(ps);
			EnvironmentUtil.close(connection);
		}
		
		return veroesExportavies;
	}
	
	/**
	 * The directory handles are kept in fields so that deleteExportDirs removes exactly these
	 * folders.
	 */
	private void createExportDirs() {
		
		oracleDir = new File(config.getExportDir(), ORACLE);
		oracleDir.mkdirs();
		
		sqlserverDir = new File(config.getExportDir(), SQLSERVER);
		sqlserverDir.mkdirs();
		
	}
	
	/**
	 * Removes only the two subfolders; the export directory itself must already exist, as
	 * DbsreConfig requires.
	 */
	private void deleteExportDirs() {
		FileUtil.delete(oracleDir);
		FileUtil.delete(sqlserverDir);
	}
	
	
	/**
	 * Both file names are relative, so they resolve against the process's working directory.
	 */
	public static void main(String[] args) throws Exception {
		
		File configFile = new File(CONF_FILENAME);
		DbsreConfig config = new DbsreConfig(configFile);
		
		File expRegFile = new File(REGISTER_FILENAME);
		DsreExportRegister expRegister = new DsreExportRegister(expRegFile);
		
		DbScriptRepoExporterApp app = new DbScriptRepoExporterApp(config, expRegister);
		app.run();
	}

}
