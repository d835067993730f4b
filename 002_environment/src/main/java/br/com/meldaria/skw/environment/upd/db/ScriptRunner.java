/*
 * Applies versioned SQL update scripts to a database over one JDBC connection. execute picks the
 * oracle or mssql subfolder of the script directory, reads the file order from
 * order_files_db_update, disables triggers whose names contain DTSYNC, parses each listed .sql
 * file into DBScript objects and hands them, plus any extra scripts SyncTableManager derives, to
 * executeDBScripts; the triggers are re-enabled in a finally block. executeDBScripts walks the
 * scripts in order and skips those older than the version stored in TSIPAR (unless forced), those
 * whose object is listed in TSISNK and those whose execution condition fails. It also raises the
 * stored version each time the occurrence number grows. The current file and script are kept in
 * fields so errors and callers can report where a run stopped.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.exception.AbortException;
import br.com.meldaria.skw.environment.sync.SyncTableManager;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.DefaultDbErrorHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds per-run state (locked objects, file map, current file and script), so one instance should
 * drive one update run at a time.
 */
public class ScriptRunner {
	
	/**
	 * Passed to Statement.setQueryTimeout, which JDBC reads as seconds, so each script statement
	 * may run for up to 600 seconds.
	 */
	private final static int TIMEOUT_PADRAO_SCRIPTS = 600;
	
	private DBScriptParser dbScriptParser;
	
	private DataSource dataSource;	
	
	/**
	 * Highest version the stored database version may be raised to; 0 means no limit, as checked
	 * wherever atualizaParam is computed.
	 */
	private long ultimaRlzFechada;
	
	/**
	 * Base folder holding the oracle and mssql subfolders; null makes execute fail, leaving only
	 * executeDBScripts usable.
	 */
	private File dbScriptDir;
	
	
	/**
	 * Lista de arquivos de script.
	 * A chave será o nome do arquivo e o valor será o objeto File
	 * */
	private Map<String, File> scriptFileMap;
	
	/**
	 * Set before each file is processed and left in place after the run, so the error message in
	 * execute and getCurrentScriptFileName show the last file reached.
	 */
	private String currentScriptFileName;
	
	/**
	 * The script being run or retried; the error handler, the sync-script occurrence copy and the
	 * final version message all read it.
	 */
	private DBScript currentDBScript;
	
	/**
	 * Object names read from TSISNK, stored trimmed and in upper case; a script is skipped only
	 * when getNomeObjeto equals one of them exactly.
	 */
	private Set<String> objetosTSISNK;	
	
	/**
	 * Selects how the version check runs: Extension and ForceScriptExecution bypass it, and
	 * Extension also starts the version count at zero.
	 */
	private UpdateMode updateMode;
	
	private DBErrorHandler scriptErrorHndl;
	
	private MsgHandler msgHndl;

	/**
	 * When true, executeDBScripts skips the final update of the stored database version.
	 */
	private boolean isDevVersion = false;
	
	
	
	/**
	 * Leaves the script directory null, so execute throws IllegalArgumentException; lists must be
	 * passed to executeDBScripts instead.
	 */
	public ScriptRunner(DataSource dataSource, MsgHandler msgHndl, DBErrorHandler scriptErrorHndl) {
		this(dataSource, null, msgHndl, scriptErrorHndl);
	}
	
	public ScriptRunner(DataSource dataSource, File dbScriptDirPath, MsgHandler msgHndl, DBErrorHandler scriptErrorHndl) {
		this(dataSource, dbScriptDirPath, msgHndl, scriptErrorHndl, false);
	}
	
	public ScriptRunner(DataSource dataSource, File dbScriptDirPath, MsgHandler msgHndl, DBErrorHandler scriptErrorHndl, boolean isDevVersion) {
		this.dataSource = dataSource;
		this.dbScriptDir = dbScriptDirPath;
		this.msgHndl = msgHndl;
		this.scriptErrorHndl = scriptErrorHndl;
		objetosTSISNK = new HashSet<String>();
		dbScriptParser = new DBScriptParser();
		this.isDevVersion = isDevVersion;
		
		// System is the default mode, which runs scripts only from the stored database version
		// onward.
		this.updateMode = UpdateMode.System;
	}
	
	public void setUpdateMode(UpdateMode updateMode) {
		this.updateMode = updateMode;
	}
	
	public void setUltimaRlzFechada(long ultimaRlzFechada) {
		this.ultimaRlzFechada = ultimaRlzFechada;
	}
	
	/**
	 * Carrega scripts bloqueados para execução.
	 * */
	private void loadLockedScripts(Connection conn) {
		// Read failures are only reported as a warning, so the run continues with whatever names
		// were loaded before the error.
		Statement stTsinsk = null;
		ResultSet rs = null;
		
		try {
		
			stTsinsk = conn.createStatement();
			rs = stTsinsk.executeQuery("SELECT OBJETO FROM TSISNK");
			while (rs.next()) {
				// Null or empty OBJETO values are dropped rather than stored.
				String objetoDb = StringUtils.getEmptyAsNull(rs.getString(1));
				if (objetoDb != null) {
					objetosTSISNK.add(objetoDb.trim().toUpperCase());
				}
			}
		} catch (Exception e) {
			msgHndl.showMsg(MsgHandler.MsgType.WARN, "Não foi possível obter objetos da tabela TSINK: " + ExceptionNavigator.getLastNotEmptyMessage(e), e);
		} finally {
			EnvironmentUtil.close(rs);
			EnvironmentUtil.close(stTsinsk);			
		}
	}
	
	/**
	 * Runs the whole directory of ordered files. An AbortException passes through unchanged; any
	 * other exception is reported with the current file and script and then rethrown.
	 */
	public void execute(Connection conn) throws Exception {		
		
		try {
		
			if (dbScriptDir == null) throw new IllegalArgumentException("Diretório de scripts está inválido, verifique o parâmetro passado no construtor da API ou utilize o método 'executeDBScripts' passando a lista de scripts.");
			
			// Must run before any script so the TSISNK skip check in executeDBScripts sees the
			// locked objects.
			loadLockedScripts(conn);
			
			File dbScriptFilesDir;
			
	
			// Only the subfolder matching the database type is read, so Oracle and SQL Server keep
			// separate script sets.
			if (dataSource.isOracleType()) {
				dbScriptFilesDir = new File(dbScriptDir, "oracle");
			} else {
				dbScriptFilesDir = new File(dbScriptDir, "mssql");
			}
			
			if (dbScriptFilesDir != null && dbScriptFilesDir.exists()) {
				Collection<String> scriptFiles = getFileOrder(dbScriptFilesDir);
				// A missing order file, or one that failed to read, ends the run with a warning
				// before scriptFileMap is built, so the finally block toggles no triggers.
				if (scriptFiles == null) {
					msgHndl.showMsg(MsgHandler.MsgType.WARN, "Não há scripts de banco de dados!");
					return;
				}				
				
				scriptFileMap = new HashMap<String, File>();				
	
				// Only names ending in .sql (any case) are mapped; the order file decides which of
				// them actually run.
				File[] files = dbScriptFilesDir.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						return pathname.getName().toLowerCase().endsWith(".sql");
					}
				});
				
				if (files == null) {
					throw new IllegalStateException("Lista de arquivos inválida! Diretório: " + dbScriptFilesDir.getAbsolutePath());
				}
				
				
				for (File file : files) {
					String fileName = file.getName();
					scriptFileMap.put(fileName, file);
				}
	
				// Desabilita as triggers do DataSync antes da execução dos scripts
				if (scriptFileMap.size() > 0) {
					toggleSyncTriggers(conn, false);
				}
	
				Iterator<String> scriptFileOrderIte = scriptFiles.iterator();
				while (scriptFileOrderIte.hasNext()) {
					// Each line of the order file is used as-is, so it must equal a file name
					// exactly; a blank line or a name with no matching file stops the run here.
					currentScriptFileName = scriptFileOrderIte.next();
					File file = scriptFileMap.get(currentScriptFileName);
					if (file == null) throw new IllegalStateException("O arquivo " + currentScriptFileName + " não foi encontrado no diretório de scripts");
					processSQL(file, conn);
				}
								
				
			} else {
				msgHndl.showMsg(MsgHandler.MsgType.WARN, "Não há scripts de banco de dados!");
				return;
			}
			
		} catch (AbortException ae) {
			// Rethrown before the generic handler so an abort is not reported a second time as a
			// script error.
			throw ae;
		} catch (Exception e) {
			
			StringBuilder stb = new StringBuilder();
			if (currentScriptFileName != null) {
				stb.append("\nArquivo de Script: ");
				stb.append(currentScriptFileName);
			} else {
				stb.append("\nArquivo corrente de script não definido");
			}
			
			if (currentDBScript != null) {
				stb.append("\nScript corrente: ");
				stb.append(currentDBScript.getId());
				
				stb.append("\n   ");
					
				if (currentDBScript.getNome() != null) {
					stb.append(currentDBScript.getNome());
				}				
			} else {
				stb.append("\nNão há um script corrente definido para execução");
			}
			
			msgHndl.showMsg(MsgHandler.MsgType.ERROR, stb.toString(), e);
			throw e;
		} finally {
			// Re-enables the triggers whether the scripts succeeded or failed, so the database is
			// not left with them disabled.
			if (scriptFileMap != null && scriptFileMap.size() > 0) {
				toggleSyncTriggers(conn, true);
			}
		}
	}
	
	/**
	 * SEMPRE runs without checking the database; SE_EXISTIR and SE_NAO_EXISTIR run according to
	 * whether the script's object exists. Any other value, including null, throws and is handled
	 * by the script error handler like a failed script.
	 */
	private boolean checkExecution(DBScript script, Connection conn) throws Exception {
		if ("SEMPRE".equalsIgnoreCase(script.getExecutar())) return true;
		boolean exists = DBScriptParser.databaseObjectExists(script, conn);
		if ("SE_EXISTIR".equalsIgnoreCase(script.getExecutar())) return exists;
		if ("SE_NAO_EXISTIR".equalsIgnoreCase(script.getExecutar())) return !exists;
		
		throw new IllegalArgumentException("Condição de execução inválida: " + script.getExecutar());
	}
	
	
	/**
	 * Recupera a ordem de execução dos arquivos de scripts.
	 * */
	private Collection<String> getFileOrder(File dirInfo) {
		// Each line of this file is one script file name, read in order; returns null when the
		// file is missing or cannot be read.
		File fileOrder = new File(dirInfo, "order_files_db_update");
		
		if (!fileOrder.exists())
			return null;
		
		Collection<String> fileNameOrder = new ArrayList<String>(); 
		
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(fileOrder));
		
			
			String line;
			while ((line = in.readLine()) != null) {
				fileNameOrder.add(line);				
			}
			in.close();
		} catch (IOException e) {
			EnvironmentUtil.close(in);
			msgHndl.showMsg(MsgHandler.MsgType.LOG, "Erro ao carregar ordem de execução dos scripts!");
			return null;
		}	
		
		return fileNameOrder;
	}
	
	
	/**
	 * Parses one file into its scripts and runs them with the sync adjustment below.
	 */
	private void processSQL(File file, Connection conn) throws Exception {
		msgHndl.showMsg(MsgHandler.MsgType.INFO, "Processando arquivo " + file.getName());
		processSQL(dbScriptParser.parse(file), conn);
	}
	
	
	private void processSQL(List<DBScript> scripts, Connection conn) throws Exception {		
		msgHndl.showMsg(MsgHandler.MsgType.INFO, "Verificando se o banco de dados é sincronizado...");		
		// Scripts returned here are extra sync-table adjustments; they run only after the file's
		// own scripts finish.
		List<DBScript> syncScripts = SyncTableManager.processScripts(scripts, conn);
		executeDBScripts(scripts, conn);
		if (!syncScripts.isEmpty()) {
			msgHndl.showMsg(MsgHandler.MsgType.INFO, "Ajustando tabelas de sincronização");
			for (DBScript dbScript : syncScripts) {
				// The extra scripts take the occurrence of the last script run, so the version
				// check treats them as part of that version instead of skipping them as older.
				dbScript.setOcorrencia(currentDBScript.getOcorrencia());
			}
			executeDBScripts(syncScripts, conn);
		}
	}

	
	/**
	 * Runs scripts in list order with auto-commit on, so each statement commits on its own and a
	 * failure leaves earlier scripts applied. The list is assumed to be sorted by occurrence,
	 * since the stored version is raised whenever the occurrence grows.
	 */
	public void executeDBScripts(List<DBScript> scripts, Connection conn) throws Exception {
		
		conn.setAutoCommit(true);
		
		
		if (scripts == null || scripts.isEmpty()) {
			msgHndl.showMsg(MsgHandler.MsgType.WARN, "Lista de scripts vazia!");
			return;
		}
		
		
		// A versão inicial é a ocorrência do primeiro script;
		// no caso de extensão, começa em zero
		DBScript first = scripts.get(0);
		// Tracks the version currently being applied; when a later occurrence appears, this
		// version is treated as complete.
		long currVersao = 0;
		if (updateMode != UpdateMode.Extension) {
			currVersao = first.getOcorrencia().longValue();
		}
		
		BigDecimal dbVersaoDec = EnvironmentUtil.getMGEDBScriptVersion(conn);
		
		
		// A variável versaoAtualDb pode ser atualizada durante a execução dos scripts,
		// sempre que a execução passar para uma versão posterior
		long versaoAtualDb = (dbVersaoDec == null ? 0 : dbVersaoDec.longValue());
		
		
		Iterator<DBScript> scriptsInExecIte = scripts.iterator();
		// False means the last script failed and the handler asked to retry, so the loop runs the
		// same script again instead of taking the next one.
		boolean goNext = true;
		
		Set<String> negativeCheckExecScripts = new LinkedHashSet<String>();
		
		StringBuilder execMsg = new StringBuilder();
		
		// Keeps looping while a retry is pending even if the iterator is exhausted, so a failing
		// last script can still be retried.
		while (!goNext || scriptsInExecIte.hasNext()) {
		
			try {
				if (goNext) {
					currentDBScript = scriptsInExecIte.next();
				}
				
	
				// Scripts whose occurrence is below the stored version are skipped. Example:
				// stored version 100, scripts at 99, 100, 101 give a skip for 99 and runs for 100
				// and 101.
				if (isForceScriptExecution() || versaoAtualDb <= currentDBScript.getOcorrencia().longValue()) {
					if (!isForceScriptExecution()) {
						// Reached when the occurrence rises above the version being applied, for
						// example from 100 to 101, meaning every script of 100 has run.
						boolean concluiVersaoScript = (currentDBScript.getOcorrencia().longValue() > currVersao);
						if (concluiVersaoScript) {
							// A versão da base só será atualizada se for menor que a versão concluída e:
							//      - Não for informado o parâmetro ultimaRlzFechada, ou
							//      - A versão concluída for menor ou igual à última release fechada
							boolean atualizaParam = (	versaoAtualDb < currVersao 
														&& (ultimaRlzFechada == 0 || (currVersao <= ultimaRlzFechada))
							);
							if (atualizaParam) {						
								versaoAtualDb = atualizaVersaoBaseDados(conn, currVersao);
							} else {
								ResultSet rs = null;
								Statement stVersao = conn.createStatement();
								try {								
									// Refreshes the local copy from the stored parameter so the
									// requirement check below uses the real database value.
									rs = stVersao.executeQuery("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'VERSAOATUALDB' ");									
									if (rs.next()) {									
										versaoAtualDb = rs.getLong(1);									
									}								
								} finally {
									EnvironmentUtil.close(stVersao);
									EnvironmentUtil.close(rs);
								}								
							}
							
							// Atualiza a variável que controla a atualização da versão
							currVersao = currentDBScript.getOcorrencia().longValue();
							
							// Aborts when the database lags more than one version behind the
							// script's requirement. Example: requer 105 needs at least 104 stored;
							// a stored 0 never aborts.
							if (currentDBScript.getRequer()!= null && versaoAtualDb > 0  && versaoAtualDb < (currentDBScript.getRequer().longValue()-1)) {							
								throw new AbortException("É preciso atualizar a base até a versão " + currentDBScript.getRequer());												
							}
						}
						
					}
					
					
					// Locked objects are skipped with a warning; the script is neither run nor
					// counted as having failed its condition.
					if (objetosTSISNK.contains(currentDBScript.getNomeObjeto())) {
						StringBuilder stb = new StringBuilder();
						stb.append("Script ");
						stb.append(currentDBScript.getId());
						stb.append(" foi IGNORADO, pois o objeto ");
						stb.append(currentDBScript.getNomeObjeto());
						stb.append(" consta na tabela TSISNK");
						msgHndl.showMsg(MsgHandler.MsgType.WARN, stb.toString());
						goNext = true;
						continue;
					}
					
					if (checkExecution(currentDBScript, conn)) {
	
						msgHndl.showMsg(MsgHandler.MsgType.INFO, "Processando script " + currentDBScript.getId() + "...");					
						
						
						// Adapta o SQL do script ao banco de dados em uso
						String sqlScript = DBScriptParser.adaptSql(currentDBScript, conn, dataSource);						
						Statement st = conn.createStatement();	
					    st.setQueryTimeout(TIMEOUT_PADRAO_SCRIPTS);
					    try {
					    	st.execute(sqlScript);    
					    } finally {
					    	EnvironmentUtil.close(st);
					    }
					} else {
						// Collected only for the verbose summary at the end; such scripts still
						// get the success message below.
						negativeCheckExecScripts.add(currentDBScript.getId());
					}
								
					execMsg.setLength(0);
					execMsg.append("Script ").append(currentDBScript.getId()).append(" executado com sucesso!");
	
					if (updateMode != UpdateMode.Extension) {
						execMsg.append(" [" + currentDBScript.getOcorrencia() + "]");
					}
					
					msgHndl.showMsg(MsgHandler.MsgType.INFO, execMsg.toString());
					
					goNext = true;
				} else {
					// A skipped older script still moves the version being applied, so the later
					// comparison uses the latest occurrence seen.
					currVersao = currentDBScript.getOcorrencia().longValue();
				}
			} catch (AbortException abortException) {
				throw abortException;
			} catch (Throwable e) {
				// Unwraps proxy and reflection wrappers so the error handler receives the
				// underlying database error.
				Throwable e1 = e;
				if (e1 instanceof UndeclaredThrowableException) {
					e1 = ((UndeclaredThrowableException)e1).getUndeclaredThrowable();
				}
				
				if (e1 instanceof InvocationTargetException) {
					e1 = ((InvocationTargetException)e1).getTargetException();
				}
				
				
				// The handler's answer decides the loop's next step: retry the same script, skip
				// it with a warning, or abort the run.
				DBErrorHandler.Answer answer = scriptErrorHndl.onScriptError(new DBScriptError(currentDBScript, e1));
				switch (answer) {
				case RETRY:
				case OK:
					// Keeps currentDBScript so the next loop pass runs it again; the handler must
					// eventually return another answer to end the retries.
					goNext = false;
					msgHndl.showMsg(MsgHandler.MsgType.WARN, "Executando script " + currentDBScript.getId() + " NOVAMENTE...");
					continue;
				case IGNORE:
				case FORCED_IGNORE:
				case TIMEOUT:
					goNext = true;
					
					StringBuilder buff = new StringBuilder();
					
					// FORCED_IGNORE and TIMEOUT are reported as automatic skips; IGNORE is
					// reported as the user's choice.
					if (answer == DBErrorHandler.Answer.FORCED_IGNORE || answer == DBErrorHandler.Answer.TIMEOUT) {
						buff.append("Script AUTOMATICAMENTE IGNORADO: (");
						buff.append(answer);
						buff.append(") ");						
					} else {
						buff.append("Script IGNORADO pelo usuário: ");
					}
						
					buff.append(currentDBScript.getId());
					
					appendInfoScript(buff, "\n    Ocorrência: ", currentDBScript.getOcorrencia());
					
					String dtScript = "";
					if (currentDBScript.getDtAlter() != null) {
						dtScript = DBScript.getDateFormat().format(currentDBScript.getDtAlter());
					}
					
					appendInfoScript(buff, "\nData do script: ", dtScript);					
					appendInfoScript(buff, "\nNome do script: ", currentDBScript.getNome());
					appendInfoScript(buff, "\n      Objetivo: ", currentDBScript.getObjetivo());
					appendInfoScript(buff, "\nNome do objeto: ", currentDBScript.getNomeObjeto());
					appendInfoScript(buff, "\nTipo do objeto: ", currentDBScript.getTipoObjeto());	
					
					if (StringUtils.getEmptyAsNull(currentDBScript.getNomeTabela()) != null) {
						appendInfoScript(buff, "\nNome da tabela: ", currentDBScript.getNomeTabela());	
					}				
                    appendInfoScript(buff, "\n      Executar: ", currentDBScript.getExecutar());	
						
					msgHndl.showMsg(MsgHandler.MsgType.WARN, buff.toString());					
					continue;
				case ABORT:					
					// AbortException passes through the catch blocks here and in execute, ending
					// the whole run.
					throw new AbortException("Processo de atualização abortado pelo usuário durante execução do script " + currentDBScript.getId());
				}
			}
		}
		
	
		
		// After the loop, the last version applied is stored under the same rule used when the
		// occurrence rose inside the loop.
		if (!isDevVersion) {
			boolean atualizaParam = (	versaoAtualDb < currVersao 
										&& (ultimaRlzFechada == 0 || (currVersao <= ultimaRlzFechada)) 
									);
			if (atualizaParam) {						
				versaoAtualDb = atualizaVersaoBaseDados(conn, currVersao);
			} else {			
				// When a release cap stops the update, the log states the highest version run and,
				// if it differs from the cap, that the stored version stayed at the cap.
				if (ultimaRlzFechada > 0) {
					StringBuilder msg = new StringBuilder();
					msg.append("Foram executados scripts até a versão ");
					msg.append(currentDBScript.getOcorrencia());
					
					if (ultimaRlzFechada != currentDBScript.getOcorrencia().longValue()) {
						msg.append("\n   A base de dados NÃO foi atualizada para esta versão!");
						msg.append("\n   A versão permaneceu na última release fechada: ");
						msg.append(ultimaRlzFechada);
					}
					
					msgHndl.showMsg(MsgHandler.MsgType.LOG, msg.toString());	
				}
			}	
		}
		
		// Reads the verbose.mode system property; the list of condition-skipped scripts is logged
		// only when it is true.
		if (Boolean.getBoolean("verbose.mode")) {
			if (!negativeCheckExecScripts.isEmpty()) {
				StringBuilder stb = new StringBuilder();
				stb.append("Por causa das condições de execução (SE_EXISTIR e SE_NAO_EXISTIR) os seguintes script não foram processados: ");
				for (String nroScript : negativeCheckExecScripts) {
					stb.append("\n");
					stb.append(nroScript);
				}
				
				stb.append("\n\n O fato destes scripts não terem sido executados NÃO consiste em erro e sim um comportamento.");
				stb.append("\nEsta lista consta no log apenas por questões de informação");
				stb.append("\n");
				
				msgHndl.showMsg(MsgHandler.MsgType.LOG, stb.toString());	
			}		
		}
		
	}
	
	// Atualiza o número da versão da base de dados
	private long atualizaVersaoBaseDados(Connection c, long currVersao) throws AbortException {

		// Builds an UPDATE on TSIPAR key VERSAOATUALDB with the version number placed directly in
		// the SQL text.
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE ");		
		sql.append(" 	TSIPAR ");		
		sql.append(" SET ");	
		sql.append(" 	INTEIRO =  ");	
		sql.append(currVersao);
		sql.append(" WHERE ");		
		sql.append(" 	CHAVE = 'VERSAOATUALDB' ");
		
		Statement stmt = null;
		
		try {
		
			stmt = c.createStatement();
			stmt.executeUpdate(sql.toString());
			
		} catch(Exception e){
			StringBuilder err = new StringBuilder();	
			err.append("Não foi possível alterar versão da base de dados: ");
			
			if (e.getMessage() != null) {
				err.append(e.getMessage()); 
			} else {
				err.append(" Erro interno");
			}		
			
			msgHndl.showMsg(MsgHandler.MsgType.ERROR, err.toString(), e);
			// Any failure is turned into an AbortException, so a run never continues past a
			// version it could not record.
			throw new AbortException("Não foi possível atualizar versão da base de dados: ");
		
		} finally {
			EnvironmentUtil.close(stmt);
		}
	
		msgHndl.showMsg(MsgHandler.MsgType.INFO, "Base de dados atualizada para a versão  " + currVersao +" !");
		// The caller stores this value as the new local copy of the database version.
		return currVersao;
	}
	
	/**
	 * Enables or disables every trigger whose name contains DTSYNC, using ALTER TRIGGER on Oracle
	 * and ALTER TABLE ... TRIGGER on SQL Server. Failures are only reported, so scripts still run
	 * when the toggle fails.
	 */
	private void toggleSyncTriggers(Connection conn, boolean enable) throws SQLException {		
		PreparedStatement stmtSearch = null;
		PreparedStatement stmtAlter = null;
		ResultSet rs = null;
		
	   try {			
		   StringBuilder buff=new StringBuilder();
		   if( dataSource.isOracleType() ){
	            buff.append("SELECT");
	            buff.append(" TRIGGER_NAME");
	            buff.append(" FROM USER_TRIGGERS ");
	            buff.append(" WHERE TRIGGER_NAME LIKE '%DTSYNC%' ");
	        }else{
	            buff.append("SELECT ");
	            buff.append("  T.NAME AS TABLE_NAME  ");
	            buff.append(", O.NAME AS TRIGGER_NAME  ");
	            buff.append("FROM  ");
	            buff.append(" SYSOBJECTS O, SYSOBJECTS T  ");
	            buff.append("WHERE O.PARENT_OBJ = T.ID  ");
	            buff.append("AND O.XTYPE = 'TR' ");
	            buff.append("AND O.NAME LIKE '%DTSYNC%' ");
	        }
		   
		   	stmtSearch = conn.prepareStatement(buff.toString());
			rs = stmtSearch.executeQuery();			
			
			int count=0;
			while (rs.next()) {
				// The progress message is shown once, and only when at least one trigger is found.
				if( count == 0 ){
					msgHndl.showMsg(MsgHandler.MsgType.INFO, (enable ? "Habilitando" : "Desabilitando") + " triggers do DataSync...");
				}
							
				StringBuilder buffTrigger = new StringBuilder();			
				if (dataSource.isOracleType()) {
					buffTrigger.append(" ALTER TRIGGER ");
					buffTrigger.append(rs.getString("TRIGGER_NAME"));
					
					if (enable) {
						buffTrigger.append(" ENABLE ");
					} else {
						buffTrigger.append(" DISABLE ");
					}
				} else {
					buffTrigger.append(" ALTER TABLE ");
					buffTrigger.append(rs.getString("TABLE_NAME"));
					
					if (enable) {
						buffTrigger.append(" ENABLE TRIGGER ");
					} else {
						buffTrigger.append(" DISABLE TRIGGER ");
					}
					
					buffTrigger.append(rs.getString("TRIGGER_NAME"));
				}		
				
				// Closes the statement from the previous trigger before preparing the next one, so
				// only one statement per loop stays open.
				EnvironmentUtil.close(stmtAlter);
				stmtAlter = conn.prepareStatement(buffTrigger.toString());
				stmtAlter.execute();
				
				count++;				
			}
		} catch (Exception e) {
			msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Falha ao " + (enable ? "habilitar" : "desabilitar") + " triggers do DataSync!");
			return;
		} finally {
			if (stmtAlter != null) stmtAlter.close();
			if (stmtSearch != null) stmtSearch.close();			
			if (rs != null) rs.close();
		}		
		
	}
	
	
	   
    /**
     * Name of the last script file reached by execute, also after a failure.
     */
    public String getCurrentScriptFileName() {
		return currentScriptFileName;
	}
    
    /**
     * Last script taken from the list, also after a failure; null before any script runs.
     */
    public DBScript getCurrentDBScript() {
		return currentDBScript;
	}
    
    /**
     * Builds a data source and runs the scripts of one fixed directory in System mode, closing the
     * connection when done.
     */
    public static void main(String[] args) throws Exception {
    	DataSource ds = new DataSource();
    	 ds.setHost("192.168.0.188");
         ds.setSidInstance("java");
         ds.setUser("DB_USER_EXEMPLO");
         ds.setPass("<password>");
		
		Connection connScritps = null;
		
		try {
			connScritps = ds.getConnection();
			connScritps.setAutoCommit(true);
			
			 File scriptDir = new File("/media/gaveta/tarefa/teste-script-pkg/db_update");	    	
	    	 MsgHandler msgHndl = new DefaultMsgHandler();
	    	 DBErrorHandler dbErrorHndl = new DefaultDbErrorHandler();
	    	 
	    	 ScriptRunner scriptRunner = new ScriptRunner(ds, scriptDir, msgHndl, dbErrorHndl, false);
	    	 scriptRunner.execute(connScritps);
	    	 
		} finally {
			EnvironmentUtil.close(connScritps);
		}	    			
	}
    
    /**
     * Extension and ForceScriptExecution run every script regardless of the stored version; System
     * and Manual follow the version check.
     */
    private boolean isForceScriptExecution() {
    	if (updateMode == UpdateMode.Extension) return true;
    	if (updateMode == UpdateMode.ForceScriptExecution) return true;
    	return false;
    }
    
    /**
     * Appends a label and value only when the value is neither null nor empty, keeping blank
     * fields out of the skip message.
     */
    private void appendInfoScript(StringBuilder stb, String label, Object value) {
		if (value == null) return;		
		if (StringUtils.getEmptyAsNull(value.toString()) != null) {
			stb.append(label);
			stb.append(value);
		}
	}
    
    /**
     * The mode set with setUpdateMode; only ForceScriptExecution and Extension change behavior in
     * this class.
     */
    public static enum UpdateMode {
    	System,
    	ForceScriptExecution,
    	Manual,    	
    	Extension
    }
   
}
