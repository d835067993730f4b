/*
 * Applies ordered SQL update scripts to an Oracle or SQL Server database and keeps the stored
 * schema version in TSIPAR key VERSAOATUALDB in step with them. execute(conn) picks the vendor
 * subfolder, reads the order file and maps the .sql files found there by name, then parses and
 * runs each file in that order. execute(conn, scripts) runs a given list instead. Both fill the
 * TSISNK skip set first, and every list passes through executeDBScripts, followed by any extra
 * scripts SyncTableManager returns. currentScriptFileName and currentDBScript track progress, so
 * error reports and the getters can name the file and script that were running.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.exception.AbortException;
import br.com.meldaria.skw.environment.sync.SyncTableManager;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.DefaultDbErrorHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.ExceptionNavigator;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptRunner {

	private DBScriptParser dbScriptParser;
	private DataSource dataSource;
	/**
	 * Release cap for the version update: when non-zero, VERSAOATUALDB is raised only to versions
	 * at or below this value. Zero means no cap.
	 */
	private long ultimaRlzFechada;
	private File dbScriptDir;
	/**
	 * Exact, case-sensitive file name to file, rebuilt on each execute(conn); order-file entries
	 * are looked up here.
	 */
	private Map<String, File> scriptFileMap;
	private String currentScriptFileName;
	/**
	 * Set as each script is taken from the list and never cleared, so after a run or a failure it
	 * still holds the last script reached.
	 */
	private DBScript currentDBScript;
	/**
	 * Object names read from TSISNK; scripts whose object is listed are skipped. Entries are only
	 * added, so they accumulate across calls on the same instance.
	 */
	private Set<String> objetosTSISNK;
	/**
	 * Defaults to System. Extension disables all occurrence and version handling, and only System
	 * writes the version parameter.
	 */
	private UpdateMode updateMode;

	private DBErrorHandler scriptErrorHndl;
	private MsgHandler msgHndl;
	/**
	 * Case-insensitive, so any casing of the owner prefix is found in SQL Server routine bodies.
	 */
	private static final Pattern MELDARIA_OWNER_PATTERN = Pattern.compile("MELDARIA\\.", Pattern.CASE_INSENSITIVE);
	/**
	 * When true, the version update after the script loop is skipped.
	 */
	private boolean isDevVersion = false;

	/**
	 * Delegates with isDevVersion false.
	 */
	public ScriptRunner(DataSource dataSource, File dbScriptDirPath, MsgHandler msgHndl, DBErrorHandler scriptErrorHndl) {
		this(dataSource, dbScriptDirPath, msgHndl, scriptErrorHndl, false);
	}

	public ScriptRunner(DataSource dataSource, File dbScriptDirPath, MsgHandler msgHndl, DBErrorHandler scriptErrorHndl, boolean isDevVersion) {
		this.dataSource = dataSource;
		this.dbScriptDir = dbScriptDirPath;
		this.msgHndl = msgHndl;
		this.scriptErrorHndl = scriptErrorHndl;
		this.objetosTSISNK = new HashSet<>();
		this.dbScriptParser = new DBScriptParser();
		this.isDevVersion = isDevVersion;
		this.updateMode = UpdateMode.System;
	}

	public void setUpdateMode(UpdateMode updateMode) {
		this.updateMode = updateMode;
	}

	public void setUltimaRlzFechada(long ultimaRlzFechada) {
		this.ultimaRlzFechada = ultimaRlzFechada;
	}
	/**
	 * A failed query is only reported as a warning; the set keeps whatever rows were read before
	 * the failure, and the update goes on.
	 */
	private void loadLockedScripts(Connection conn){
		Statement stTsinsk = null;
		ResultSet rs = null;
		try {
			stTsinsk = conn.createStatement();
			rs = stTsinsk.executeQuery("SELECT OBJETO FROM TSISNK");
			while(rs.next()){
				objetosTSISNK.add(rs.getString(1));
			}
		} catch (Exception e) {
			
			msgHndl.showMsg(MsgHandler.MsgType.WARN,"Não foi possível obter objetos da tabela TSINK: " + ExceptionNavigator.getLastNotEmptyMessage(e), e);
		} finally {
			EnvironmentUtil.close(rs);
			EnvironmentUtil.close(stTsinsk);
		}
	}
	/**
	 * Order of work: load the skip set, choose the vendor folder, read the order file, index the
	 * .sql files, then run each listed file. A missing folder or order file ends with a warning
	 * and no error.
	 */
	public void execute(Connection conn) throws Exception {
		
		try {

			loadLockedScripts(conn);
			
			File dbScriptFilesDir = null;
			// Any type that is not Oracle is treated as SQL Server.
			if (dataSource.isOracleType()) {
				dbScriptFilesDir = new File(dbScriptDir, "oracle");
			} else {
				dbScriptFilesDir = new File(dbScriptDir, "mssql");
			}

			if ((dbScriptFilesDir == null) || (!(dbScriptFilesDir.exists()))) {
                msgHndl.showMsg(MsgHandler.MsgType.WARN, "Não há scripts de banco de dados!");
				return;
			}			
			
			// Returns null both when the order file is absent and when reading it fails, and both
			// end the run with the same warning.
			Collection<String> scriptFiles = getFileOrder(dbScriptFilesDir);
			if (scriptFiles == null) {
                msgHndl.showMsg(MsgHandler.MsgType.WARN, "Não há scripts de banco de dados!");
				return;
			}
			
			scriptFileMap = new HashMap<>();
			// The .sql suffix test ignores case, but later lookups use the exact names from the
			// order file.
			File[] files = dbScriptFilesDir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.getName().toLowerCase().endsWith(".sql"); 
				}			
			});
			
			// listFiles yields null when the directory cannot be listed, which is treated as
			// fatal.
			if (files == null) {
				throw new IllegalStateException("Lista de arquivos inválida! Diretório: " + dbScriptFilesDir.getAbsolutePath());
			}
			
			for (File file : files) {
				String fileName = file.getName();			
				scriptFileMap.put(fileName, file);
			}
			
			Iterator<String> scriptFileOrderIte = scriptFiles.iterator();
			// The order file alone drives execution: .sql files it does not list never run, and
			// each of its lines, blank ones included, must name a file that is present, or an
			// IllegalStateException stops the run.
			while (scriptFileOrderIte.hasNext()) {

				currentScriptFileName = (String) scriptFileOrderIte.next();
				File file = (File) scriptFileMap.get(currentScriptFileName);
				if (file == null) {
					throw new IllegalStateException("O arquivo " + currentScriptFileName + " não foi encontrado no diretório de scripts");
				}

                processSQL(file, conn);

			}						

		} catch (AbortException ae){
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
		}

	}

	/**
	 * SEMPRE runs without any query. Otherwise a catalog lookup for the object is built and run,
	 * and SE_EXISTIR or SE_NAO_EXISTIR turns whether a row exists into the answer. The object name
	 * is upper-cased before binding; the table name is bound as given.
	 */
	private boolean checkExecution(String executeCondition, String tableName, String objectName, String objectType, Connection conn) throws Exception {
		if ("SEMPRE".equalsIgnoreCase(executeCondition)) {
			return true;
		} else {
			StringBuffer sql = new StringBuffer();
			PreparedStatement ps = null;
			try {
				// Oracle: each object type maps to a USER_* dictionary view and its name column,
				// with TSIPAR.CHAVE used for parameters. For example, COLUMN gives SELECT 1 FROM
				// USER_TAB_COLUMNS WHERE COLUMN_NAME = ? AND TABLE_NAME = ?.
				if ((dataSource.isOracleType())) {
					String table;
					String column;
					boolean isParameter = false;
					boolean isColumn = false;
					if ("TABLE".equalsIgnoreCase(objectType)) {
						table = "USER_TABLES";
						column = "TABLE_NAME";
					} else if ("COLUMN".equalsIgnoreCase(objectType)) {
						table = "USER_TAB_COLUMNS";
						column = "COLUMN_NAME";
						isColumn = true;
					} else if ("CONSTRAINT".equalsIgnoreCase(objectType) || "DEFAULT".equalsIgnoreCase(objectType) || "PRIMARY KEY".equalsIgnoreCase(objectType) || "FOREIGN KEY".equalsIgnoreCase(objectType)) {
						table = "USER_CONSTRAINTS";
						column = "CONSTRAINT_NAME";
					} else if ("INDEX".equalsIgnoreCase(objectType)) {
						table = "USER_INDEXES";
						column = "INDEX_NAME";
					} else if ("VIEW".equalsIgnoreCase(objectType)) {
						table = "USER_VIEWS";
						column = "VIEW_NAME";
					} else if ("PROCEDURE".equalsIgnoreCase(objectType)) {
						table = "USER_PROCEDURES";
						column = "OBJECT_NAME";
					} else if ("FUNCTION".equalsIgnoreCase(objectType)) {
						table = "USER_PROCEDURES";
						column = "OBJECT_NAME";
					} else if ("TRIGGER".equalsIgnoreCase(objectType)) {
						table = "USER_TRIGGERS";
						column = "TRIGGER_NAME";
					} else if ("PARAMETRO".equalsIgnoreCase(objectType)) {
						table = "TSIPAR";
						column = "CHAVE";
						isParameter = true;
					} else {
						// Unknown object types fail here, before any query is run.
						throw new IllegalArgumentException("Tipo de objeto inválido: " + objectType);
					}
					

					sql.append("SELECT 1 FROM ");
					sql.append(table);
					sql.append(" WHERE ");
					sql.append(column);
					sql.append(" = ?");

					if (!isParameter) {
						if (isColumn) {
							sql.append(" AND TABLE_NAME = ?");
						}
					}

					ps = conn.prepareStatement(sql.toString());
					ps.setString(1, objectName.toUpperCase());
					if (!isParameter) {
						if (isColumn) {
							ps.setString(2, tableName);
						}
					}

				} else { // mssql
					// SQL Server: most types query SYSOBJECTS by name, filtered on an XTYPE code;
					// COLUMN joins SYSCOLUMNS, and INDEX queries SYSINDEXES.
					String table = "SYSOBJECTS O";
					String column = "O.NAME";
					String object = null;
					boolean isParameter = false;
					boolean isColumn = false;

					if ("TABLE".equalsIgnoreCase(objectType)) {
						object = "U";
					} else if ("COLUMN".equalsIgnoreCase(objectType)) {
						table = "SYSOBJECTS O, SYSCOLUMNS C";
						column = "C.NAME";
						object = "U";
						isColumn = true;
					} else if ("CONSTRAINT".equalsIgnoreCase(objectType)) {
						object = "C";
					} else if ("FOREIGN KEY".equalsIgnoreCase(objectType)) {
						object = "F";
					} else if ("PRIMARY KEY".equalsIgnoreCase(objectType)) {
						object = "PK";
					} else if ("INDEX".equalsIgnoreCase(objectType)) {
						// object stays null for INDEX, so no XTYPE filter is added.
						table = "SYSINDEXES I";
						column = "I.NAME";
					} else if ("VIEW".equalsIgnoreCase(objectType)) {
						object = "V";
					} else if ("PROCEDURE".equalsIgnoreCase(objectType)) {
						object = "P";
					} else if ("FUNCTION".equalsIgnoreCase(objectType)) {
						object = "FN";
					} else if ("TRIGGER".equalsIgnoreCase(objectType)) {
						object = "TR";
					} else if ("DEFAULT".equalsIgnoreCase(objectType)) {
						object = "D";
					} else if ("PARAMETRO".equalsIgnoreCase(objectType)) {
						table = "TSIPAR";
						column = "CHAVE";
						// Although a code is set here, isParameter keeps the XTYPE filter out of
						// the query.
						object = "PAR";
						isParameter = true;
					} else {
						throw new IllegalArgumentException("Tipo de objeto inválido: " + objectType);
					}

					boolean useXTYPE = false;
					boolean useNAME = false;
					sql.append("SELECT 1 FROM ");
					sql.append(table);
					sql.append(" WHERE ");
					sql.append(column);
					sql.append(" = ?");
					if (!isParameter) {
						if (object != null) {
							sql.append(" AND O.XTYPE = ?");
							useXTYPE = true;
						}
						if (isColumn) {
							sql.append(" AND O.NAME = ? AND C.ID = O.ID");
							useNAME = true;
						}
					}
					// Binding follows the placeholders that were appended. For COLUMN the order is
					// column name, 'U', then table name at indexes 1, 2 and 3; for INDEX only
					// index 1 is bound.
					ps = conn.prepareStatement(sql.toString());
					ps.setString(1, objectName.toUpperCase());
					if (useXTYPE) {
						ps.setString(2, object);
						if (useNAME) {
							ps.setString(3, tableName);
						}
					} else if (useNAME) {
						ps.setString(2, tableName);
					}

				}

				// The query runs before the condition is checked, so an invalid condition fails
				// only after a round trip. The statement is closed in the finally block either
				// way.
				ResultSet rs = ps.executeQuery();
				if ("SE_EXISTIR".equalsIgnoreCase(executeCondition)) {
					boolean exist = rs.next();
					rs.close();
					return exist;
				} else if ("SE_NAO_EXISTIR".equalsIgnoreCase(executeCondition)) {
					boolean exist = rs.next();
					rs.close();
					return !exist;
				} else {
					throw new IllegalArgumentException("Condição de execução inválida: " + executeCondition);
				}
			} finally {
				EnvironmentUtil.close(ps);
			}
		}
	}

	/**
	 * Reads one file name per line, without trimming, and keeps their order. Duplicate lines make
	 * a file run more than once.
	 */
	private Collection<String> getFileOrder(File dirInfo) {
		File fileOrder = new File(dirInfo, "order_files_db_update");
		if(!fileOrder.exists()){
			return null;
		}
			

		Collection<String> fileNameOrder = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileOrder));
			String line;
			while ((line = in.readLine()) != null) {
				fileNameOrder.add(line);
			}
			in.close();
		} catch (IOException e) {
            // A read error is logged only at DEBUG level and reported to the caller as null, like
            // a missing order file.
            msgHndl.showMsg(MsgHandler.MsgType.DEBUG, "Erro ao carregar ordem de execução dos scripts!");
			return null;
		}

		return fileNameOrder;
	}

    /**
     * Runs an already parsed list; currentScriptFileName is not set on this path.
     */
    public void execute(Connection conn, List<DBScript> scripts) throws Exception {
        loadLockedScripts(conn);
        processSQL(scripts, conn);
    }

	private void processSQL(File file, Connection conn) throws Exception {
        msgHndl.showMsg(MsgHandler.MsgType.INFO, "Processando arquivo " + file.getName());
        // Parses the whole file before any of its scripts runs.
        processSQL(dbScriptParser.parse(file), conn);
    }

	/**
	 * After the scripts run, SyncTableManager derives follow-up scripts from the same list; these
	 * go through executeDBScripts again, version checks included.
	 */
	private void processSQL(List<DBScript> scripts, Connection conn) throws Exception {
        executeDBScripts(scripts, conn);

        msgHndl.showMsg(MsgHandler.MsgType.INFO, "Verificando se o banco de dados é sincronizado...");
        List<DBScript> syncScripts = SyncTableManager.processScripts(scripts, conn);
        if (!syncScripts.isEmpty()) {
            msgHndl.showMsg(MsgHandler.MsgType.INFO, "Ajustando tabelas de sincronização");
            executeDBScripts(syncScripts, conn);
        }
    }

	/**
	 * With autocommit on, each script commits on its own, so a failure leaves the scripts already
	 * run applied.
	 */
	public void executeDBScripts(List<DBScript> scripts, Connection conn) throws Exception {
        conn.setAutoCommit(true);

        Statement stmt = null;
        if ((scripts == null) || (scripts.isEmpty())) {
            msgHndl.showMsg(MsgHandler.MsgType.WARN, "Lista de scripts vazia!");
        } else {

            try {

                // The first script seeds the running version; in Extension mode it stays 0.
                DBScript first = scripts.get(0);

                long currVersao = 0;
                if (updateMode != UpdateMode.Extension) {
                    currVersao = first.getOcorrencia().longValue();
                }
                // Version bookkeeping applies only when the first script has no getWge value.
                boolean unifiedScriptsVersion = (first.getWge() == null);
                stmt = conn.createStatement();
                BigDecimal pBigDec = EnvironmentUtil.getMGEDBScriptVersion(conn);
                // A missing stored version is treated as 0, so no script is skipped as already
                // applied.
                long versaoAtualDb = (pBigDec == null ? 0 : pBigDec.longValue());
                // goNext false means the current script is retried instead of fetching the next
                // one.
                boolean goNext = true;
                Iterator<DBScript> scriptsInExecIte = scripts.iterator();
                // Keeps the first-seen order of skipped script ids and drops repeats.
                Set<String> negativeCheckExecScripts = new LinkedHashSet<>();
                StringBuilder execMsg = new StringBuilder();
                // a pending retry must run even when the failed script was the last one
                while (!goNext || scriptsInExecIte.hasNext()) {

                    try {
                        if (goNext) {
                            currentDBScript = scriptsInExecIte.next();
                        }

                        // ##################################################
                        // S I S T E M A

                        if ((updateMode != UpdateMode.Extension) && (versaoAtualDb > currentDBScript.getOcorrencia().longValue())) {
                            currVersao = currentDBScript.getOcorrencia().longValue();
                            continue;
                        }

                        if ((updateMode != UpdateMode.Extension) && unifiedScriptsVersion) {

                            // Reaching a higher occurrence means every script of the previous
                            // version has run. For example, with currVersao at 120, a script of
                            // 121 triggers the update to 120 when in System mode, the database is
                            // below 120 and the cap allows it.
                            boolean concluiuVersao = currentDBScript.getOcorrencia().longValue() > currVersao ? true : false;

                            if (concluiuVersao) {

                                boolean atualizaParam = ((updateMode == UpdateMode.System) && (versaoAtualDb < currVersao))
                                        && ((ultimaRlzFechada == 0) || (currVersao <= ultimaRlzFechada));

                                if (atualizaParam) {
                                    stmt.executeUpdate("UPDATE TSIPAR SET INTEIRO = " + currVersao + " WHERE CHAVE = 'VERSAOATUALDB'");
                                    msgHndl.showMsg(MsgHandler.MsgType.INFO, "Base de dados atualizada para a versão  " + currVersao + " !");

                                    versaoAtualDb = currVersao;

                                } else {
                                    //caso a base já esteja atualizada com uma versão superior à que está atualizando, setar a versaoAtualDb como a versão da base
                                    String sql = "SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'VERSAOATUALDB' ";
                                    ResultSet rs = stmt.executeQuery(sql);
                                    if (rs.next()) {
                                        versaoAtualDb = rs.getLong(1);
                                    }

                                }

                                currVersao = currentDBScript.getOcorrencia().longValue();

                                // Requer is checked against the stored version minus one. With
                                // requer 130, a database at 128 aborts, since 128 < 129, while a
                                // database at 129 continues; a stored version of 0 skips the
                                // check.
                                if ((currentDBScript.getRequer() != null) && (versaoAtualDb > 0)) {

                                    if (versaoAtualDb < (currentDBScript.getRequer().longValue() - 1)) {
                                        throw new AbortException("É preciso atualizar a base até a versão " + currentDBScript.getRequer());
                                    }

                                }
                            }
                        }


                        // ##################################################
                        // C O M U M

                        if (objetosTSISNK.contains(currentDBScript.getNomeObjeto())) {
                            StringBuilder stb = new StringBuilder();
                            stb.append("Script ");
                            stb.append(currentDBScript.getId());
                            stb.append(" foi IGNORADO, pois o objeto ");
                            stb.append(currentDBScript.getNomeObjeto());
                            stb.append(" consta na tabela TSISNK");
                            msgHndl.showMsg(MsgHandler.MsgType.WARN, stb.toString());
                            continue;
                        }

                        // When the condition is false, the script id is recorded, and the success
                        // message below is still logged for it.
                        if (checkExecution(currentDBScript.getExecutar(), currentDBScript.getNomeTabela(), currentDBScript.getNomeObjeto(), currentDBScript.getTipoObjeto(), conn)) {
                            msgHndl.showMsg(MsgHandler.MsgType.INFO, "Processando script " + currentDBScript.getId() + "...");
                            String sqlScript = getFitSQL(currentDBScript);

                            stmt.execute(sqlScript);

                        } else {
                            negativeCheckExecScripts.add(currentDBScript.getId());
                        }

                        execMsg.setLength(0);
                        execMsg.append("Script ").append(currentDBScript.getId()).append(" executado com sucesso!");
                        if (updateMode != UpdateMode.Extension) {
                            execMsg.append(" [").append(currentDBScript.getOcorrencia()).append("]");
                        }
                        msgHndl.showMsg(MsgHandler.MsgType.INFO, execMsg.toString());

                        // Clears any pending retry once the script completes.
                        goNext = true;

                    } catch (AbortException ae) {
                        throw ae;
                    } catch (Throwable e) {

                        // Unwraps reflective wrappers so the handler receives the underlying
                        // cause.
                        if (e instanceof UndeclaredThrowableException) {
                            e = ((UndeclaredThrowableException) e).getUndeclaredThrowable();
                        }
                        if (e instanceof InvocationTargetException) {
                            e = ((InvocationTargetException) e).getTargetException();
                        }

                        DBErrorHandler.Answer answer = scriptErrorHndl.onScriptError(new DBScriptError(currentDBScript, e));

                        // RETRY and OK both run the same script again, and IGNORE moves on. Any
                        // other answer leaves goNext unchanged, so the loop retries or advances as
                        // before.
                        switch (answer) {
                            case RETRY:
                            case OK:
                                goNext = false;
                                msgHndl.showMsg(MsgHandler.MsgType.WARN, "Executando script " + currentDBScript.getId() + " NOVAMENTE...");
                                continue;
                            case IGNORE:
                                goNext = true;
                                msgHndl.showMsg(MsgHandler.MsgType.WARN, "Script " + currentDBScript.getId() + " IGNORADO!");
                                continue;
                            case ABORT:
                                throw new AbortException("Processo de atualização abortado pelo usuário durante execução do script " + currentDBScript.getId());
                            default:
                                break;
                        }

                    }
                }

                // Writes the last version reached, since updates inside the loop happen only when
                // a higher occurrence appears. For example, with the last scripts at 125, the
                // database at 124 and no cap, VERSAOATUALDB becomes 125; with a cap of 124 it
                // stays at 124 and the debug message reports this.
                if ((updateMode == UpdateMode.System) && (!isDevVersion) && unifiedScriptsVersion) {

                    boolean atualizaParam = ((versaoAtualDb < currVersao))
                            && ((ultimaRlzFechada == 0) || (currVersao <= ultimaRlzFechada));

                    if (atualizaParam) {
                        stmt.executeUpdate("UPDATE TSIPAR SET INTEIRO = " + currVersao + " WHERE CHAVE = 'VERSAOATUALDB'");
                        msgHndl.showMsg(MsgHandler.MsgType.INFO, "Base de dados atualizada para a versão  " + currVersao + " !");
                    } else if (ultimaRlzFechada > 0) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("Foram executados scripts até a versão ");
                        msg.append(currentDBScript.getOcorrencia());
                        if (ultimaRlzFechada != currentDBScript.getOcorrencia().longValue()) {
                            msg.append("\n   A base de dados NÃO foi atualizada para esta versão!");
                            msg.append("\n   A versão permaneceu na última release fechada: ");
                            msg.append(ultimaRlzFechada);
                        }
                        msgHndl.showMsg(MsgHandler.MsgType.DEBUG, msg.toString());
                    }
                }

                // Scripts skipped by their conditions are only listed at DEBUG level, not treated
                // as errors.
                if (!negativeCheckExecScripts.isEmpty()) {
                    StringBuilder stb = new StringBuilder();
                    stb.append("Por causa das condições de execução (SE_EXISTIR e SE_NAO_EXISTIR) os seguintes script não foram processados: ");
                    for (String nroScript : negativeCheckExecScripts) {
                        stb.append("\n");
                        stb.append(nroScript);
                    }
                    stb.append("\n\n O fato destes scripts não terem sido executados NÃO consiste em erro e sim um comportamento.");
                    stb.append("\nEsta lista consta no log apenas por questões de informação\n");
                    msgHndl.showMsg(MsgHandler.MsgType.DEBUG, stb.toString());
                }

            } finally {

                EnvironmentUtil.close(stmt);
            }
        }
    }

	/**
	 * Converts CRLF to LF. On SQL Server, when connected as a user other than the owner matched by
	 * the pattern, it rewrites that owner prefix in triggers, functions and procedures to the
	 * connected user's name.
	 */
	private String getFitSQL(DBScript dbScript) {
		String sql = dbScript.getScript().replace("\r\n", "\n");


		// Sql Server - verifica se o owner dos objetos é MELDARIA
		if (dataSource.isMSSQLType() && (!dataSource.getUser().toUpperCase().equals("MELDARIA")) && "TRIGGER-FUNCTION-PROCEDURE".contains(dbScript.getTipoObjeto())) {

			String owner = dataSource.getUser() + ".";
			Matcher m = MELDARIA_OWNER_PATTERN.matcher(sql);
			while (m.find()) {
				String find = m.group();
				sql = sql.replace(find, owner);
			}

			// Case-sensitive, unlike the pattern used by the loop above.
			sql = sql.replaceAll("MELDARIA\\.", dataSource.getDatabaseName() + ".");
		}

		return sql;

	}

	/**
	 * Useful after a failure to learn which file was being processed.
	 */
	public String getCurrentScriptFileName() {
		return currentScriptFileName;
	}

	public DBScript getCurrentDBScript() {
		return currentDBScript;
	}

	/**
	 * Runs a System-mode update against a fixed data source and script directory, closing the
	 * connection in the finally block even on failure.
	 */
	public static void main(String[] args) throws Exception {
		DataSource ds = new DataSource();
		ds.setHost("192.168.0.201");
		ds.setDbType(DBType.MS_SQLSERVER);
		ds.setSidInstance("SIADE");
		ds.setDatabaseName("DEMO_DB");

		ds.setUser("MELDARIA");
		ds.setPass("<password>");

		Connection connScritps = null;
		try {
			connScritps = ds.getConnection();

			connScritps.setAutoCommit(true);

			File scriptDir = new File("D:\\temp\\scripts");
            MsgHandler msgHndl = new DefaultMsgHandler();
            DBErrorHandler dbErrorHndl = new DefaultDbErrorHandler();
            ScriptRunner scriptRunner = new ScriptRunner(ds, scriptDir, msgHndl, dbErrorHndl, false);
			scriptRunner.execute(connScritps);

		} finally {
			EnvironmentUtil.close(connScritps);
		}

	}

    /**
     * System checks versions and writes VERSAOATUALDB. Manual still skips scripts below the stored
     * version and checks requer, but never writes the parameter. Extension ignores occurrences
     * entirely.
     */
    public enum UpdateMode {
        System, Manual, Extension;
    }

}
