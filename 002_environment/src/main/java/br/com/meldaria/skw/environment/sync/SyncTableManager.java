package br.com.meldaria.skw.environment.sync;

import br.com.meldaria.skw.environment.upd.db.DBChecker;
import br.com.meldaria.skw.environment.upd.db.DBScript;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encontra scripts de ALTER estrutural e gera os scripts correspondentes para a
 * tabela de sincronização.
 *
 */
public class SyncTableManager {

	public static final String SYNC_TABLE_PREFIX = "SYNC_";

	public static final String PK_PREFIX = "PK_";

	public static final String TIPO_OBJETO_PK = "PRIMARY KEY";
	public static final String TIPO_OBJETO_INDEX = "INDEX";
	public static final String EXECUTAR_SE_NAO_EXISTIR = "SE_NAO_EXISTIR";
	public static final String EXECUTAR_SE_EXISTIR = "SE_EXISTIR";

	/**
	 * Keys are JDBC type codes; values are how many size parameters follow the type name. Entries
	 * at 1 write only the length, e.g. VARCHAR(20); entries at 2 also write the decimal digits,
	 * e.g. NUMERIC(10, 2); unmapped types get no parentheses.
	 */
	public static final Map<Integer, Integer> PARAM_DATA_TYPES = new HashMap<>();

	static {
		PARAM_DATA_TYPES.put(Types.NUMERIC, 2);
		PARAM_DATA_TYPES.put(Types.CHAR, 1);
		PARAM_DATA_TYPES.put(Types.VARCHAR, 1);
	}

	/**
	 * Cria a lista de scripts SQL para sincronização de tabelas (alteração de
	 * estrutura, chave, etc).
	 * 
	 * @param scripts
	 *            A lista de scripts a serem avaliados.
	 * @param conn
	 *            A conexão com a base
	 * @return Os scripts direcionados às tabelas de sincronização
	 * @throws SQLException
	 */
	public static List<DBScript> processScripts(List<DBScript> scripts, Connection conn) throws SQLException {

		List<DBScript> syncScripts = new ArrayList<DBScript>();

		// For each qualifying script the output order is: drop of the old SYNC PK, then the
		// missing PK columns, then the retargeted script itself, so the new key is created only
		// after the old one is gone and its columns exist. Scripts that do not qualify produce
		// nothing.
		for (DBScript dbScript : scripts) {

			if (isAlterSyncTable(dbScript, conn)) {

				String tipoObjeto = dbScript.getTipoObjeto();
				String executar = dbScript.getExecutar();

				// The PK is rebuilt only for PRIMARY KEY scripts run if missing; PK_ index scripts
				// are just retargeted.
				if (TIPO_OBJETO_PK.equals(tipoObjeto) && EXECUTAR_SE_NAO_EXISTIR.equals(executar)) {

					String nomeTabela = dbScript.getNomeTabela();

					Set<String> tablePK = getPrimaryKeyColumns(nomeTabela, conn);
					Set<String> syncTablePK = getPrimaryKeyColumns(SYNC_TABLE_PREFIX + nomeTabela, conn);

					Collection<String> missingPKColumns = new ArrayList<>();
					// colunas da PK da tabela original que não fazem parte da PK da tabela SYNC
					for (String pkColumn : tablePK) {
						if (!syncTablePK.contains(pkColumn)) {
							missingPKColumns.add(pkColumn);
						}
					}

					// Numbers the generated sub-scripts: the drop takes "_1" and columns follow,
					// e.g. base "123" gives "-123_1", "-123_2", and the main script "-123". The
					// index also advances for skipped columns, so gaps are possible.
					int index = 1;

					// verifica se também precisa dropar a chave na tabela SYNC
					if (!syncTablePK.isEmpty()) {
						syncScripts.add(dropOldPK(index, dbScript));
						index++;
					}

					if (!missingPKColumns.isEmpty()) {
						DatabaseMetaData dbm = conn.getMetaData();
						for (String column : missingPKColumns) {
							DBScript addScript = buildColumnScript(dbm, column, index, dbScript);
							if (addScript != null) {
								syncScripts.add(addScript);
							}
							index++;
						}
					}
				}

				syncScripts.add(buildSyncTableScript(dbScript));
			}
		}
		return syncScripts;
	}

	/**
	 * Cria o script que remove a PK existente na tabela de sincronização.
	 */
	private static DBScript dropOldPK(int index, DBScript baseDBScript) {

		DBScript dbScript = null;
		dbScript = baseDBScript.clone();

		String tableName = baseDBScript.getNomeTabela();

		dbScript.setDtAlter(new Timestamp(System.currentTimeMillis()));
		if (baseDBScript.getNumScript() != null) {
			dbScript.setNumScript(String.format("-%s_%d", baseDBScript.getNumScript(), index));
		}

		dbScript.setNome(String.format("[SYNC] Drop PK - %s%s", SYNC_TABLE_PREFIX, tableName));
		dbScript.setObjetivo("[SYNC] Dropar PK antiga ");
		dbScript.setNomeObjeto(
				baseDBScript.getNomeObjeto().replace(baseDBScript.getNomeTabela(), SYNC_TABLE_PREFIX + tableName));
		dbScript.setNomeTabela(SYNC_TABLE_PREFIX + tableName);
		dbScript.setExecutar(EXECUTAR_SE_EXISTIR);
		dbScript.setAutor("SKW");

		StringBuilder buf = new StringBuilder();
		buf.append("ALTER TABLE ");
		buf.append(SYNC_TABLE_PREFIX + tableName);
		// Assumes the SYNC constraint is named PK_SYNC_<table>; the script runs only if it exists.
		buf.append(" DROP CONSTRAINT " + PK_PREFIX + SYNC_TABLE_PREFIX + tableName);
		dbScript.setScript(buf.toString());
		return dbScript;
	}

	/**
	 * Clona o {@code DBScript} {@code dbScript} e altera suas propriedades para ter
	 * a execução direcionada para a tabela de sincronização.
	 * 
	 * @param dbScript
	 *            O {@code DBScript} a ser clonado
	 * @return O {@code DBScript} clonado e ajustado
	 * @throws SQLException
	 */
	private static DBScript buildSyncTableScript(DBScript dbScript) throws SQLException {

		DBScript syncDBScript = dbScript.clone();

		syncDBScript.setDtAlter(new Timestamp(System.currentTimeMillis()));
		if (dbScript.getNumScript() != null) {
			syncDBScript.setNumScript("-" + dbScript.getNumScript());
		}
		syncDBScript.setNome("[SYNC] " + dbScript.getNome());
		syncDBScript.setObjetivo("[SYNC] " + dbScript.getObjetivo());
		syncDBScript.setNomeTabela(SYNC_TABLE_PREFIX + dbScript.getNomeTabela());
		syncDBScript.setNomeObjeto(
				dbScript.getNomeObjeto().replace(dbScript.getNomeTabela(), SYNC_TABLE_PREFIX + dbScript.getNomeTabela()));
		syncDBScript.setExecutar(dbScript.getExecutar());
		syncDBScript.setAutor("SKW");

		StringBuffer regexBuff = new StringBuffer();
		// The table name matches as a whole word, or right after "PK_", where \b fails because '_'
		// is a word character. Example: "ALTER TABLE ORDERS ADD CONSTRAINT PK_ORDERS" becomes
		// "ALTER TABLE SYNC_ORDERS ADD CONSTRAINT PK_SYNC_ORDERS".
		regexBuff.append("\\b").append(dbScript.getNomeTabela()).append("\\b");
		regexBuff.append("|(?<=" + PK_PREFIX + ")").append(dbScript.getNomeTabela()).append("\\b");

		String script = dbScript.getScript();
		syncDBScript.setScript(script.replaceAll(regexBuff.toString(), syncDBScript.getNomeTabela()));
		return syncDBScript;
	}

	/**
	 * Verifica se é um ALTER de uma tabela de sincronização.
	 * 
	 * @param dbScript
	 * @param conn
	 * @return {@code true} quando for encontrado na base uma tabela de sincronização
	 *         e {@code dbScript} atender aos critérios do tipo de objeto e nome do
	 *         objeto
	 * @throws SQLException
	 */
	private static boolean isAlterSyncTable(DBScript dbScript, Connection conn) throws SQLException {
		String nomeTabela = dbScript.getNomeTabela();
		if (nomeTabela != null) {
			String nomeObjeto = dbScript.getNomeObjeto();
			String tipoObjeto = dbScript.getTipoObjeto();

			// Qualifies only when the SYNC_ table exists and the script is a PRIMARY KEY or an
			// INDEX whose object name starts with "PK_".
			if (DBChecker.tableExists(SYNC_TABLE_PREFIX + nomeTabela, conn) && (TIPO_OBJETO_PK.equals(tipoObjeto)
					|| (TIPO_OBJETO_INDEX.equals(tipoObjeto) && nomeObjeto.startsWith(PK_PREFIX)))) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Retorna a lista de colunas que compõem a PK de determinada tabela
	 * 
	 * @param table
	 * @param conn
	 */
	private static Set<String> getPrimaryKeyColumns(String table, Connection conn) throws SQLException {
		DatabaseMetaData dbm = conn.getMetaData();
		// The table name is upper-cased and the schema is the connecting user's name. A missing
		// table or PK yields an empty set; duplicates collapse.
		ResultSet rs = dbm.getPrimaryKeys(null, dbm.getUserName(), table.toUpperCase());
		Set<String> pkList = new HashSet<>();
		while (rs.next()) {
			String col = rs.getString("COLUMN_NAME");
			pkList.add(col);
		}
		rs.close();
		return pkList;
	}

	/**
	 * Cria um ALTER TABLE ADD
	 * 
	 * @param dbm
	 * @param columnName
	 * @param index
	 * @param baseDBScript
	 * @throws SQLException
	 */
	private static DBScript buildColumnScript(DatabaseMetaData dbm, String columnName, int index,
			DBScript baseDBScript) throws SQLException {

		DBScript dbScript = null;

		String tableName = baseDBScript.getNomeTabela();

		ResultSet columnInSyncTable = dbm.getColumns(null, dbm.getUserName(), (SYNC_TABLE_PREFIX + tableName).toUpperCase(), columnName);
		boolean existsInSyncTable = columnInSyncTable.next();
		columnInSyncTable.close();

		// Returns null when the column already exists in the SYNC table, or below when it is not
		// found in the original table; the caller skips null.
		if (existsInSyncTable) {
			return null;
		}

		ResultSet rset = dbm.getColumns(null, dbm.getUserName(), tableName.toUpperCase(), columnName);
		if (rset.next()) {

			dbScript = baseDBScript.clone();

			dbScript.setDtAlter(new Timestamp(System.currentTimeMillis()));
			if (baseDBScript.getNumScript() != null) {
				dbScript.setNumScript(String.format("-%s_%d", baseDBScript.getNumScript(), index));
			}

			dbScript.setNome(String.format("[SYNC] Cria - %s%s %s", SYNC_TABLE_PREFIX, tableName, columnName));
			dbScript.setObjetivo("[SYNC] Criar campo");
			dbScript.setNomeObjeto(baseDBScript.getNomeObjeto().replace(baseDBScript.getNomeTabela(),
					SYNC_TABLE_PREFIX + tableName));
			dbScript.setNomeTabela(SYNC_TABLE_PREFIX + tableName);
			dbScript.setAutor("SKW");

			StringBuffer scriptBuff = new StringBuffer();
			scriptBuff.append("ALTER TABLE ").append(SYNC_TABLE_PREFIX).append(tableName);
			scriptBuff.append(" ADD ").append(columnName);
			scriptBuff.append(" ").append(rset.getString("TYPE_NAME"));

			Integer javaDataType = rset.getInt("DATA_TYPE");
			Integer columnSize = rset.getInt("COLUMN_SIZE");
			if (PARAM_DATA_TYPES.containsKey(javaDataType) && columnSize != null && columnSize > 0) {

				scriptBuff.append("(").append(columnSize);

				Integer decimalDigits = rset.getInt("DECIMAL_DIGITS");
				int numParams = PARAM_DATA_TYPES.get(javaDataType);
				if (numParams > 1 && decimalDigits != null) {
					scriptBuff.append(", ").append(decimalDigits);
				}
				scriptBuff.append(")");
			}

			// COLUMN_DEF is copied verbatim as SQL text.
			String columnDefault = rset.getString("COLUMN_DEF");
			if (columnDefault != null) {
				scriptBuff.append(" DEFAULT ").append(columnDefault);
			}
			// The column becomes part of a PK, so it is always added as NOT NULL.
			scriptBuff.append(" NOT NULL");

			dbScript.setScript(scriptBuff.toString());
		}
		rset.close();
		return dbScript;
	}

}
