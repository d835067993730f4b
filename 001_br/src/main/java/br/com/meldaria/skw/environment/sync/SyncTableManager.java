/*
 * Derives extra database update scripts that mirror primary-key changes onto a companion table
 * named with the SYNC_ prefix, but only when that companion table already exists. processScripts
 * walks the input scripts in order and returns a new list with nothing for the scripts that do not
 * qualify. For a qualifying primary-key script marked SE_NAO_EXISTIR, it first emits ALTER TABLE
 * ADD scripts for base-table key columns missing from the companion's key, built from JDBC column
 * metadata. It then emits a copy of the original script with the table name rewritten. Metadata
 * lookups use the connection's user name as the schema, so the connection must stay open
 * throughout.
 */
package br.com.meldaria.skw.environment.sync;

import br.com.meldaria.skw.environment.upd.db.DBChecker;
import br.com.meldaria.skw.environment.upd.db.DBScript;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SyncTableManager {
	
	public static final String SYNC_TABLE_PREFIX = "SYNC_";

	public static final String PK_PREFIX = "PK_";

	public static final String TIPO_OBJETO_PK = "PRIMARY KEY";

	public static final String TIPO_OBJETO_INDEX = "INDEX";

	public static final String EXECUTAR_SE_NAO_EXISTIR = "SE_NAO_EXISTIR";

	public static List<DBScript> processScripts(List<DBScript> scripts, Connection conn) throws SQLException {

		List<DBScript> syncScripts = new ArrayList<DBScript>();
		for (DBScript dbScript : scripts) {
			// Scripts rejected here contribute nothing to the result, so the returned list only
			// holds derived SYNC_ scripts and never the originals.
			if (isAlterSyncTable(dbScript, conn)) {
				String tipoObjeto = dbScript.getTipoObjeto();

				String executar = dbScript.getExecutar();
				if (TIPO_OBJETO_PK.equals(tipoObjeto) && EXECUTAR_SE_NAO_EXISTIR.equals(executar)) {

					// adiciona colunas, se alguma não existe
					String nomeTabela = dbScript.getNomeTabela();
					// Both key sets come from getPrimaryKeyColumns. Every key column of the base
					// table that is absent from the companion's key counts as missing.
					Set<String> tablePK = getPrimaryKeyColumns(nomeTabela, conn);
					Set<String> syncTablePK = getPrimaryKeyColumns(SYNC_TABLE_PREFIX + nomeTabela, conn);

					Collection<String> missingPKColumns = new ArrayList<String>();

					for (String pkColumn : tablePK) {
						if (!syncTablePK.contains(pkColumn)) {
							missingPKColumns.add(pkColumn);
						}
					}

					if (!missingPKColumns.isEmpty()) {
						DatabaseMetaData dbm = conn.getMetaData();
						// Numbering starts at 1 and advances even when buildColumnScript returns
						// null. For columns A and B where A has no metadata row, only the script
						// suffixed _2 is produced.
						int index = 1;
						for (String column : missingPKColumns) {
							DBScript columnScript = buildColumnScript(dbm, column, index, dbScript);
							if (columnScript != null) {
								syncScripts.add(columnScript);
							}
							index++;
						}
					}
				}

				// Added after the column scripts, so the columns are created before the key script
				// that uses them runs.
				syncScripts.add(buildSyncTableScript(dbScript));
			}
		}

		return syncScripts;
	}

	/**
	 * Clones the script and retargets it at the companion table. A script number "123" becomes
	 * "-123", and the name and purpose get a "[SYNC] " prefix.
	 */
	private static DBScript buildSyncTableScript(DBScript dbScript) throws SQLException {
		DBScript syncDBScript = dbScript.clone();
		syncDBScript.setData(TimeUtils.getNow("dd/MM/yyyy HH:mm:ss"));
		if (dbScript.getNumScript() != null) {
			syncDBScript.setNumScript("-" + dbScript.getNumScript());
		}
		syncDBScript.setNome("[SYNC] " + dbScript.getNome());
		syncDBScript.setObjetivo("[SYNC] " + dbScript.getObjetivo());
		syncDBScript.setNomeTabela(SYNC_TABLE_PREFIX + dbScript.getNomeTabela());
		// A literal replace of every occurrence of the table name inside the object name.
		syncDBScript.setNomeObjeto(
				dbScript.getNomeObjeto().replace(dbScript.getNomeTabela(), SYNC_TABLE_PREFIX + dbScript.getNomeTabela()));
		syncDBScript.setAutor("SKW");

		// The first alternative matches the table name as a whole word. The second catches it
		// right after PK_, where \b fails because underscore is a word character. For table TAB,
		// "PK_TAB" becomes "PK_SYNC_TAB", "TAB" becomes "SYNC_TAB", and "TABX" is left alone.
		StringBuffer regexBuff = new StringBuffer();
		regexBuff.append("\\b").append(dbScript.getNomeTabela()).append("\\b");
		regexBuff.append("|(?<=").append(PK_PREFIX).append(")").append(dbScript.getNomeTabela()).append("\\b");

		String script = dbScript.getScript();
		syncDBScript.setScript(script.replaceAll(regexBuff.toString(), syncDBScript.getNomeTabela()));

		return syncDBScript;
	}

	/**
	 * True only when the script names a table, the SYNC_ companion exists, and the script is
	 * either a PRIMARY KEY script or an INDEX script whose object name starts with PK_.
	 */
	private static boolean isAlterSyncTable(DBScript dbScript, Connection conn) throws SQLException {
		String nomeTabela = dbScript.getNomeTabela();

		if (nomeTabela != null) {
			String nomeObjeto = dbScript.getNomeObjeto();
			String tipoObjeto = dbScript.getTipoObjeto();
			if (DBChecker.tableExists(SYNC_TABLE_PREFIX + nomeTabela, conn) && (TIPO_OBJETO_PK.equals(tipoObjeto)
					|| (TIPO_OBJETO_INDEX.equals(tipoObjeto) && nomeObjeto.startsWith(PK_PREFIX)))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Obtem a lista de colunas PK para a tabela informada
	 */
	private static Set<String> getPrimaryKeyColumns(String table, Connection conn) throws SQLException {
		DatabaseMetaData dbm = conn.getMetaData();
		// Catalog is null, the schema is the connection user, and the table name is upper-cased
		// before lookup. A table with no key yields an empty set.
		ResultSet rs = dbm.getPrimaryKeys(null, dbm.getUserName(), table.toUpperCase());
		Set<String> pkList = new HashSet<String>();
		while (rs.next()) {
			String col = rs.getString("COLUMN_NAME");
			pkList.add(col);
		}
		rs.close();

		return pkList;
	}

	/**
	 * Returns null when metadata has no row for the column, so callers must skip null.
	 */
	private static DBScript buildColumnScript(DatabaseMetaData dbm, String columnName, int index,
			DBScript baseDBScript) throws SQLException {
		DBScript dbScript = null;
		String tableName = baseDBScript.getNomeTabela();
		ResultSet rset = dbm.getColumns(null, dbm.getUserName(), tableName, columnName);

		if (rset.next()) {
			dbScript = baseDBScript.clone();
			dbScript.setData(TimeUtils.getNow("dd/MM/yyyy HH:mm:ss"));
			if (baseDBScript.getNumScript() != null) {
				// For script number "123" and index 2, this gives "-123_2".
				dbScript.setNumScript(String.format("-%s_%d", baseDBScript.getNumScript(), index));
			}
			dbScript.setNome(String.format("[SYNC] Cria - SYNC_%s %s", tableName, columnName));
			dbScript.setObjetivo("[SYNC] Criar campo");
			dbScript.setNomeObjeto(baseDBScript.getNomeObjeto().replace(baseDBScript.getNomeTabela(), SYNC_TABLE_PREFIX + tableName));
			dbScript.setNomeTabela(SYNC_TABLE_PREFIX + tableName);
			dbScript.setAutor("SKW");
			
			StringBuffer scriptBuff = new StringBuffer();
			// Produces, for example, "ALTER TABLE SYNC_TAB ADD COD NUMBER(10, 0) DEFAULT 0".
			scriptBuff.append("ALTER TABLE ").append(SYNC_TABLE_PREFIX).append(tableName);
			scriptBuff.append(" ADD ").append(columnName);
			scriptBuff.append(" ").append(rset.getString("TYPE_NAME"));
			
			BigDecimal columnSize = rset.getBigDecimal("COLUMN_SIZE");
			// A size is written only if it is positive and the type takes one. Decimal digits are
			// appended whenever they are non-null, including 0.
			if (columnSize != null && columnSize.intValue() > 0 && takesSize(rset.getInt("DATA_TYPE"))) {
				scriptBuff.append("(").append(columnSize);
				BigDecimal decimalDigits = rset.getBigDecimal("DECIMAL_DIGITS");
				if (decimalDigits != null) {
					scriptBuff.append(", ").append(decimalDigits);
				}
				scriptBuff.append(")");
			}
			
			// The metadata default text is appended verbatim, without quoting.
			String columnDefault = rset.getString("COLUMN_DEF");
			if(columnDefault != null) {
				scriptBuff.append(" DEFAULT ").append(columnDefault);
			}
			dbScript.setScript(scriptBuff.toString());
		}
		rset.close();

		return dbScript;
	}

	/**
	 * Date, time and integer JDBC types return false. Every other type, such as VARCHAR or
	 * NUMERIC, gets a length suffix.
	 */
	private static boolean takesSize(int dataType) {
		switch (dataType) {
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.BIGINT:
			case Types.TINYINT:
				return false;
			default:
				return true;
		}
	}
}
