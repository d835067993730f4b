/*
 * Checks a database against a list of table names read from a classpath resource and reports
 * tables that are missing, columns registered in TDDCAM that the table lacks, and tables without a
 * primary key. A single instance, created on the first getInstance call, loads the two
 * line-per-name resources once and keeps them as sorted sets. Each check builds its SQL for Oracle
 * or SQL Server depending on the flag, runs it on the caller's connection, and returns a TreeMap
 * from table name to a DiagnosticObjError holding one detail per problem. Each check passes only
 * its own statement to EnvironmentUtil.close in a finally block; the connection is left open for
 * the caller.
 */
package br.com.meldaria.skw.environment.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DataDictonaryHelper {
	/**
	 * Names every table the three checks examine; it fills tabelasParaDiagnostico.
	 */
	private static final String TABLELIST_FILENAME = "listaDeTabelasParaDiagnostico.txt";
	/**
	 * Names tables that getTabelasSemPk skips even when they have no primary key; it fills
	 * tabelasPkFacultativa.
	 */
	private static final String PKEXCEPTION_TABLELIST_FILENAME = "listaDeTabelasQnaoPrecisamDePK.txt";

	/**
	 * Set on the first successful getInstance call and returned by every later call.
	 */
	private static DataDictonaryHelper instance;
	private Set<String> tabelasParaDiagnostico;
	private Set<String> tabelasPkFacultativa;
	
	
	/**
	 * If either resource fails to load, the exception propagates and instance stays null, so the
	 * next getInstance call tries again.
	 */
	private DataDictonaryHelper() throws Exception {
		this.tabelasParaDiagnostico = getLinesAsSet(TABLELIST_FILENAME);
		this.tabelasPkFacultativa = getLinesAsSet(PKEXCEPTION_TABLELIST_FILENAME);
		
	}
	
	/**
	 * Each line is trimmed before it is added, and the TreeSet drops duplicates and iterates in
	 * sorted order, so " ABC " and "ABC" become one entry.
	 */
	private Set<String> getLinesAsSet(String resourceName) throws Exception{
		InputStream in = null;
		try{
			in = DataDictonaryHelper.class.getResourceAsStream(new StringBuilder("resources/").append(resourceName).toString());
			Set<String> set = new TreeSet<String>();
			// No charset is given, so the platform default charset decodes the file.
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while((line = bufReader.readLine()) != null) {
				set.add(line.trim());
			}
			return set;
		}finally{
			// Runs even when reading fails, so the stream is handed to close on every path.
			EnvironmentUtil.close(in);
		}
	}
	
	public static DataDictonaryHelper getInstance() throws Exception{
		if(instance==null){
			instance = new DataDictonaryHelper();
		}
		return instance;
	}
	
	
	/**
	 * Asks the catalogue which listed names exist and reports each listed name it did not return;
	 * with the list {A, B} and only A returned, the map holds B with one "Tabela não existe"
	 * detail.
	 */
	public Map<String, DiagnosticObjError> getTabelasInexistentes(Connection connection, boolean oracle)throws Exception{
		PreparedStatement ps = null;
		try{
			Map<String, DiagnosticObjError> mapObjError = new TreeMap<String, DiagnosticObjError>();
			StringBuilder query = new StringBuilder();
			if(oracle){
				// USER_TABLES covers only the connected user's schema, and the names are compared
				// with exact, case-sensitive Set.contains, so list entries must match the stored
				// case.
				query.append("SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME IN (");
			}else{
				query.append("SELECT name from sys.TABLES WHERE name IN (");
			}
			// Turns the set into a quoted, comma-separated list: {A, B} becomes 'A', 'B'.
			Iterator<String> iteTabs = tabelasParaDiagnostico.iterator(); 
			while(iteTabs.hasNext()){
				query.append("'");
				query.append(iteTabs.next());
				query.append("'");
				if(iteTabs.hasNext()){
					query.append(", ");
				}
			}
			query.append(" )");
			ps = connection.prepareStatement(query.toString());
			ResultSet rs = ps.executeQuery();
			Set<String> tabsFound = new TreeSet<String>();
			while(rs.next()){
				tabsFound.add(rs.getString(1));
			}
			DiagnosticObjError objError = null;
			for(String tab:tabelasParaDiagnostico){
				if(!tabsFound.contains(tab)){
					if(mapObjError.containsKey(tab)){
						objError = mapObjError.get(tab);
					}else{
						objError = new DiagnosticObjError(tab, DiagnosticObjError.Type.Tabela);
						mapObjError.put(tab, objError);
					}
					objError.addDeTail("Tabela não existe", new StringBuilder("É necessário criar a tabela ").append(tab).toString());
				}
			}
			return mapObjError;
		}finally{
			EnvironmentUtil.close(ps);
		}
	}
	
	/**
	 * Reads TDDCAM columns of listed tables whose TDDINS row has no NUINSTANCIAEXT or
	 * NUINSTANCIAPAI, whose ADICIONAL is 'N' or null and whose CALCULADO is 'N', and keeps those
	 * with no physical column of the same name, compared case-insensitively.
	 */
	public Map<String, DiagnosticObjError> getCamposInexistentes(Connection connection, boolean oracle)throws Exception{
		Map<String, DiagnosticObjError> mapObjError = new TreeMap<String, DiagnosticObjError>();
		StringBuilder query = new StringBuilder();
		if(oracle){
			query.append(" SELECT CAM.NOMETAB, CAM.NOMECAMPO FROM TDDCAM CAM  ");
			query.append(" INNER JOIN TDDINS INS ON (INS.NOMETAB = CAM.NOMETAB) ");
			query.append(" WHERE INS.NUINSTANCIAEXT IS NULL AND ");
			query.append(" INS.NUINSTANCIAPAI IS NULL ");
			query.append(" AND NVL(CAM.ADICIONAL,'N') = 'N' ");
			query.append(" AND CAM.CALCULADO = 'N'");
			query.append(" AND INS.NUINSTANCIAEXT IS NULL");
			// ALL_TAB_COLUMNS matches any schema the user can see, not only the user's own.
			query.append(" AND NOT EXISTS(SELECT 1 FROM ALL_TAB_COLUMNS COLS WHERE ");
			query.append(" 					UPPER(COLS.TABLE_NAME) = UPPER(CAM.NOMETAB) AND ");
			query.append(" 					UPPER(COLS.COLUMN_NAME) = UPPER(CAM.NOMECAMPO) ");
			query.append(" 				  )");
		}else{
			query.append(" SELECT CAM.NOMETAB, CAM.NOMECAMPO FROM TDDCAM CAM ");
			query.append(" INNER JOIN TDDINS INS ON (INS.NOMETAB = CAM.NOMETAB) WHERE");
			query.append(" ISNULL(CAM.ADICIONAL,'N') = 'N' AND INS.NUINSTANCIAEXT IS NULL");
			query.append(" AND CAM.CALCULADO = 'N'" );
			query.append(" AND INS.NUINSTANCIAPAI IS NULL");
			query.append(" AND NOT EXISTS( SELECT 1 ");
			query.append(" 				   FROM SYSOBJECTS O, SYSCOLUMNS C ");
			query.append(" 				   WHERE C.ID = O.ID ");
			query.append(" 						 AND UPPER(O.NAME) = UPPER(CAM.NOMETAB) ");
			query.append(" 						 AND UPPER(C.NAME) = UPPER(CAM.NOMECAMPO)");
			// XTYPE 'U' limits the match to user tables.
			query.append(" 						 AND O.XTYPE = 'U' ");
			query.append(" 				  )");
		}
		// Both dialects end their WHERE clause with a condition, so this filter can follow with
		// AND.
		query.append(" AND CAM.NOMETAB IN(");
		Iterator<String> iteTabs = tabelasParaDiagnostico.iterator();
		while(iteTabs.hasNext()){
			query.append("'");
			query.append(iteTabs.next());
			query.append("'");
			if(iteTabs.hasNext()){
				query.append(", ");
			}
		}
		query.append(" )");
		// Sorting by table name puts each table's rows together, so the lookup at the name change
		// runs once per table.
		query.append(" ORDER BY 1");
		Statement st = null;
		try{
			st = connection.createStatement();
			ResultSet rs = st.executeQuery(query.toString());
			DiagnosticObjError objError = null;
			
			String rsTabName = null;
			String currentTab = null;
			while(rs.next()){
				rsTabName = rs.getString(1);
				// On a new table name, reuse or create its entry; the containsKey check keeps one
				// entry per table even if rows were not adjacent. Rows (A,X), (A,Y), (B,Z) give A
				// two details and B one.
				if(!rsTabName.equals(currentTab)){
					currentTab = rsTabName;
					if(mapObjError.containsKey(currentTab)){
						objError = mapObjError.get(currentTab);
					}else{
						objError = new DiagnosticObjError(currentTab, DiagnosticObjError.Type.Tabela);
						mapObjError.put(currentTab, objError);
					}
				}
				objError.addDeTail(new StringBuilder("Coluna: ").append(rs.getString(2)).toString(), 
							new StringBuilder("É necessário criar, na tabela ").append(currentTab).append(", a coluna ").append(rs.getString(2)).toString() );			
			}
			return mapObjError;
		}finally{
			EnvironmentUtil.close(st);
		}
	}
	
	/**
	 * A listed table is reported when the query returns no row for it and it is not in the
	 * exemption set.
	 */
	public Map<String, DiagnosticObjError> getTabelasSemPk(Connection connection, boolean oracle)throws Exception{
		Map<String, DiagnosticObjError> mapObjError = new TreeMap<String, DiagnosticObjError>();
		StringBuilder query = new StringBuilder();
		if(oracle){
			query.append(" SELECT ");
			query.append("	 TABLE_NAME, ");
			query.append("	 COUNT(1) ");
			query.append(" FROM USER_CONSTRAINTS ");
			query.append(" WHERE ");
			// Constraint type 'P' marks primary keys in USER_CONSTRAINTS.
			query.append("   CONSTRAINT_TYPE = 'P' ");
			query.append("	 AND TABLE_NAME IN(");
		}else{
			query.append(" SELECT ");
			query.append("   OBJ.NAME, ");
			query.append("	 COUNT(COL.NAME)");
			query.append(" FROM ");
			query.append("	 sys.columns COL, ");
			query.append("	 sys.index_columns IDX, ");
			query.append("	 SYS.indexes IDS, ");
			query.append("	 sys.objects OBJ ");
			query.append(" WHERE ");
			query.append("	 COL.column_id = IDX.column_id ");
			query.append("	 AND COL.object_id = IDX.object_id ");
			query.append("	 AND IDX.index_id = IDS.index_id ");
			query.append("	 AND COL.object_id = IDS.object_id ");
			query.append("	 AND OBJ.object_id = COL.object_id ");
			// Keeps only columns of the index flagged as the primary key, so a table counts only
			// when it has one.
			query.append("	 AND IDS.is_primary_key = 1 ");
			query.append("	 AND OBJ.NAME IN (");
		}
		//configura a lista de tabelas
		Iterator<String> iteTabs = tabelasParaDiagnostico.iterator();
		while(iteTabs.hasNext()){
			query.append("'");
			query.append(iteTabs.next());
			query.append("'");
			if(iteTabs.hasNext()){
				query.append(", ");
			}
		}
		query.append("	)");
		if(oracle){
			query.append(" GROUP BY TABLE_NAME ");
			query.append(" HAVING COUNT(1) > 0 ");
			query.append(" ORDER BY 1 ");
		}else{
			query.append(" GROUP BY OBJ.NAME ");
			query.append(" HAVING COUNT(1) > 0 ");
			query.append(" ORDER BY 1 ");
		}
		Statement st = null;
		try{
			st = connection.createStatement();
			ResultSet rs = st.executeQuery(query.toString());
			DiagnosticObjError objError = null;
			Set<String> tabsComPk = new TreeSet<String>();
			while(rs.next()){
				tabsComPk.add(rs.getString(1));
				
			}
			for(String tab: tabelasParaDiagnostico){
				// The exemption set is checked here, after the query, so exempt tables are still
				// queried but never reported.
				if(!tabsComPk.contains(tab) && !tabelasPkFacultativa.contains(tab)){
					if(mapObjError.containsKey(tab)){
						objError = mapObjError.get(tab);
					}else{
						objError = new DiagnosticObjError(tab, DiagnosticObjError.Type.Tabela);
						mapObjError.put(tab, objError);
					}
					objError.addDeTail("Tabela não possui PK", new StringBuilder("É necessário criar a 'Primary key' da tabela ").append(tab).toString());	
				}				
			}
			return mapObjError;
		}finally{
			EnvironmentUtil.close(st);
		}
	}
}
