/*
 * Runs the .sql files of one directory against a data source, one file at a time. run first parses
 * every file with DBScriptParser and checks its version (the first script's Ocorrencia) and its
 * Conexao. Any failed check ends the run with a message before the database is touched. Accepted
 * files are ordered by version, then by name, and passed to a manual-mode ScriptRunner over a
 * single connection.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.MsgHandler.MsgType;
import br.com.meldaria.skw.environment.upd.db.ScriptRunner.UpdateMode;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.File;
import java.io.FileFilter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DBScriptManualUpdater implements Runnable {
	
	private File scriptDir;
	private DataSource dataSource;
	private DBErrorHandler errHand;
	private MsgHandler msgHnd;
	
	public DBScriptManualUpdater(File scriptDir, DataSource dataSource, MsgHandler msgHnd, DBErrorHandler errHnd) {
		this.scriptDir = scriptDir;
		errHand = errHnd;
		this.msgHnd = msgHnd;
		this.dataSource = dataSource;
	}
	
	@Override
	public void run() {
		
		// Message buffer; parse-phase errors append to it just before returning, and the run loop
		// clears it before each progress line.
		StringBuilder out = new StringBuilder();
		
		// 1. Verificado se o diretório de scripts é válido
		if (scriptDir == null) { 
			msgHnd.showMsg(MsgType.ERROR, "Diretório de scripts inválido!"); 
			return; 
		}
		if (!scriptDir.exists() || !scriptDir.isDirectory()) {
			out.append("Diretório de script \"");
			out.append(scriptDir.getAbsolutePath());
			out.append("\" não é um diretório válido!\n");
			msgHnd.showMsg(MsgType.ERROR, out.toString());
			return;
		}
		
		// 2. Montar a lista de arquivos
		File[] scriptsFiles = scriptDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Upper-casing makes the suffix test case-insensitive, so "a.sql" and "B.SQL" are
				// both picked up.
				return file.getName().toUpperCase().endsWith(".SQL");
			}
		});
		
		// 3. Validar a lista de arquivos
		if (scriptsFiles == null || scriptsFiles.length == 0) {
			msgHnd.showMsg(MsgType.ERROR, "Não há script (arquivo) no diretório de scripts!");
			return;
		}
		
		// 4. Montar o mapa de scripts
		Map<ScriptFileInfo, List<DBScript>> scriptsMap = new TreeMap<>(new Comparator<ScriptFileInfo>() {
			@Override
			public int compare(ScriptFileInfo o1, ScriptFileInfo o2) {
				// BigDecimal.compareTo orders by numeric value, so version 3100000 runs before
				// 3110000 whatever the file names. Equal versions fall back to name order, "A.SQL"
				// before "B.SQL".
				int c = o1.versao.compareTo(o2.versao);
				return c != 0 ? c : o1.fileName.compareTo(o2.fileName);
			}
		});
		DBScriptParser parser = new DBScriptParser();		
		msgHnd.showMsg(MsgType.INFO, "Verificando diretório \"dbscripts\"...");
		for (File scriptFile : scriptsFiles) {
			try {					
				List<DBScript> scriptsList = parser.parse(scriptFile);					
				if (scriptsList.isEmpty()) {
					msgHnd.showMsg(MsgType.WARN, new StringBuilder(
							"Não há scripts no arquivo: ").append(scriptFile.getName()).toString());
				} else {
					// Only the first script's Ocorrencia is read; later scripts in the file do not
					// affect the order.
					BigDecimal versaoScript = scriptsList.get(0).getOcorrencia();
					if (versaoScript == null) {
						out.append("Não foi possível determinar a versão de scripts do arquivo ");
						out.append(scriptFile.getName());
						msgHnd.showMsg(MsgType.ERROR, out.toString());
						return;
					}
					String conexao = scriptsList.get(0).getConexao();					
					// A file meant for the other database kind aborts the whole run before any
					// script executes; a data source of neither type skips this check.
					if ((dataSource.isOracleType() && !DBScript.CONEXAO_ORACLE.equals(conexao)) || 
						(dataSource.isMSSQLType() && !DBScript.CONEXAO_MSSQL.equals(conexao))) {											
						out.append("Verificamos a pasta de scripts e encontramos problemas.\n");
						out.append("O arquivo ");
						out.append(scriptFile.getName());
						out.append(" não é para ");
						out.append(dataSource.getDbType().getDbDescription());
						out.append("!\n");
						out.append("Remova-o, verifique se não há outros e tente novamente.");
						msgHnd.showMsg(MsgType.ERROR, out.toString());
						return;
					}
					// Empty files never reach the map, so they are warned about but not run.
					scriptsMap.put(new ScriptFileInfo(versaoScript, scriptFile.getName()), scriptsList);
				}
			} catch (Exception ex) {
				// Any parse failure, such as a header line without a colon or a bad number, stops
				// the run with nothing executed.
				out.append("Erro ao parser scripts do arquivo \"");
				out.append(scriptFile.getName());
				out.append("\"");
				msgHnd.showMsg(MsgType.ERROR, out.toString(), ex);
				return;
			}
		}
		
		// 5. Iterar sobre o mapa para impor a sequencias dos scripts
		ScriptRunner scrRun = new ScriptRunner(dataSource, null, msgHnd, errHand);
		// Scripts run in manual mode, and errHand goes to the runner for script failures.
		scrRun.setUpdateMode(UpdateMode.Manual);
		Connection connection = null;
		try {
			connection = dataSource.getConnection();
			// Files run in comparator order on one connection; an exception from executeDBScripts
			// skips every later file and lands in the catch below.
			for (ScriptFileInfo key : scriptsMap.keySet()) {
				out.setLength(0);
				out.append("Processando arquivo ");
				out.append(key.fileName);
				out.append("... [versão ");
				out.append(key.versao);
				out.append("]");
				msgHnd.showMsg(MsgType.INFO, out.toString());
				scrRun.executeDBScripts(scriptsMap.get(key), connection);
			
			}
		} catch (Exception ex) {
			msgHnd.showMsg(MsgType.ERROR, "Erro ao executar scripts", ex);
		} finally {			
			// Closed whether all files ran or not.
			EnvironmentUtil.close(connection);
		}
	}
	
	/**
	 * Sort key for scriptsMap; it needs no equals or hashCode because the TreeMap compares keys
	 * only through its comparator.
	 */
	private class ScriptFileInfo { 
		BigDecimal versao;
		String fileName;
		ScriptFileInfo(BigDecimal versao, String fileName) {
			this.versao = versao;
			this.fileName = fileName;
		}		
	}
	
	public static void main(String[] args) {
		
	}

}
