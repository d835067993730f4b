/*
 * Removes data-dictionary metadata rows flagged as obsolete, with CONTROLE = 'Z', and warns about
 * obsolete items that are still referenced. markAllAsObsolete flags every row with CONTROLE = 'X'
 * in each dictionary table as 'Z'. deleteObsoletes then clears dependent TRDCFC rows and deletes
 * flagged rows from child tables before parent tables. Some tables get extra NOT EXISTS guards so
 * that a flagged row is kept while a non-obsolete row still points at it. Finally it runs a
 * vendor-specific query and passes any rows it returns to the message handler as one warning.
 */
package br.com.meldaria.skw.environment.pkgextension.metadata;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class ObsoleteDDController {
	/**
	 * Tables listed parents first; deletion walks this array backwards so children go before the
	 * rows they reference, while flagging walks it forwards.
	 */
	private static final String[] DD_TABLES_PARENT_ORDER = new String[] { "TDDTAB", "TDDCAM", "TDDOPC", "TDDPCO", "TDDIAC", "TDDINS", "TDDLIG", "TDDLGC", "TRDCON", "TRDPCO", "TRDFCO", "TRDEVE" };
	/**
	 * Extra WHERE fragments per table, each starting with " AND"; ${TABLE} is a placeholder later
	 * replaced by the table name or an alias. Tables without an entry are deleted on CONTROLE
	 * alone.
	 */
	private static Map<String, String> obsoleteWhere;

	static {
		obsoleteWhere = new HashMap<String, String>();

		StringBuilder clause = new StringBuilder();

		clause.append(" AND NOT EXISTS (");
		clause.append("\t\tSELECT ");
		clause.append("\t\t\t1 ");
		clause.append("\t\tFROM ");
		clause.append("\t\t\tTDDCAM C ");
		clause.append("\t\tWHERE ");
		clause.append("\t\t\tC.NOMETAB = ${TABLE}.NOMETAB ");
		clause.append("\t\t\tAND C.CONTROLE <> 'Z' )");
		obsoleteWhere.put("TDDTAB", clause.toString());
		// Reuses the builder; without clearing it, the next table's clause would also contain this
		// one.
		clause.setLength(0);

		clause.append(" AND NOT EXISTS (");
		clause.append("\t\tSELECT ");
		clause.append("\t\t\t1 ");
		clause.append("\t\tFROM ");
		clause.append("\t\t\tTDDOPC O ");
		clause.append("\t\tWHERE ");
		clause.append("\t\t\tO.NUCAMPO = ${TABLE}.NUCAMPO ");
		clause.append("\t\t\tAND O.CONTROLE <> 'Z' )");
		clause.append(" AND NOT EXISTS (");
		clause.append("\t\tSELECT ");
		clause.append("\t\t\t1 ");
		clause.append("\t\tFROM ");
		clause.append("\t\t\tTDDPCO P ");
		clause.append("\t\tWHERE ");
		clause.append("\t\t\tP.NUCAMPO = ${TABLE}.NUCAMPO ");
		clause.append("\t\t\tAND P.CONTROLE <> 'Z' )");
		clause.append(" AND NOT EXISTS (");
		clause.append("\t\tSELECT ");
		clause.append("\t\t\t1 ");
		clause.append("\t\tFROM ");
		clause.append("\t\t\tTDDLGC L");
		clause.append("\t\tWHERE ");
		clause.append("\t\t\t(L.NUCAMPOORIG = ${TABLE}.NUCAMPO OR L.NUCAMPODEST = ${TABLE}.NUCAMPO)");
		clause.append("\t\t\tAND L.CONTROLE <> 'Z' )");
		// A field row stays while any non-obsolete option (TDDOPC), TDDPCO row or link-field row
		// (as origin or destination) still uses its NUCAMPO.
		obsoleteWhere.put("TDDCAM", clause.toString());
		clause.setLength(0);

		clause.append(" AND NOT EXISTS (");
		clause.append("\t\tSELECT ");
		clause.append("\t\t\t1 ");
		clause.append("\t\tFROM ");
		clause.append("\t\t\tTDDLIG L");
		clause.append("\t\tWHERE ");
		clause.append("\t\t\t(L.NUINSTORIG = ${TABLE}.NUINSTANCIA OR L.NUINSTDEST = ${TABLE}.NUINSTANCIA)");
		clause.append("\t\t\tAND L.CONTROLE <> 'Z' )");
		// An instance stays while any live link names it as origin or destination instance.
		obsoleteWhere.put("TDDINS", clause.toString());
		clause.setLength(0);

		clause.append(" AND NOT EXISTS (");
		clause.append("\t\tSELECT ");
		clause.append("\t\t\t1 ");
		clause.append("\t\tFROM ");
		clause.append("\t\t\tTRDFCO F");
		clause.append("\t\tWHERE ");
		clause.append("\t\t\t(F.NUCONTROLE = ${TABLE}.NUCONTROLE OR F.NUCONTROLEFILHO = ${TABLE}.NUCONTROLE)");
		clause.append("\t\t\tAND F.CONTROLE <> 'Z' )");
		// A control stays while any live TRDFCO row refers to it as the control or as the child
		// control.
		obsoleteWhere.put("TRDCON", clause.toString());

	}

	public static void deleteObsoletes(MsgHandler msgHandler, Connection connection) throws Exception {

		Statement stmt = connection.createStatement();
		try {

		// Remove campos que ainda estejam configurados para uso com controles que serão
		// excluídos
		StringBuilder delTrdCfc = new StringBuilder();
		delTrdCfc.append(" DELETE ");
		delTrdCfc.append(" \t TRDCFC");
		delTrdCfc.append(" WHERE ");
		// Uses the same obsolete test as the TRDCON deletion, with the alias CON, so only TRDCFC
		// rows of controls that will really be deleted are removed; String.replace swaps the
		// literal placeholder.
		delTrdCfc.append("   NUCONTROLE IN (SELECT NUCONTROLE FROM TRDCON CON WHERE CON.CONTROLE = 'Z'" + obsoleteWhere.get("TRDCON").replace("${TABLE}", "CON") + ")");
		stmt.executeUpdate(delTrdCfc.toString());

		// With 12 tables, i runs from 11 (TRDEVE) down to 0 (TDDTAB).
		for (int i = DD_TABLES_PARENT_ORDER.length - 1; i > -1; i--) {
			String table = DD_TABLES_PARENT_ORDER[i];
			StringBuilder sql = new StringBuilder();
			sql.append("DELETE ");
			sql.append(table);
			sql.append(" WHERE ");
			sql.append(" \t${TABLE}.CONTROLE = 'Z' ");
			if (obsoleteWhere.containsKey(table)) {
				sql.append(obsoleteWhere.get(table));
			}
			// replaceAll takes a regex, so $, { and } must be escaped to match the placeholder
			// literally; this also qualifies CONTROLE with the table name.
			stmt.executeUpdate(sql.toString().replaceAll("\\$\\{TABLE\\}", table));
		}

		// Any product name without "ORACLE" falls through to the SQL Server script.
		String dbVendor = connection.getMetaData().getDatabaseProductName().toUpperCase();
		String sqlAviso = null;
		
		if (dbVendor.indexOf("ORACLE") > -1) {
			sqlAviso = FileUtil.readStream(ObsoleteDDController.class.getResourceAsStream("resources/orcl_QueryMetadataObsoletosNaoDeletados.sql"));
		} else {
			sqlAviso = FileUtil.readStream(ObsoleteDDController.class.getResourceAsStream("resources/msSql_QueryMetadataObsoletosNaoDeletados.sql"));
		}

		ResultSet rs = stmt.executeQuery(sqlAviso);

		StringBuilder aviso = new StringBuilder();
		// Each row contributes only its first column as one line of the warning.
		while (rs.next()) {
			aviso.append("\n");
			aviso.append(rs.getString(1));
		}

		// The warning is shown only when the query returned at least one row.
		if (aviso.length() > 0) {
			aviso.insert(0, "[AVISO] Seguem abaixo algumas informações de itens de extensão obsoletos que estão vinculado ao dicionário de dados do sistema: \n");
			aviso.append("\n\n");
			msgHandler.showMsg(MsgHandler.MsgType.WARN, aviso.toString());
		}

		} finally {
			EnvironmentUtil.close(stmt);
		}
	}

	public static void main(String[] args) throws Exception {
		// Builds a SQL Server data source, runs the cleanup with the default message handler and
		// closes the connection in finally, even when the cleanup throws.
		Connection connection = null;
		try {
			DataSource ds = new DataSource();
			ds.setHost("203.0.113.10");
			ds.setDbType(DBType.MS_SQLSERVER);
			ds.setSidInstance("developer");
			ds.setUser("dbuser");
			ds.setPass("<password>");
			ds.setDatabaseName("JAVATESTE");

			connection = ds.getConnection();

			ObsoleteDDController.deleteObsoletes(new DefaultMsgHandler(), connection);

		} finally {
			EnvironmentUtil.close(connection);
		}
	}

	public static void markAllAsObsolete(Connection connection) throws Exception {
		Statement stmt = null;
		// Each table gets its own statement, which is closed before moving to the next table; rows
		// with other CONTROLE values are left untouched.
		for (String table : DD_TABLES_PARENT_ORDER) {
			try {
				StringBuilder sql = new StringBuilder();
				sql.append("UPDATE ");
				sql.append(table);
				sql.append(" SET ");
				sql.append("\tCONTROLE = 'Z' ");
				sql.append(" WHERE ");
				sql.append(" \tCONTROLE = 'X' ");

				stmt = connection.createStatement();
				stmt.executeUpdate(sql.toString());
			} finally {
				EnvironmentUtil.close(stmt);
			}
		}
	}

}
