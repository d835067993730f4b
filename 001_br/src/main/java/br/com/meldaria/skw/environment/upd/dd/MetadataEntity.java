/*
 * Wraps one metadata table for synchronisation. The constructor reads the table's primary-key
 * columns, column types and imported foreign keys through JDBC metadata, registers key names in
 * the shared MetadataInfo singleton, and prebuilds a select-by-PK query. update() calls
 * checkExists to choose between an UPDATE and an INSERT. Each write path swaps in key values that
 * FkUpdated records as replaced, so a PK renumbered on insert is followed by later rows that
 * reference it. resetControlColumn and deleteObsoleteRegistry work as a pair: the first marks rows
 * with CONTROLE = '1', and the second deletes the rows still marked. All statements use the
 * connection passed in, which this class never closes.
 */
package br.com.meldaria.skw.environment.upd.dd;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MetadataEntity {

	/**
	 * Extra predicates for the obsolete-row sweep, used only when the table has no ADICIONAL
	 * column of its own. A child row is deleted only if its parent field, link or control exists
	 * and is not flagged ADICIONAL = 'S'. For fields and links, the instances involved must also
	 * have no NUINSTANCIAEXT. A child with no matching parent is kept.
	 */
	private static Map<String, String> aditionalDeleteCheck = new HashMap<String, String>();
	/**
	 * Appended on top of either ADICIONAL check, so the sweep of these tables only touches rows
	 * tied to an instance whose NUINSTANCIAEXT is null.
	 */
	private static Map<String, String> aditionalDeleteCheckExt = new HashMap<String, String>();

	static {
		aditionalDeleteCheck.put("TDDOPC","EXISTS(SELECT 1 FROM TDDCAM CAM INNER JOIN TDDINS INS ON (INS.NOMETAB = CAM.NOMETAB) WHERE CAM.NUCAMPO = TDDOPC.NUCAMPO AND (CAM.ADICIONAL IS NULL OR CAM.ADICIONAL <> 'S') AND INS.NUINSTANCIAEXT IS NULL)");
		aditionalDeleteCheck.put("TDDPCO","EXISTS(SELECT 1 FROM TDDCAM CAM INNER JOIN TDDINS INS ON (INS.NOMETAB = CAM.NOMETAB) WHERE CAM.NUCAMPO = TDDPCO.NUCAMPO AND (CAM.ADICIONAL IS NULL OR CAM.ADICIONAL <> 'S') AND INS.NUINSTANCIAEXT IS NULL)");
		aditionalDeleteCheck.put("TDDLGC","EXISTS(SELECT 1 FROM TDDLIG LIG INNER JOIN TDDINS INS ON(INS.NUINSTANCIA = LIG.NUINSTORIG) INNER JOIN TDDINS INS2 ON(INS2.NUINSTANCIA = LIG.NUINSTDEST) WHERE LIG.NUINSTORIG = TDDLGC.NUINSTORIG AND LIG.NUINSTDEST = TDDLGC.NUINSTDEST AND (LIG.ADICIONAL IS NULL OR LIG.ADICIONAL <> 'S') AND INS.NUINSTANCIAEXT IS NULL AND INS2.NUINSTANCIAEXT IS NULL)");
		aditionalDeleteCheck.put("TRDEVE","EXISTS(SELECT 1 FROM TRDCON CON WHERE CON.NUCONTROLE = TRDEVE.NUCONTROLE AND (CON.ADICIONAL IS NULL OR CON.ADICIONAL <> 'S'))");
		aditionalDeleteCheck.put("TRDPCO","EXISTS(SELECT 1 FROM TRDCON CON WHERE CON.NUCONTROLE = TRDPCO.NUCONTROLE AND (CON.ADICIONAL IS NULL OR CON.ADICIONAL <> 'S'))");
		aditionalDeleteCheck.put("TRDCFC","EXISTS(SELECT 1 FROM TRDCON CON WHERE CON.NUCONTROLE = TRDCFC.NUCONTROLE AND (CON.ADICIONAL IS NULL OR CON.ADICIONAL <> 'S'))");
		
		aditionalDeleteCheckExt.put("TDDCAM","EXISTS( SELECT 1 FROM TDDINS INS WHERE INS.NOMETAB = TDDCAM.NOMETAB AND INS.NUINSTANCIAEXT IS NULL)");
		aditionalDeleteCheckExt.put("TDDTAB","EXISTS( SELECT 1 FROM TDDINS INS WHERE INS.NOMETAB = TDDTAB.NOMETAB AND INS.NUINSTANCIAEXT IS NULL)");
		aditionalDeleteCheckExt.put("TDDINS", "NUINSTANCIAEXT IS NULL");
	}

	private Connection conn;

	private String table;
	/**
	 * Maps each PK column to its KEY_SEQ, in the order metadata returned them. This insertion
	 * order sets the placeholder order of every WHERE clause built here and the binding order used
	 * by every caller.
	 */
	private Map<String, Short> primaryKeys;
	/**
	 * Maps each column name to its java.sql.Types code. atributeValue uses it to choose a setter,
	 * and it fixes the column order of the INSERT and UPDATE lists.
	 */
	private Map<String, Integer> columns;
	/**
	 * Built once in the constructor and shared by checkExists and selectByPK.
	 */
	private String sqlCheckRegistry;
	private DataSource dataSource;
	private MsgHandler msgHndl;
	private String aditionalCheckSQL;
	private ExistsChecker existsChecker;
	private PkChangeProcessor pkChangeProcessor;

	public MetadataEntity(String table, Connection connection, DataSource dataSource, MsgHandler msgHndl) throws SQLException {
		this.table = table;
		this.conn = connection;
		this.dataSource = dataSource;
		this.msgHndl = msgHndl;
		primaryKeys = new LinkedHashMap<String, Short>();
		columns = new LinkedHashMap<String, Integer>();
		DatabaseMetaData dbMetadata = conn.getMetaData();
		// The upper-cased user is the schema pattern for every metadata call, while the table name
		// is passed as given, so its case must match how the database stores it.
		String user = dataSource.getUser().toUpperCase();
		// Fora do Oracle o catalog é o nome do banco
		String db = user;
		if (!dataSource.isOracleType())
			db = dataSource.getDatabaseName();
		ResultSet rs = dbMetadata.getPrimaryKeys(db, user, table);
		while (rs.next()) {
			// Passing the column name as both arguments registers the table's own PK under its own
			// name. executeInsert stores renumbered values under that same column name.
			primaryKeys.put(rs.getString("COLUMN_NAME"), rs.getShort("KEY_SEQ"));

			// Registra o nome de cada PK da tabela
			MetadataInfo.getSingleton().addPkName(table, rs.getString("COLUMN_NAME"), rs.getString("COLUMN_NAME"));
		}
		rs.close();
		rs = dbMetadata.getColumns(db, user, table, null);
		while (rs.next()) {
			columns.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
		}
		rs.close();
		rs = dbMetadata.getImportedKeys(db, user, table);
		while (rs.next()) {
			// Records, for each FK column, the referenced PK column name. The write paths use it
			// to look up replaced values for referencing columns.
			MetadataInfo.getSingleton().addFKName(table, rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME"));
		}
		rs.close();
		// Must run after the PK loop, because the WHERE clause is built from primaryKeys.
		sqlCheckRegistry = buildCheckExistsScript();
	}

	public boolean checkExists(Map<String, Object> values) throws Exception {

		// When an ExistsChecker is set, it alone decides: a non-null row means the row exists, and
		// no SQL runs.
		if (existsChecker != null) {
			if (existsChecker.findRow(values) != null)
				return true;
			else
				return false;
		}

		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sqlCheckRegistry);

			int i = 1;
			for (String pk : primaryKeys.keySet()) {
				Object value = values.get(pk);
				if (value != null) {

					String pkName = MetadataInfo.getSingleton().getPKName(table, pk);
					// Verifica se este valor da PK já foi substituído por outro
					Object replaceValue = FkUpdated.getSingleton().getByPKName(pkName, value);
					
					if(replaceValue != null) {
						value = replaceValue;
					}
					
					atributeValue(ps, i, pk, value);
				} else {
					// Caught just below and rethrown, like any SQL error, as an
					// IllegalStateException.
					throw new Exception("Não foi informado o valor da PK " + pk + " da tabela " + table);
				}
				i++;
			}

			ResultSet rs = ps.executeQuery();
			boolean exist = rs.next();
			rs.close();

			return exist;
		} catch (Exception e) {
			throw new IllegalStateException("Erro na definição de PK da tabela " + table, e);
		} finally {
			EnvironmentUtil.close(ps);
		}
	}

	/**
	 * Selects the rows still marked CONTROLE = '1' after the ADICIONAL and extension filters, then
	 * deletes them one by one by primary key. Call it after resetControlColumn and the writes that
	 * clear the mark. The interrupt flag is checked only once, before the loop.
	 */
	public void deleteObsoleteRegistry() throws SQLException {
		checkInterruptState();

		Statement stmt = null;
		PreparedStatement pstmDepend = null;
		PreparedStatement pstm = null;

		try {
			StringBuffer sql = new StringBuffer();

			sql.append("SELECT * FROM ");
			sql.append(this.table);
			sql.append(" WHERE CONTROLE = '1'");

			// The table's own ADICIONAL column takes priority. The parent-based check from
			// aditionalDeleteCheck is used only when that column is absent.
			if (columns.containsKey("ADICIONAL")) {
				sql.append(" AND (ADICIONAL IS NULL OR ADICIONAL <> 'S') ");
			} else if (aditionalDeleteCheck.containsKey(this.table)) {
				sql.append(" AND ").append(aditionalDeleteCheck.get(this.table));
			}

			if (aditionalDeleteCheckExt.containsKey(this.table)) {
				sql.append(" AND ").append(aditionalDeleteCheckExt.get(this.table));
			}

			// NVL and ISNULL match each vendor. A null parent sorts as 0, so descending order puts
			// instances that have a parent before root instances. For example, parents 12, 7 and
			// null are processed as 12, 7, then the root.
			if (this.table.equalsIgnoreCase("TDDINS")) {
				if (dataSource.isOracleType())
					sql.append(" ORDER BY NVL(NUINSTANCIAPAI,0) DESC");
				else
					sql.append(" ORDER BY ISNULL(NUINSTANCIAPAI,0) DESC");
			}

			stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql.toString());

			StringBuffer buf = new StringBuffer();
			// Prepared once and reused for every row. The placeholders follow primaryKeys order,
			// the same order used when binding at each row.
			buf.append("DELETE ").append(table).append(" WHERE ");
			Iterator<Map.Entry<String, Short>> ite = primaryKeys.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<String, Short> e = ite.next();
				String keyName = e.getKey();
				buf.append(keyName).append(" = ?");
				if (ite.hasNext()) {
					buf.append(" AND ");
				}
			}
			pstm = conn.prepareStatement(buf.toString());

			pstmDepend = null;
			// For TRDCON, the matching TRDCFC rows are removed before each control row. The key is
			// NUCONTROLE taken from keys, which holds only PK columns, so NUCONTROLE must be a PK
			// of TRDCON.
			if (this.table.equals("TRDCON")) {
				pstmDepend = conn.prepareStatement("DELETE TRDCFC WHERE NUCONTROLE = ?");
			}

			while (rset.next()) {
				int p = 1;
				Map<String, Object> keys = new HashMap<String, Object>();

				ite = primaryKeys.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry<String, Short> e = ite.next();
					String keyName = e.getKey();
					Object keyValue = rset.getObject(keyName);
					pstm.setObject(p++, keyValue);
					keys.put(keyName, keyValue);
				}

				// Any failure stops the whole sweep with the table name and key values. This
				// method does not roll back rows it has already deleted.
				try {
					if (pstmDepend != null) {
						pstmDepend.setObject(1, keys.get("NUCONTROLE"));
						pstmDepend.executeUpdate();
					}

					pstm.executeUpdate();
				} catch (Exception e) {

					SQLException err = new SQLException("Erro ao remover linha obsoleta da tabela '" + table + "': " + keys.toString());
					err.initCause(e);
					throw err;
				}
			}
			rset.close();
		} finally {
			EnvironmentUtil.close(pstm);
			EnvironmentUtil.close(pstmDepend);
			EnvironmentUtil.close(stmt);
		}
	}

	public Map<String, Integer> getColumns() {
		return columns;
	}

	public String getTable() {
		return table;
	}

	/**
	 * Marks rows as candidates for deleteObsoleteRegistry. Rows whose CONTROLE is 'X' or NULL fail
	 * the <> test and are never marked, so the sweep never removes them. When the column exists,
	 * rows flagged ADICIONAL = 'S' are also left alone.
	 */
	public void resetControlColumn() throws Exception {
		Statement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();

			sql.append("UPDATE ");
			sql.append(this.table);
			sql.append(" SET CONTROLE = '1'");
			sql.append(" WHERE CONTROLE <> 'X' ");

			if (columns.containsKey("ADICIONAL")) {
				sql.append(" AND (ADICIONAL IS NULL OR ADICIONAL <> 'S') ");
			}

			stmt = conn.createStatement();
			stmt.executeUpdate(sql.toString());
		} finally {
			EnvironmentUtil.close(stmt);
		}
	}

	/**
	 * Runs the same query as checkExists but ignores any ExistsChecker and binds PK values exactly
	 * as given, with no FkUpdated replacement. It returns null when no row matches; otherwise it
	 * returns every known column, read by name.
	 */
	public Map<String, Object> selectByPK(Map<String, Object> values) throws Exception {
		Map<String, Object> result = null;
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sqlCheckRegistry);

			int i = 1;
			for (String pk : primaryKeys.keySet()) {
				Object value = values.get(pk);
				if (value != null) {
					atributeValue(ps, i, pk, value);
				} else {
					throw new Exception("Não foi informado o valor da PK " + pk);
				}
				i++;
			}

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = new HashMap<String, Object>();
				for (String col : columns.keySet()) {
					result.put(col, rs.getObject(col));
				}
			}
			rs.close();

			return result;
		} finally {
			EnvironmentUtil.close(ps);
		}
	}

	public void setAditionalCheckSQL(String aditionalCheckSQL) {
		this.aditionalCheckSQL = aditionalCheckSQL;
	}

	public void setExistsChecker(ExistsChecker existsChecker) {
		this.existsChecker = existsChecker;
	}

	public void setPkChangeProcessor(PkChangeProcessor pkChangeProcessor) {
		this.pkChangeProcessor = pkChangeProcessor;
	}

	/**
	 * Upsert. The existence test uses PK values after replacement, so a row inserted under a
	 * renumbered key is updated rather than inserted again.
	 */
	public void update(Map<String, Object> values) throws Exception {
		if (checkExists(values)) {
			executeUpdate(values);
		} else {
			executeInsert(values);
		}
	}

	/**
	 * Chooses the setter from the column's JDBC type. String types need a String value and numeric
	 * types need a BigDecimal, otherwise the cast fails. Any other type, such as a date, throws
	 * IllegalArgumentException, and name must be a key of columns. Returns trace text such as "\n2
	 * -> 15 (BigDecimal)" for error messages.
	 */
	private String atributeValue(PreparedStatement ps, int index, String name, Object value) throws SQLException {
		StringBuilder param2debug = new StringBuilder();
		param2debug.append("\n");
		param2debug.append(index);
		param2debug.append(" -> ");
		param2debug.append((value == null) ? "null" : value);

		final int type = columns.get(name).intValue();
		switch (type) {
		case Types.VARCHAR:
		case Types.CHAR:
                case Types.CLOB:
                case Types.LONGVARCHAR:
			param2debug.append(" (String)");
			if (value == null) {
				ps.setString(index, null);
			} else {
				ps.setString(index, (String) value);
			}
			break;

		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.NUMERIC:
		case Types.SMALLINT:
			param2debug.append(" (BigDecimal)");
			if (value == null) {
				ps.setBigDecimal(index, null);
			} else {
				ps.setBigDecimal(index, (BigDecimal) value);
			}
			break;

		default:
			throw new IllegalArgumentException("Tipo de dado desconhecido: " + type);
		}

		return param2debug.toString();
	}

	/**
	 * For PK columns A and B, this gives "SELECT * FROM T WHERE A = ? AND B = ?". No separator
	 * follows the last key because i reaches pkNum - 1 there.
	 */
	private String buildCheckExistsScript() {
		StringBuffer sql = new StringBuffer();

		sql.append("SELECT * FROM ");
		sql.append(table);
		sql.append(" WHERE ");

		int pkNum = primaryKeys.size();
		int i = 0;

		for (String pk : primaryKeys.keySet()) {
			sql.append(pk);
			sql.append(" = ?");
			if (i < pkNum - 1) {
				sql.append(" AND ");
			}
			i++;
		}

		return sql.toString();
	}

	/**
	 * Lists, in metadata order, only the table columns that are present in validColumns, so keys
	 * that are not columns are dropped. For columns A, B, C and values keys C and A, it gives
	 * "INSERT INTO T (A, C) VALUES (?, ?)". executeInsert binds in the same order.
	 */
	private String buildInsertScript(Set<String> validColumns) {
		StringBuffer sql = new StringBuffer();

		sql.append("INSERT INTO ");
		sql.append(table);
		sql.append(" (");

		int i = 0;
		boolean isFirst = true;
		for (String col : columns.keySet()) {
			if (validColumns.contains(col)) {
				if (!isFirst) {
					sql.append(", ");
				} else {
					isFirst = false;
				}
				sql.append(col);
				i++;
			}
		}
		sql.append(") VALUES (");

		int numCols = i;
		for (i = 0; i < numCols; i++) {
			sql.append("?");
			if (i < numCols - 1) {
				sql.append(", ");
			}
		}

		sql.append(")");

		return sql.toString();
	}

	/**
	 * The SET list holds present non-PK columns in metadata order, and the WHERE clause holds
	 * every PK. executeUpdate binds them in exactly this sequence.
	 */
	private String buildUpdateScript(Set<String> validColumns) {
		StringBuffer sql = new StringBuffer();

		sql.append("UPDATE ");
		sql.append(table);
		sql.append(" SET ");

		int pkNum = primaryKeys.size();

		boolean isFirst = true;
		for (String col : columns.keySet()) {
			if (!primaryKeys.containsKey(col) && validColumns.contains(col)) {
				if (!isFirst) {
					sql.append(", ");
				} else {
					isFirst = false;
				}
				sql.append(col);
				sql.append(" = ?");
			}
		}

		sql.append(" WHERE ");

		int i = 0;
		for (String pk : primaryKeys.keySet()) {
			sql.append(pk);
			sql.append(" = ?");
			if (i < pkNum - 1) {
				sql.append(" AND ");
			}
			i++;
		}

		return sql.toString();
	}

	/**
	 * Before inserting, a single numeric PK owned by this table may be renumbered. Every column is
	 * then bound after key replacement.
	 */
	private void executeInsert(Map<String, Object> values) throws Exception {
		checkInterruptState();
		PreparedStatement ps = null;
		try {

                    // Com PK numérica única, se o valor já existir, registra um novo valor
                    // (MAX + 1 abaixo de 9999989999) para substituir o original
                    if (primaryKeys.size() == 1) {
                        
                        PreparedStatement psCheckExist = null;
                        PreparedStatement psMax = null;
                        
                        String pk = primaryKeys.keySet().iterator().next();
                        final int type = columns.get(pk).intValue();

                        // Renumbering applies only to a single-column numeric key that
                        // MetadataInfo reports this table as owning.
                        if (type == Types.DECIMAL || type == Types.INTEGER || type == Types.NUMERIC
                                || type == Types.SMALLINT) {
                        
                            try {
                                if (MetadataInfo.getSingleton().isKeyOwner(pk, table)) {
                                    // Verifica se esta pk já foi inserida

                                    StringBuilder sql = new StringBuilder();
                                    sql.append("SELECT ");
                                    sql.append(pk);
                                    sql.append(" FROM ").append(table);
                                    sql.append(" WHERE ").append(pk).append(" = ?");

                                    psCheckExist = conn.prepareStatement(sql.toString());

                                    Object columnValue = values.get(pk);
                                    psCheckExist.setObject(1, columnValue);

                                    ResultSet rs = psCheckExist.executeQuery();
                                    // The value is already taken, so the next number after the
                                    // highest key below the bound is recorded as its replacement.
                                    // For example, inserting 40 when 40 exists and the highest key
                                    // below the bound is 57 records 40 -> 58.
                                    if (rs.next()) {

                                        sql = new StringBuilder();
                                        sql.append("SELECT ");
                                        sql.append("MAX(").append(pk).append(") + 1");
                                        sql.append(" FROM ").append(table);
                                        sql.append(" WHERE ").append(pk).append(" < 9999989999");

                                        psMax = conn.prepareStatement(sql.toString());

                                        ResultSet rsMax = psMax.executeQuery();
                                        rsMax.next();

                                        // Registra o novo valor da PK associado ao valor original
                                        FkUpdated.getSingleton().addPkValue(pk, rsMax.getBigDecimal(1), values.get(pk));

                                        rsMax.close();
                                    }

                                    rs.close();
                                }
                            } finally {
                                if (psCheckExist != null)
                                    psCheckExist.close();

                                if (psMax != null)
                                    psMax.close();
                            }
                        }
                    }		
                    
                        int i = 1;
                        // Built from the keys of values, the same set the binding loop below
                        // filters on with containsKey, so placeholders and bound values stay
                        // aligned.
                        String sqlInsert = buildInsertScript(values.keySet());
                        ps = conn.prepareStatement(sqlInsert);

                        StringBuilder params4debug = new StringBuilder();

                        for (String col : columns.keySet()) {
                                if (values.containsKey(col)) {

                                        Object columnValue = values.get(col);

                                        // Se o valor da PK referenciada foi trocado, utiliza o novo valor
                                        String pkName = MetadataInfo.getSingleton().getPKName(table, col);
                                        // Only columns with a registered key name are checked for
                                        // replacement. That covers the table's own PK, which is
                                        // why a value remapped above is inserted under its new
                                        // number. Other columns are bound unchanged.
                                        if(pkName!= null) {
                                            Object replaceValue = FkUpdated.getSingleton().getByPKName(pkName, columnValue);
                                            if(replaceValue != null) {
                                                columnValue = replaceValue;
                                            }
                                        }

                                        params4debug.append(atributeValue(ps, i, col, columnValue));
                                        i++;
                                }
                        }

                        try {
                                ps.executeUpdate();
                        } catch (Exception e) {
                                // The message carries the SQL and the bound parameter trace from
                                // atributeValue, so the failing values can be seen.
                                throw new SQLException(String.format("Erro ao tentar executar: %s [%s] ", sqlInsert, 
                                                params4debug.toString()), e);
                        }
		} finally {
			EnvironmentUtil.close(ps);
		}
	}

	/**
	 * Binds the present non-PK columns first, then all PKs, matching the placeholder order of
	 * buildUpdateScript. Foreign keys and PKs are both replaced through FkUpdated.
	 */
	private void executeUpdate(Map<String, Object> values) throws Exception {
		checkInterruptState();
		PreparedStatement ps = null;
		try {

			String sqlUpdate = buildUpdateScript(values.keySet());
			ps = conn.prepareStatement(sqlUpdate);

			int i = 1;
			for (String col : columns.keySet()) {

				Object columnValue = values.get(col);

				if (primaryKeys.containsKey(col)) {
					// PK's sao aplicadas no final
					continue;
				}

				if (!values.containsKey(col)) {
					continue;
				}
				
				// Only imported FK columns are remapped, so references to a renumbered parent key
				// follow its new value.
				if (MetadataInfo.getSingleton().isForeignKey(table, col)) {
					String foreignPrimaryKeyName = MetadataInfo.getSingleton().getPKName(table, col);
					
					Object replaceValue = FkUpdated.getSingleton().getByPKName(foreignPrimaryKeyName, columnValue);

					if (replaceValue != null) {
						columnValue = replaceValue;
					}

				}

				atributeValue(ps, i, col, columnValue);
				i++;
			}

			// PKs
			Map<String, Object> pkValues = values;
			for (String pk : primaryKeys.keySet()) {
				Object columnValue = pkValues.get(pk);
				
				String pkName = MetadataInfo.getSingleton().getPKName(table, pk);
				// The PK is remapped too, so the WHERE clause targets the row as it was actually
				// inserted.
				Object replaceValue = FkUpdated.getSingleton().getByPKName(pkName, columnValue);
				if(replaceValue!= null) {
					columnValue = replaceValue;
				}
				
				atributeValue(ps, i, pk, columnValue);
				i++;
			}

			ps.executeUpdate();

		} finally {
			EnvironmentUtil.close(ps);
		}
	}

	/**
	 * Reads the interrupt flag without clearing it. The sweep checks it once at its start, and
	 * each insert or update checks it once, so a long run stops between rows.
	 */
	private void checkInterruptState() {
		if (Thread.currentThread().isInterrupted()) {
			throw new IllegalStateException("Thread foi interrompida, abortando rotina de atualização de Dicionário de Dados");
		}
	}

	public interface PkChangeProcessor {
		public void process(String table, String column, Object value) throws Exception;
	}

	/**
	 * findRow returns the matching row or null, and checkExists treats any non-null result as the
	 * row existing.
	 */
	public interface ExistsChecker {
		public Map<String, Object> findRow(Map<String, Object> values) throws Exception;
	}

}
