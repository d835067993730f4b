/*
 * Builds the SQL text used to read and write a set of metadata tables (instances, tables, fields,
 * field properties and options, instance and field links, controls, events, access items, scripts
 * and i18n texts), and runs a few statements directly over a JDBC connection. Most read queries
 * drop rows whose ADICIONAL is neither null nor 'N', and add a LIBERADO filter when
 * apenasItensLiberados is on. Each insert and update writes CONTROLE = '0', resetaColunaControle
 * first sets CONTROLE = '1' on eligible rows, and limpaObjetosObsoletos deletes rows still at '1'.
 * A row survives cleanup only if one of these statements rewrites it between those two calls. The
 * getNextNu* methods give new ids as MAX + 1 below a fixed ceiling.
 */
package br.com.meldaria.skw.environment.builder.dd;

import br.com.meldaria.skw.environment.upd.db.DBChecker;
import br.com.meldaria.skw.environment.upd.dd.MetadataConsts;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Holds only static members; callers prepare or execute the returned strings themselves and bind
 * each '?' in the order the text lists it.
 */
public class DDSqlHelper {

	private DDSqlHelper(){
		
	}
	
	/**
	 * Read once at class load by Boolean.getBoolean, so it is true only when the system property
	 * equals "true" in any letter case. Every query method reads it when called, so reassigning
	 * this public field changes queries built afterwards.
	 */
	public static boolean apenasItensLiberados = Boolean.getBoolean("datadictionary.apenas.liberados");
	
	/**
	 * Each instance row comes with its parent's name rather than its parent number, so callers can
	 * link instances by name.
	 */
	public static String queryInstances() throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("\n SELECT ");
		sql.append("\n     INS.NOMEINSTANCIA, ");
		sql.append("\n     INS.NOMETAB, ");
		// The CASE gives null for root instances, and the correlated subquery also gives null when
		// NUINSTANCIAPAI points at no existing row.
		sql.append("\n     CASE WHEN INS.NUINSTANCIAPAI IS NOT NULL THEN ");
		sql.append("\n         (SELECT ");
		sql.append("\n         	INSPAI.NOMEINSTANCIA");
		sql.append("\n          FROM ");
		sql.append("\n         	TDDINS INSPAI");
		sql.append("\n          WHERE ");
		sql.append("\n         	INSPAI.NUINSTANCIA = INS.NUINSTANCIAPAI) ");
		sql.append("\n     ELSE ");
		sql.append("\n        NULL ");
		sql.append("\n     END AS INSTANCIAPAI, ");
		sql.append("\n     INS.DESCRINSTANCIA, ");
		// EXPRESSAO is read as a string of at most 4000 characters rather than in its stored
		// column type.
		sql.append("\n     CAST (INS.EXPRESSAO AS VARCHAR(4000)) AS EXPRESSAO, ");
		sql.append("\n     INS.RESOURCEID, ");
		sql.append("\n     INS.RAIZ, ");
		sql.append("\n     INS.FILTRO, ");
		sql.append("\n     INS.ATIVO, ");
		sql.append("\n     INS.NOMESCRIPTCHAVE ");
		sql.append("\n FROM ");
		sql.append("\n     TDDINS INS ");
		sql.append("\n WHERE ");
		// Rows marked ADICIONAL with any value other than 'N' are left out; a null counts as not
		// additional.
		sql.append("\n     (ADICIONAL IS NULL OR ADICIONAL = 'N')");
		// With the flag on, rows with LIBERADO null still pass; only values other than 'S' are
		// excluded.
		if(apenasItensLiberados){
			sql.append("\n     AND (LIBERADO IS NULL OR LIBERADO = 'S') ");
		}
		return sql.toString();
	}
	
	/**
	 * The numbering field comes back as its name, not its NUCAMPO number.
	 */
	public static String queryTables() throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("\n SELECT ");
		sql.append("\n     TAB.NOMETAB, ");
		sql.append("\n     TAB.DESCRTAB, ");
		sql.append("\n     TAB.TIPONUMERACAO, ");
		// Yields null when NUCAMPONUMERACAO is null or matches no field.
		sql.append("\n     (SELECT NOMECAMPO FROM TDDCAM WHERE NUCAMPO = TAB.NUCAMPONUMERACAO) AS CAMPONUMERACAO ");
		sql.append("\n FROM ");
		sql.append("\n     TDDTAB TAB ");
		sql.append("\n WHERE ");
		sql.append("\n     (ADICIONAL IS NULL OR ADICIONAL = 'N')");
		if(apenasItensLiberados){
			sql.append("\n     AND (LIBERADO IS NULL OR LIBERADO = 'S') ");
		}
		return sql.toString();
	}
	
	/**
	 * Returns every TDDCAM column, so the result set's columns follow the table's current schema
	 * and callers that read by name depend on it.
	 */
	public static String queryFields() throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("\n SELECT ");
		sql.append("\n     * ");
		sql.append("\n FROM ");
		sql.append("\n	 TDDCAM CAM ");
		sql.append("\n WHERE ");
		sql.append("\n     (ADICIONAL IS NULL OR ADICIONAL = 'N')");
		if(apenasItensLiberados){
			sql.append("\n     AND (LIBERADO IS NULL OR LIBERADO = 'S') ");
		}
		return sql.toString();
	}
	
	/**
	 * Each property row is keyed by table and field name through the join, so properties of fields
	 * excluded by the filter are dropped as well.
	 */
	public static String queryFieldProperties() throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("\n SELECT ");
		sql.append("\n		CAM.NOMETAB, ");
		sql.append("\n		CAM.NOMECAMPO, ");
		sql.append("\n		PCO.NOME, ");
		sql.append("\n		PCO.VALOR ");
		sql.append("\n FROM ");
		sql.append("\n		TDDPCO PCO ");
		sql.append("\n INNER JOIN ");
		sql.append("\n		TDDCAM CAM ON CAM.NUCAMPO = PCO.NUCAMPO ");
		sql.append("\n WHERE ");
		// Only the field row is checked for ADICIONAL; TDDPCO rows are filtered only on LIBERADO,
		// and only when the flag is on.
		sql.append("\n		(CAM.ADICIONAL IS NULL OR CAM.ADICIONAL = 'N')");
		if(apenasItensLiberados){
			sql.append("\n		AND (PCO.LIBERADO IS NULL OR PCO.LIBERADO = 'S')");
			sql.append("\n		AND (CAM.LIBERADO IS NULL OR CAM.LIBERADO = 'S') ");
		}
		return sql.toString();
	}
	
	/**
	 * Same shape as queryFieldProperties: options are keyed by table and field name, with LIBERADO
	 * checked on both the option and its field when the flag is on.
	 */
	public static String queryFieldOptions() throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("\n SELECT ");
		sql.append("\n		CAM.NOMETAB, ");
		sql.append("\n		CAM.NOMECAMPO, ");
		sql.append("\n		OPC.VALOR, ");
		sql.append("\n		OPC.OPCAO, ");
		sql.append("\n		OPC.ORDEM, ");
		sql.append("\n		OPC.PADRAO ");
		sql.append("\n FROM ");
		sql.append("\n		TDDOPC OPC ");
		sql.append("\n INNER JOIN ");
		sql.append("\n		TDDCAM CAM ON CAM.NUCAMPO = OPC.NUCAMPO ");
		sql.append("\n WHERE ");
		sql.append("\n		(CAM.ADICIONAL IS NULL OR CAM.ADICIONAL = 'N')");
		if(apenasItensLiberados){
			sql.append("\n		AND (OPC.LIBERADO IS NULL OR OPC.LIBERADO = 'S')");
			sql.append("\n		AND (CAM.LIBERADO IS NULL OR CAM.LIBERADO = 'S') ");
		}
		return sql.toString();
	}
	
	/**
	 * Adds origin and destination instance names to all TDDLIG columns, which include the
	 * NUINSTORIG and NUINSTDEST numbers themselves.
	 */
	public static String queryInstRelationship() throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("\n SELECT ");
		sql.append("\n     (SELECT NOMEINSTANCIA FROM TDDINS INS WHERE INS.NUINSTANCIA = LIG.NUINSTORIG) AS FROMINSTANCE, ");
		sql.append("\n     (SELECT NOMEINSTANCIA FROM TDDINS INS WHERE INS.NUINSTANCIA = LIG.NUINSTDEST) AS TOINSTANCE, ");
		sql.append("\n     LIG.* ");
		sql.append("\n FROM ");
		sql.append("\n     TDDLIG LIG ");
		sql.append("\n WHERE ");
		sql.append("\n		(LIG.ADICIONAL IS NULL OR LIG.ADICIONAL = 'N')");
		if(apenasItensLiberados){
			sql.append("\n		AND (LIG.LIBERADO IS NULL OR LIG.LIBERADO = 'S') ");
		}
		return sql.toString();
	}
	
	/**
	 * Takes two parameters, origin instance number then destination instance number, and returns
	 * the paired field names for that link. This query applies neither the ADICIONAL nor the
	 * LIBERADO filter.
	 */
	public static String queryRelationshipFields() throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append(" "
				+ "SELECT "
				+ "     (SELECT NOMECAMPO FROM TDDCAM CAM WHERE CAM.NUCAMPO = LGC.NUCAMPOORIG) AS LOCALNAME, "
				+ "     (SELECT NOMECAMPO FROM TDDCAM CAM WHERE CAM.NUCAMPO = LGC.NUCAMPODEST) AS TARGETNAME "
				+ " FROM "
				+ "     TDDLGC LGC "
				+ " WHERE "
				+ "     LGC.NUINSTORIG = ? AND "
				+ "     LGC.NUINSTDEST = ? ");
		return sql.toString();
	}
	
	/**
	 * Lists controls together with the ONCLICK of their event as URL.
	 */
	public static String queryControls() throws Exception{
		StringBuilder sql = new StringBuilder();
		sql.append("\n SELECT ");
		sql.append("\n   NUCONTROLE, ");
		sql.append("\n   DESCRCONTROLE, ");
		sql.append("\n   TIPOCONTROLE, ");
		sql.append("\n   TIPOFILHOS, ");
		sql.append("\n   NOME, ");
		// A scalar subquery: null when the control has no TRDEVE row, and a database error if one
		// control has more than one.
		sql.append("\n   (	SELECT ");
		sql.append("\n 			ONCLICK ");
		sql.append("\n 		FROM ");
		sql.append("\n 			TRDEVE E ");
		sql.append("\n 		WHERE ");
		sql.append("\n 			C.NUCONTROLE = E.NUCONTROLE ");
		sql.append("\n 	) AS URL ");
		sql.append("\n FROM  ");
		sql.append("\n   TRDCON C ");
		sql.append("\n WHERE ");
		sql.append("\n		(C.ADICIONAL IS NULL OR C.ADICIONAL = 'N')");
		if(apenasItensLiberados){
			sql.append("\n		AND (C.LIBERADO IS NULL OR C.LIBERADO = 'S') ");
		}
		
		return sql.toString();
	}
	
	/**
	 * One parameter, NUCONTROLE; no ADICIONAL filter is applied, only LIBERADO when the flag is
	 * on.
	 */
	public static String queyControlsProperties() throws Exception{
		
		StringBuilder sql = new StringBuilder();
		sql.append("\n SELECT ");
		sql.append("\n 	  NOME, ");
		sql.append("\n 	  VALOR ");
		sql.append("\n FROM ");
		sql.append("\n 	  TRDPCO PCO");
		sql.append("\n WHERE ");
		sql.append("\n 	  PCO.NUCONTROLE = ? ");
		if(apenasItensLiberados){
			sql.append("\n    AND (PCO.LIBERADO IS NULL OR PCO.LIBERADO = 'S')");
		}
		
		return sql.toString();
	}
	
	/**
	 * TDDIAC gets no ADICIONAL filter, so without the flag every row is returned.
	 */
	public static String queryAcessItem() throws Exception{
		
		StringBuilder sql = new StringBuilder();
		sql.append("\n SELECT ");
		sql.append("\n 		IDACESSO, ");
		sql.append("\n 		SIGLA, ");
		sql.append("\n 		SEQUENCIA, ");
		sql.append("\n 		DESCRICAO ");
		sql.append("\n FROM ");
		sql.append("\n 		TDDIAC IAC");
		
		// WHERE is appended only here because it is the sole condition; with the flag off the
		// query has no WHERE clause.
		if(apenasItensLiberados){
			sql.append("\n WHERE ");
			sql.append("\n 		IAC.LIBERADO IS NULL OR IAC.LIBERADO = 'S'");
		}
		return sql.toString();
	}
	
	/**
	 * Each row names the parent control (FROMCTRL), the child (TOCTRL) and the child's ORDEM,
	 * resolving both numbers to names through TRDCON.
	 */
	public static String queryControlRelationship() throws Exception{
		
		StringBuilder sql = new StringBuilder();
		sql.append("\n SELECT ");
		sql.append("\n 	(	SELECT  ");
		sql.append("\n 			NOME ");
		sql.append("\n 		FROM  ");
		sql.append("\n 			TRDCON O ");
		sql.append("\n 		WHERE ");
		sql.append("\n 			F.NUCONTROLE = O.NUCONTROLE ");
		sql.append("\n 	) AS FROMCTRL, ");
		sql.append("\n 	(	SELECT  ");
		sql.append("\n 			NOME ");
		sql.append("\n 		FROM  ");
		sql.append("\n 			TRDCON D ");
		sql.append("\n 		WHERE ");
		sql.append("\n 			F.NUCONTROLEFILHO = D.NUCONTROLE ");
		sql.append("\n 	) AS TOCTRL, ");
		sql.append("\n 	F.ORDEM");
		sql.append("\n FROM ");
		sql.append("\n 	TRDFCO F ");
		sql.append("\n WHERE ");
		sql.append("\n    (F.ADICIONAL IS NULL OR F.ADICIONAL = 'N')");
		if(apenasItensLiberados){
			sql.append("\n    AND (F.LIBERADO IS NULL OR F.LIBERADO = 'S')");
		}
		return sql.toString();
	}
	
	
	
	/**
	 * Returns all scripts with no filter of any kind; the flag has no effect here.
	 */
	public static String querySystemScripts() {
		
		StringBuilder sql = new StringBuilder();
		sql.append("\n	SELECT  ");
		sql.append("\n 		NOME, ");
		sql.append("\n 		TIPO, ");
		sql.append("\n 		CONTEUDO ");
		sql.append("\n	FROM  ");
		sql.append("\n 		TRDSCP ");
		
		return sql.toString();
	}
	
	/**
	 * Returns every i18n row unfiltered, with the flag ignored as in querySystemScripts.
	 */
	public static String getQueryItemI18n() {
		StringBuilder sql = new StringBuilder();
		sql.append("\n	SELECT  ");
		sql.append("\n 		CHAVE, ");
		sql.append("\n 		LOCALE, ");
		sql.append("\n 		TEXTO ");
		sql.append("\n	FROM  ");
		sql.append("\n 		TDDI18N ");
		
		return sql.toString();
		
	}
	
	/**
	 * The marking half of the cleanup cycle. First it empties four tables, then, for each table in
	 * MetadataConsts.delOrder, it adds CONTROLE if absent and sets it to '1' on eligible rows.
	 * Later inserts and updates reset touched rows to '0', and limpaObjetosObsoletos removes
	 * whatever stays at '1'.
	 */
	public static void resetaColunaControle(Connection connection) throws Exception{
		
		StringBuilder sql = new StringBuilder();
		Statement st = null;
		try {
			st = connection.createStatement();
			
			//deleções de tabelas obsoletas
			for(String table : new String[] {"TRDFIL", "TRDTEL", "TRDCAM", "TRDGRD"}) {
				// Any failure here, such as a table that does not exist, is swallowed, so one
				// missing table does not stop the rest of the method.
				try {
					sql.append("DELETE FROM ").append(table);
					st.executeUpdate(sql.toString());
				}catch(Exception ignored) {
					
				}
				// Clears the buffer whether the delete succeeded or not, so the next table name is
				// not appended onto the previous statement.
				sql.setLength(0);
			}
			
			
			// The shared Statement and buffer are reused across tables; the buffer must be empty
			// at the top of each pass, which the reset at the loop end ensures.
			for (String tableName : MetadataConsts.delOrder) {
				
				// Adds the marker column on first run; on later runs the column exists and only
				// the UPDATE below runs.
				if (!DBChecker.columnExists("CONTROLE", tableName, connection)) {
					sql.append("ALTER TABLE ").append(tableName);
					sql.append("\n ADD CONTROLE ");
					
					// Chooses the column type by product name. For an Oracle database the
					// statement becomes "ALTER TABLE T ADD CONTROLE VARCHAR(1)", and for any other
					// database "CHAR(1)".
					boolean isOracle = connection.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") > -1;
					if (isOracle)
						sql.append("VAR");
					
					sql.append("CHAR(1)");					
					st.executeUpdate(sql.toString());
					sql.setLength(0);
				}
				// The buffer is empty at this point in both branches, since the ALTER branch
				// resets it after executing.
				sql.append("\n UPDATE \n");
				sql.append(tableName);
				sql.append("\n SET CONTROLE = '1'");
				sql.append("\n WHERE ");
				// Rows already at 'X' or 'Z' keep their value, so they are never marked and
				// cleanup never deletes them.
				sql.append("\n	(CONTROLE IS NULL OR CONTROLE NOT IN ('X', 'Z') ) ");
				// The ADICIONAL condition is added only when the table has that column, so rows
				// with ADICIONAL = 'S' stay unmarked and survive cleanup.
				if(DBChecker.columnExists("ADICIONAL", tableName, connection)) {
					sql.append("\n 	AND (ADICIONAL IS NULL OR  ADICIONAL <> 'S') ");	
				}
				
				st.execute(sql.toString());
				sql.setLength(0);
			}
		}finally {
			EnvironmentUtil.close(st);
		}
		
	}

	/**
	 * The sweeping half of the cycle: deletes every row still at CONTROLE = '1' in each table of
	 * MetadataConsts.delOrder, in that list's order. It must run after resetaColunaControle and
	 * the writes; calling it without a prior marking deletes only rows already at '1'.
	 */
	public static void limpaObjetosObsoletos(Connection connection) throws Exception{
		StringBuilder sql = new StringBuilder();
		Statement st = null;
		
		try {
			st = connection.createStatement();
			// Unlike resetaColunaControle, a failure on any table propagates and stops the loop,
			// leaving later tables untouched.
			for (String tableName : MetadataConsts.delOrder) {
				sql.setLength(0);
				// Builds, for example, " DELETE TDDCAM WHERE CONTROLE = '1' ", with no FROM
				// keyword.
				sql.append(" DELETE ").append(tableName);
				sql.append(" WHERE ");
				sql.append("	CONTROLE = '1' ");
				// executeUpdate returns the affected row count, which is only printed to standard
				// output.
				int qtd = st.executeUpdate(sql.toString());
				System.out.println(tableName+ ": " + qtd + " linhas deletadas.");
			}
			
			
		}finally {
			EnvironmentUtil.close(st);
		}
		
	}

	/**
	 * Bound with NOMETAB; any returned row means the table already exists, which selects between
	 * getInsertTableSql and getUpdateTableSql.
	 */
	public static String getQueryTableExists() {
		return "SELECT 1 FROM TDDTAB WHERE NOMETAB = ? ";
	}

	/**
	 * Parameters are NOMETAB, DESCRTAB, TIPONUMERACAO; CONTROLE is fixed at '0' so the row
	 * survives cleanup.
	 */
	public static String getInsertTableSql() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO TDDTAB ");
		sql.append("	(NOMETAB, DESCRTAB, TIPONUMERACAO, CONTROLE) ");
		sql.append(" VALUES ");
		sql.append(" 	( ?, ?, ?, '0' )");
		return sql.toString();
	}

	/**
	 * Key goes last: DESCRTAB, TIPONUMERACAO, then NOMETAB. NUCAMPONUMERACAO is not touched here;
	 * getUpdateSequenceField sets it separately.
	 */
	public static String getUpdateTableSql() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE TDDTAB SET ");
		sql.append(" 	DESCRTAB = ? ,  ");
		sql.append(" 	TIPONUMERACAO = ?, ");
		sql.append(" 	CONTROLE = '0' ");
		sql.append(" WHERE ");
		sql.append(" 	NOMETAB = ?  ");
		return sql.toString();
	}
	
	/**
	 * Exact, case-sensitive match against six names: "TDDCAM" gives true, while "tddcam" and
	 * "TDDPCO" give false. These six are the tables whose own read query above checks their
	 * ADICIONAL column.
	 */
	public static boolean controlaAdicional(String nomeTab) {
		for (String table : new String[]{"TRDFCO", "TDDCAM", "TDDTAB", "TRDCON","TDDINS","TDDLIG"}) {
			if(table.equals(nomeTab))
				return true;
		}
		return false;
	}

	/**
	 * Parameters are NOMETAB then NOMECAMPO; returns that field's NUCAMPO.
	 */
	public static String getQueryNucampo(){
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" 	NUCAMPO ");
		sql.append(" FROM ");
		sql.append(" 	TDDCAM ");
		sql.append(" WHERE ");
		sql.append(" 	NOMETAB = ?");
		sql.append(" 	AND NOMECAMPO = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are NUCAMPONUMERACAO then NOMETAB. CONTROLE is left as it is.
	 */
	public static String getUpdateSequenceField() {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ");
		sql.append("	TDDTAB ");
		sql.append("SET ");
		sql.append("	NUCAMPONUMERACAO = ? ");
		sql.append("WHERE ");
		sql.append("	NOMETAB = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are NUCAMPO then VALOR, the pair that identifies an option and that
	 * getUpdateFieldOption also matches on.
	 */
	public static String getExistsFieldOption() {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" 	1 ");
		sql.append(" FROM ");
		sql.append(" 	TDDOPC ");
		sql.append(" WHERE ");
		sql.append(" 	NUCAMPO = ? ");
		sql.append(" 	AND VALOR = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are NUCAMPO, VALOR, OPCAO, ORDEM, PADRAO, in that order.
	 */
	public static String getInsertFieldOption() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO ");
		sql.append(" 	TDDOPC");
		sql.append(" 		(NUCAMPO, VALOR, OPCAO, ORDEM, PADRAO, CONTROLE)");
		sql.append(" 	VALUES");
		sql.append(" 		(? , ? , ?, ?, ?,  '0')");
		return sql.toString();
	}

	/**
	 * Parameters are OPCAO, ORDEM, PADRAO, then the key NUCAMPO and VALOR last.
	 */
	public static String getUpdateFieldOption() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE TDDOPC SET ");
		sql.append(" 	OPCAO = ?, ");
		sql.append(" 	ORDEM = ?, ");
		sql.append(" 	PADRAO = ?, ");
		sql.append(" 	CONTROLE = '0' ");
		sql.append(" WHERE ");
		sql.append(" 	NUCAMPO = ? ");
		sql.append(" 	AND VALOR = ? ");
		return sql.toString();
	}

	/**
	 * Gives the next free field number as MAX + 1, counting only numbers below 9999990000. If the
	 * largest number below that is 41, it returns 42.
	 */
	public static BigDecimal getNextNuCampo(Connection connection) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" 	MAX(NUCAMPO) +1");
		sql.append(" FROM ");
		sql.append(" 	TDDCAM ");
		sql.append(" WHERE ");
		// Rows at or above 9999990000 are ignored, so numbers in that range never raise the
		// result.
		sql.append(" 	NUCAMPO < 9999990000");
		Statement st = null;
		ResultSet rs = null;
		
		BigDecimal nextNucampo = null;
		try {
			st = connection.createStatement();
			rs = st.executeQuery(sql.toString());
			// An aggregate query always yields one row; with no qualifying rows MAX is SQL NULL,
			// which getBigDecimal returns as null.
			if(rs.next()) {
				nextNucampo = rs.getBigDecimal(1);
			}
		}finally {
			EnvironmentUtil.close(rs);
			EnvironmentUtil.close(st);
		}
		
		// For an empty table, or one whose numbers all sit at or above the ceiling, numbering
		// starts at 1.
		if(nextNucampo == null) {
			return BigDecimal.ONE;
		}
		
		return nextNucampo;
	}

	/**
	 * Same MAX + 1 scheme as getNextNuCampo, over TDDINS.NUINSTANCIA with the same ceiling and the
	 * same fallback to 1.
	 */
	public static BigDecimal getNextNuInstancia(Connection connection) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" 	MAX(NUINSTANCIA) +1");
		sql.append(" FROM ");
		sql.append(" 	TDDINS ");
		sql.append(" WHERE ");
		sql.append(" 	NUINSTANCIA < 9999990000");
		
		Statement st = null;
		ResultSet rs = null;
		BigDecimal nextNuInstancia = null;
		
		try {
			st = connection.createStatement();
			rs = st.executeQuery(sql.toString());
			
			if(rs.next()) {
				nextNuInstancia = rs.getBigDecimal(1);
			}
		}finally {
			EnvironmentUtil.close(rs);
			EnvironmentUtil.close(st);
		}
		
		if(nextNuInstancia == null) {
			return BigDecimal.ONE;
		}
		
		return nextNuInstancia;
	}

	/**
	 * Same MAX + 1 scheme over TRDCON.NUCONTROLE, returning 1 when no number below 9999990000
	 * exists.
	 */
	public static BigDecimal getNextNuControle(Connection connection) throws Exception{
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" 	MAX(NUCONTROLE) +1");
		sql.append(" FROM ");
		sql.append(" 	TRDCON ");
		sql.append(" WHERE ");
		sql.append(" 	NUCONTROLE < 9999990000");
		
		Statement st = null;
		ResultSet rs = null;
		BigDecimal nextNucontrole = null;
		
		try {
			st = connection.createStatement();
			rs = st.executeQuery(sql.toString());
			
			if(rs.next()) {
				nextNucontrole = rs.getBigDecimal(1);
			}
		}finally {
			EnvironmentUtil.close(rs);
			EnvironmentUtil.close(st);
		}
		
		if(nextNucontrole == null) {
			return BigDecimal.ONE;
		}
		
		return nextNucontrole;
	}

	/**
	 * Takes 14 parameters in the order of the column list, from NUCAMPO to ORDEM; NUCAMPO is
	 * expected from getNextNuCampo for new fields.
	 */
	public static String getInsertField() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO TDDCAM ");
		sql.append("  (");
		sql.append("	 NUCAMPO, ");
		sql.append("	 NOMETAB, ");
		sql.append("	 NOMECAMPO, ");
		sql.append("	 DESCRCAMPO, ");
		sql.append("	 TIPCAMPO, ");
		sql.append("	 EXPRESSAO, ");
		sql.append("	 TIPOAPRESENTACAO, ");
		sql.append("	 CALCULADO, ");
		sql.append("	 PERMITEPESQUISA, ");
		sql.append("	 PERMITEPADRAO, ");
		sql.append("	 VISIVELGRIDPESQUISA, ");
		sql.append("	 APRESENTACAO, ");
		sql.append("	 TAMANHO, ");
		sql.append("	 ORDEM, ");
		sql.append("	 CONTROLE ");
		sql.append("  )");
		sql.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '0')");
		return sql.toString();
	}

	/**
	 * Takes 11 SET parameters, DESCRCAMPO to ORDEM, then NUCAMPO as the 12th. NOMETAB and
	 * NOMECAMPO are not changed.
	 */
	public static String getUpdateField() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE TDDCAM SET ");
		sql.append("	 DESCRCAMPO = ?, ");
		sql.append("	 TIPCAMPO = ?, ");
		sql.append("	 EXPRESSAO = ?, ");
		sql.append("	 TIPOAPRESENTACAO = ?, ");
		sql.append("	 CALCULADO = ?, ");
		sql.append("	 PERMITEPESQUISA = ?, ");
		sql.append("	 PERMITEPADRAO = ?, ");
		sql.append("	 VISIVELGRIDPESQUISA = ?, ");
		sql.append("	 APRESENTACAO = ?, ");
		sql.append("	 TAMANHO = ?, ");
		sql.append("	 ORDEM = ?, ");
		sql.append("	 CONTROLE = '0'");
		sql.append(" WHERE ");
		sql.append("	 NUCAMPO = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are NUCAMPO then NOME; a row means the property exists and getUpdateFieldProperty
	 * applies.
	 */
	public static String getExistsFieldProperty() {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" 	1 ");
		sql.append(" FROM ");
		sql.append(" 	TDDPCO ");
		sql.append(" WHERE ");
		sql.append(" 	NUCAMPO = ? ");
		sql.append(" 	AND NOME = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are NUCAMPO, NOME, VALOR.
	 */
	public static String getInsertFieldProperty() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO ");
		sql.append(" 	TDDPCO");
		sql.append(" 		(NUCAMPO, NOME, VALOR, CONTROLE)");
		sql.append(" 	VALUES");
		sql.append(" 		(? , ? , ?, '0')");
		return sql.toString();
	}

	/**
	 * VALOR first, then the key pair NUCAMPO and NOME.
	 */
	public static String getUpdateFieldProperty() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE TDDPCO SET ");
		sql.append(" 	VALOR = ?, ");
		sql.append(" 	CONTROLE = '0' ");
		sql.append(" WHERE ");
		sql.append(" 	NUCAMPO = ? ");
		sql.append(" 	AND NOME = ? ");
		return sql.toString();
	}

	/**
	 * Returns NUINSTANCIA rather than a constant, so the caller gets the number needed by
	 * getUpdateInstance and the link statements.
	 */
	public static String getExistsInstance() {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" 	NUINSTANCIA");
		sql.append("  FROM");
		sql.append("  	TDDINS");
		sql.append("  WHERE");
		sql.append("  	NOMEINSTANCIA = ?");
		return sql.toString();
	}

	/**
	 * Takes 10 parameters in the column order shown. NUINSTANCIAPAI is not among them;
	 * getUpdateParentInstance sets it afterwards.
	 */
	public static String getInsertInstance() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO");
		sql.append(" 	TDDINS(");
		sql.append(" 		NUINSTANCIA,");
		sql.append(" 		NOMEINSTANCIA,");
		sql.append(" 		DESCRINSTANCIA,");
		sql.append(" 		NOMETAB,");
		sql.append(" 		EXPRESSAO,");
		sql.append(" 		RESOURCEID,");
		sql.append(" 		RAIZ,");
		sql.append(" 		FILTRO,");
		sql.append(" 		ATIVO,");
		sql.append(" 		NOMESCRIPTCHAVE,");
		sql.append(" 		CONTROLE");
		sql.append(" 	) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '0' )");
		return sql.toString();
	}

	/**
	 * Eight SET parameters from DESCRINSTANCIA to NOMESCRIPTCHAVE, then NUINSTANCIA. The name and
	 * the parent link are left unchanged.
	 */
	public static String getUpdateInstance() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE ");
		sql.append("	TDDINS");
		sql.append(" SET ");
		sql.append(" 		DESCRINSTANCIA = ?,");
		sql.append(" 		NOMETAB = ?,");
		sql.append(" 		EXPRESSAO = ?,");
		sql.append(" 		RESOURCEID = ?,");
		sql.append(" 		RAIZ = ?,");
		sql.append(" 		FILTRO = ?,");
		sql.append(" 		ATIVO = ?,");
		sql.append(" 		NOMESCRIPTCHAVE = ?,");
		sql.append(" 		CONTROLE = '0' ");
		sql.append(" WHERE ");
		sql.append(" 		NUINSTANCIA = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are NUINSTANCIAPAI then NUINSTANCIA. CONTROLE is not touched, so this alone does
	 * not keep a row from cleanup.
	 */
	public static String getUpdateParentInstance() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE ");
		sql.append(" 	TDDINS ");
		sql.append(" SET ");
		sql.append(" 	NUINSTANCIAPAI = ? ");
		sql.append(" WHERE ");
		sql.append(" 	NUINSTANCIA = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are origin then destination instance numbers; a link is identified by that pair
	 * alone.
	 */
	public static String getExistsInstanceRelationship() {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" 	1 ");
		sql.append(" FROM ");
		sql.append(" 	TDDLIG ");
		sql.append(" WHERE ");
		sql.append(" 	NUINSTORIG = ? ");
		sql.append(" 	AND NUINSTDEST = ? ");
		return sql.toString();
	}

	/**
	 * Takes 8 parameters: the two instance numbers followed by TIPLIGACAO through EXCLUIR.
	 */
	public static String getInsertInstanceRelationship() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO");
		sql.append(" 	TDDLIG(");
		sql.append(" 		NUINSTORIG,");
		sql.append(" 		NUINSTDEST,");
		sql.append(" 		TIPLIGACAO,");
		sql.append(" 		CONDICAO,");
		sql.append(" 		EXPRESSAO,");
		sql.append(" 		INSERIR,");
		sql.append(" 		ALTERAR,");
		sql.append(" 		EXCLUIR,");
		sql.append(" 		CONTROLE");
		sql.append(" 	) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, '0' )");
		return sql.toString();
	}

	/**
	 * Six attribute parameters first, then NUINSTORIG and NUINSTDEST.
	 */
	public static String getUpdInstanceRelationship() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE TDDLIG SET");
		sql.append(" 	TIPLIGACAO	= ?,");
		sql.append(" 	CONDICAO	= ?,");
		sql.append(" 	EXPRESSAO	= ?,");
		sql.append(" 	INSERIR 	= ?,");
		sql.append(" 	ALTERAR	= ?,");
		sql.append(" 	EXCLUIR	= ?,");
		sql.append(" 	CONTROLE	= '0' ");
		sql.append(" WHERE ");
		sql.append(" 	NUINSTORIG 		= ? ");
		sql.append(" 	AND NUINSTDEST 	= ? ");
		return sql.toString();
	}

	/**
	 * All four columns form the key, so existence means the exact field pairing is already stored.
	 */
	public static String getExistsFieldsRelationship() {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" 	1 ");
		sql.append(" FROM ");
		sql.append(" 	TDDLGC ");
		sql.append(" WHERE ");
		sql.append(" 	NUINSTORIG = ? ");
		sql.append(" 	AND NUINSTDEST = ? ");
		sql.append(" 	AND NUCAMPOORIG = ? ");
		sql.append(" 	AND NUCAMPODEST = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are NUINSTORIG, NUINSTDEST, NUCAMPOORIG, NUCAMPODEST.
	 */
	public static String getInsertFieldsRelationship() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO");
		sql.append(" 	TDDLGC(");
		sql.append(" 		NUINSTORIG,");
		sql.append(" 		NUINSTDEST,");
		sql.append(" 		NUCAMPOORIG,");
		sql.append(" 		NUCAMPODEST,");
		sql.append(" 		CONTROLE");
		sql.append(" 	) ");
		sql.append(" VALUES( ?, ?, ?, ?, '0' ) ");
		return sql.toString();
	}
	
	/**
	 * Every column is part of the key, so the only change is CONTROLE = '0', which keeps an
	 * existing pairing from being deleted by cleanup.
	 */
	public static String getUpdFieldsRelationship() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE");
		sql.append(" 	TDDLGC");
		sql.append(" SET ");
		sql.append(" 	CONTROLE = '0'");
		sql.append(" WHERE ");
		sql.append(" 	NUINSTORIG 	= ?");
		sql.append(" 	AND NUINSTDEST 	= ?");
		sql.append(" 	AND NUCAMPOORIG = ?");
		sql.append(" 	AND NUCAMPODEST	= ?");
		
		return sql.toString();
	}

	/**
	 * Finds a field by instance instead of table name: parameters are NUINSTANCIA then NOMECAMPO,
	 * and the join maps the instance to its NOMETAB.
	 */
	public static String getQueryNucampoFromInstance() {
		StringBuilder sql = new StringBuilder();
		sql.append("\n	SELECT ");
		sql.append("\n		NUCAMPO  ");
		sql.append("\n	FROM ");
		sql.append("\n		TDDCAM C ");
		sql.append("\n	INNER JOIN ");
		sql.append("\n		TDDINS I ON (I.NOMETAB = C.NOMETAB) ");
		sql.append("\n	WHERE ");
		sql.append("\n		I.NUINSTANCIA = ? ");
		sql.append("\n		AND C.NOMECAMPO = ? ");
		return sql.toString();
	}

	/**
	 * Looks a control up by NOME; the number it returns keys getUpdateControl and the event,
	 * property and child statements.
	 */
	public static String getNuControleQuery() {
		StringBuilder sql = new StringBuilder();
		sql.append("\n	SELECT ");
		sql.append("\n		NUCONTROLE ");
		sql.append("\n	FROM ");
		sql.append("\n		TRDCON ");
		sql.append("\n	WHERE ");
		sql.append("\n		NOME = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are NUCONTROLE, NOME, DESCRCONTROLE, TIPOCONTROLE, TIPOFILHOS.
	 */
	public static String getInsertControl() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO ");
		sql.append(" 	TRDCON(");
		sql.append(" 		NUCONTROLE,");
		sql.append(" 		NOME,");
		sql.append(" 		DESCRCONTROLE,");
		sql.append(" 		TIPOCONTROLE,");
		sql.append(" 		TIPOFILHOS,");
		sql.append(" 		CONTROLE ");
		sql.append(" 	) VALUES ( ?, ?, ?, ?, ?, '0' ) ");
		return sql.toString();
	}

	/**
	 * Keyed by NUCONTROLE, so NOME is rewritten too; the four SET values come first and NUCONTROLE
	 * last.
	 */
	public static String getUpdateControl() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE TRDCON SET ");
		sql.append(" 	NOME = ?,");
		sql.append(" 	DESCRCONTROLE = ?,");
		sql.append(" 	TIPOCONTROLE = ?,");
		sql.append(" 	TIPOFILHOS = ?,");
		sql.append(" 	CONTROLE = '0' ");
		sql.append(" WHERE ");
		sql.append(" 	NUCONTROLE = ?");
		return sql.toString();
	}

	/**
	 * Keyed by NUCONTROLE alone, matching the one-event-per-control assumption of the URL subquery
	 * in queryControls.
	 */
	public static String getExistsEventCtrl() {
		return "SELECT 1 FROM TRDEVE WHERE NUCONTROLE = ?";
	}

	/**
	 * Parameters are NUCONTROLE then ONCLICK.
	 */
	public static String getInsertEventCtrl() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO");
		sql.append("	TRDEVE(");
		sql.append("		NUCONTROLE,");
		sql.append("		ONCLICK, ");
		sql.append("		CONTROLE ");
		sql.append("	)");
		sql.append("	VALUES(");
		sql.append("		?,");
		sql.append("		?, ");
		sql.append("		'0' ");
		sql.append("	)");
		return sql.toString();
	}

	/**
	 * ONCLICK first, then NUCONTROLE.
	 */
	public static String getUpdEventCtrl() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE TRDEVE SET ");
		sql.append("	ONCLICK = ? ,");
		sql.append("	CONTROLE = '0' ");
		sql.append(" WHERE ");
		sql.append(" 	NUCONTROLE = ?");
		return sql.toString();
	}

	/**
	 * Parameters are NUCONTROLE then NOME.
	 */
	public static String getExistsCtrlProperty() {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" 	1 ");
		sql.append(" FROM ");
		sql.append(" 	TRDPCO ");
		sql.append(" WHERE  ");
		sql.append(" 	NUCONTROLE = ? ");
		sql.append(" 	AND NOME = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are NUCONTROLE, NOME, VALOR.
	 */
	public static String getInsertCtrlProperty() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO");
		sql.append(" 	TRDPCO(");
		sql.append(" 		NUCONTROLE,");
		sql.append(" 		NOME,");
		sql.append(" 		VALOR, ");
		sql.append(" 		CONTROLE ");
		sql.append(" 	)");
		sql.append(" 	VALUES(");
		sql.append(" 		?,");
		sql.append(" 		?,");
		sql.append(" 		?,");
		sql.append(" 		'0' ");
		sql.append(" 	)");
		return sql.toString();
	}

	/**
	 * VALOR first, then NUCONTROLE and NOME.
	 */
	public static String getUpdateCtrlProperty() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE TRDPCO SET ");
		sql.append(" 	VALOR = ? , ");
		sql.append(" 	CONTROLE = '0' ");
		sql.append(" WHERE");
		sql.append(" 	NUCONTROLE = ? ");
		sql.append(" 	AND NOME = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are the parent NUCONTROLE then NUCONTROLEFILHO.
	 */
	public static String getExistsControlRelationship() {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append("	1");
		sql.append(" FROM ");
		sql.append("	TRDFCO ");
		sql.append(" WHERE ");
		sql.append(" 	NUCONTROLE = ? ");
		sql.append(" 	AND NUCONTROLEFILHO = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are parent number, child number, ORDEM.
	 */
	public static String getInsertControlRelationship() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO");
		sql.append(" 	TRDFCO(");
		sql.append(" 		NUCONTROLE, NUCONTROLEFILHO, ORDEM, CONTROLE");
		sql.append(" 	)VALUES( ?, ?, ?, '0' ) ");
		return sql.toString();
	}

	/**
	 * ORDEM first, then the parent and child numbers.
	 */
	public static String getUpdateControlRelationship() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE TRDFCO SET ");
		sql.append(" 	 ORDEM = ?, ");
		sql.append(" 	 CONTROLE = '0' ");
		sql.append(" WHERE ");
		sql.append(" 	 NUCONTROLE = ?  ");
		sql.append(" 	 AND NUCONTROLEFILHO = ?");
		return sql.toString();
	}

	/**
	 * An access item is identified by IDACESSO plus SIGLA.
	 */
	public static String getExistsAcessItem() {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append("	1");
		sql.append(" FROM ");
		sql.append("	TDDIAC");
		sql.append(" WHERE");
		sql.append(" 	IDACESSO = ? ");
		sql.append(" 	AND SIGLA = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are IDACESSO, SIGLA, SEQUENCIA, DESCRICAO.
	 */
	public static String getInsertAcessItem() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO");
		sql.append(" 	TDDIAC(");
		sql.append(" 		IDACESSO, SIGLA, SEQUENCIA, DESCRICAO, CONTROLE");
		sql.append(" 	)VALUES( ?, ?, ?, ?, '0' ) ");
		return sql.toString();
	}

	/**
	 * SEQUENCIA and DESCRICAO first, then the key IDACESSO and SIGLA.
	 */
	public static String getUpdateAcessItem() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE TDDIAC SET ");
		sql.append("	SEQUENCIA  = ?, ");
		sql.append("	DESCRICAO = ? , ");
		sql.append("	CONTROLE = '0' ");
		sql.append(" WHERE ");
		sql.append("	IDACESSO = ? ");
		sql.append(" 	AND SIGLA = ? ");
		return sql.toString();
	}

	/**
	 * A script is identified by NOME plus TIPO.
	 */
	public static String getExistsSystemScript() {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append("	1");
		sql.append(" FROM ");
		sql.append("	TRDSCP");
		sql.append(" WHERE");
		sql.append(" 	NOME = ? ");
		sql.append(" 	AND TIPO = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are NOME, TIPO, CONTEUDO.
	 */
	public static String getInsertSystemScript() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO");
		sql.append(" 	TRDSCP(");
		sql.append(" 		NOME, TIPO, CONTEUDO, CONTROLE");
		sql.append(" 	)VALUES( ?, ?, ?, '0' ) ");
		return sql.toString();
	}

	/**
	 * CONTEUDO first, then NOME and TIPO.
	 */
	public static String getUpdateSystemScript() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE ");
		sql.append("	TRDSCP");
		sql.append(" SET ");
		sql.append("	CONTEUDO = ?, ");
		sql.append("	CONTROLE = '0' ");
		sql.append(" WHERE");
		sql.append(" 	NOME = ? ");
		sql.append(" 	AND TIPO = ? ");
		return sql.toString();
	}

	/**
	 * A text is identified by CHAVE plus LOCALE, so each key holds one text per locale.
	 */
	public static String getExistsI18n() {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append("	1");
		sql.append(" FROM ");
		sql.append("	TDDI18N");
		sql.append(" WHERE");
		sql.append(" 	CHAVE = ? ");
		sql.append(" 	AND LOCALE = ? ");
		return sql.toString();
	}

	/**
	 * Parameters are CHAVE, LOCALE, TEXTO.
	 */
	public static String getInsertI18n() {
		StringBuilder sql = new StringBuilder();
		sql.append(" INSERT INTO");
		sql.append(" 	TDDI18N(");
		sql.append(" 		CHAVE, LOCALE, TEXTO, CONTROLE");
		sql.append(" 	)VALUES( ?, ?, ?, '0' ) ");
		return sql.toString();
	}

	/**
	 * TEXTO first, then CHAVE and LOCALE.
	 */
	public static String getUpdateI18n() {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE ");
		sql.append("	TDDI18N");
		sql.append(" SET ");
		sql.append("	TEXTO = ? ,");
		sql.append("	CONTROLE = '0'");
		sql.append(" WHERE");
		sql.append(" 	CHAVE = ? ");
		sql.append(" 	AND LOCALE = ? ");
		return sql.toString();
	}

}
