/*
 * Reads the scripts of one NUMOS from SCRIPT.AL_SCRIPT and turns each row into a DBScript.
 * queryScripts builds the SELECT with the text column chosen by the filter's database type, binds
 * NUMOS as the only parameter and, when asked, limits the rows to EMTESTE = 'N'. Rows come ordered
 * by occurrence and then by the three script numbers. Each row's blob is read fully, rows with
 * null or empty text are skipped, and any text that fails the database-specific end pattern aborts
 * the whole query. DbExportByNumOsFilter carries the NUMOS, the database type and the
 * test-inclusion flag.
 */
package br.com.meldaria.skw.environment.exporter.bynumos;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;

public class DbScriptQueryByNumOs {
	
	private static final int BUFFER = 1024;

	private DbScriptQueryByNumOs() {
	}
	
	public static List<DBScript> queryScripts(Connection connection, DbExportByNumOsFilter expFilter) {
		List<DBScript> scripts = new ArrayList<DBScript>();
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append("\n  NUMSCRIPT, ");
		sql.append("\n	NUMSCRIPT_1, ");
		sql.append("\n	NUMSCRIPT_2, ");
		sql.append("\n	DTALTER, ");
		sql.append("\n	NOMESCRIPT, ");
		sql.append("\n	AUTOR, ");
		sql.append("\n	OBJETIVO, ");
		sql.append("\n	NUMOS, ");
		if (expFilter.getDbType().isAnOracle()) {
			sql.append("\n	TEXTO_ORA AS INSTRUCAOSQL, ");
		} else {
			sql.append("\n	TEXTO_SQL AS INSTRUCAOSQL, ");
		}
		sql.append("\n	CODOCOR AS MGEOCOR, ");
		sql.append("\n	EMTESTE, ");
		sql.append("\n	NVL(NOMETABELA, ''), ");
		sql.append("\n	TIPOOBJETO, ");
		sql.append("\n	EXECUTAR, ");
		sql.append("\n	NOMEOBJETO, ");
		// REQUER is the highest CODOCOR below this row's CODOCOR among non-test scripts anywhere
		// in the table, or 0 when there is none; for example, with non-test occurrences 5 and 8
		// and a row at occurrence 10, REQUER is 8.
		sql.append("\n	NVL((SELECT MAX(SC2.CODOCOR) ");
		sql.append("\n		FROM SCRIPT.AL_SCRIPT SC2 ");
		sql.append("\n		WHERE SC2.CODOCOR < SC.CODOCOR	");
		sql.append("\n			  AND SC2.EMTESTE = 'N'");
		sql.append("\n		GROUP BY 1");
		sql.append("\n	), 0) AS REQUER	");
		sql.append("\n FROM ");
		sql.append("\n	SCRIPT.AL_SCRIPT SC ");
		sql.append("\n WHERE ");
		sql.append("\n  NUMOS = ? ");
		// Bind values are kept in placeholder order and bound from index 1, as JDBC numbers
		// parameters.
		Collection<Object> params = new ArrayList<Object>();
		params.add(expFilter.numOs);
		if(!expFilter.isIncluiEmTeste()) {
			sql.append("\n	AND SC.EMTESTE = 'N' ");
		}
		sql.append("\n ORDER BY ");
		sql.append("\n 		MGEOCOR, NUMSCRIPT, NUMSCRIPT_1, NUMSCRIPT_2 ");

		PreparedStatement ps = null;
		ResultSet rs = null;
		InputStream in = null;
		try {
			ps = connection.prepareStatement(sql.toString());
			int i = 1;
			for (Object param : params) {
				ps.setObject(i, param);
				i++;
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				// column 9 holds the script text (INSTRUCAOSQL) for the selected database type
				Blob blob = rs.getBlob(9);
				if (blob == null) {
					continue;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[BUFFER];
				in = blob.getBinaryStream();
				int n = 0;
				// read returns -1 only at end of stream, so this copies the whole blob in chunks
				// of at most BUFFER bytes.
				while ((n = in.read(buf)) >= 0) {
					baos.write(buf, 0, n);
				}
				in.close();
				// The bytes are decoded with the platform default charset.
				String instSQL = new String(baos.toByteArray());
				// Rows whose text getEmptyAsNull reports as empty are dropped silently instead of
				// failing.
				if (StringUtils.getEmptyAsNull(instSQL) != null) {
					DBScript script = new DBScript();
					if (expFilter.getDbType().isAnOracle()) {
						script.setConexao("ORCL");
					} else {
						script.setConexao("SQLSERVER");
					}
					StringBuilder numScript = new StringBuilder();
					// The script number joins the three numeric columns with dashes, e.g. 12, 0
					// and 3 give "12-0-3"; getInt yields 0 for a SQL NULL.
					numScript.append(rs.getInt(1));
					numScript.append("-");
					numScript.append(rs.getInt(2));
					numScript.append("-");
					numScript.append(rs.getInt(3));
					script.setNumScript(numScript.toString());
					script.setDtAlter(rs.getTimestamp(4));
					script.setNome(rs.getString(5));
					script.setAutor(rs.getString(6));
					script.setObjetivo(rs.getString(7));
					script.setNroOS(rs.getBigDecimal(8));
					// Validation runs before the remaining columns are read, and a single invalid
					// script ends the whole query through the RuntimeException wrapper below.
					if (!isValidSQLInstruction(instSQL, expFilter.getDbType())) {
						StringBuilder errMsg = new StringBuilder();
						errMsg.append("Erro ao validar instrução do script ");
						errMsg.append(expFilter.getDbType().getDbDescription());
						errMsg.append(" Nro: ");
						errMsg.append(script.getNumScript());
						System.out.println(errMsg.toString());
						throw new IllegalStateException(errMsg.toString());
					}
					script.setScript(instSQL);
					script.setOcorrencia(rs.getBigDecimal(10));
					// Only "S", in any case, marks a script as in test; null or any other value
					// gives false.
					script.setEmTeste("S".equalsIgnoreCase(rs.getString(11)));
					script.setNomeTabela(rs.getString(12));
					script.setTipoObjeto(rs.getString(13));
					script.setExecutar(rs.getString(14));
					script.setNomeObjeto(rs.getString(15));
					script.setRequer(rs.getBigDecimal(16));
					scripts.add(script);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Erro ao exportar scripts da base de dados repositório", e);
		} finally {
			EnvironmentUtil.close(rs);
			EnvironmentUtil.close(ps);
		}
		return scripts;
	}

	/**
	 * Blank text is accepted; otherwise find means the end pattern of the chosen database family
	 * may occur anywhere in the text, not necessarily across all of it.
	 */
	private static boolean isValidSQLInstruction(String sql, DBType dbType) {
		if (sql == null || "".equals(sql.trim())) {
			return true;
		}
		Matcher m = null;
		if (dbType.isAnOracle()) {
			m = DBScript.ORACLE_END_SQL_PATTERN.matcher(sql);
		} else {
			m = DBScript.MSSQL_END_SQL_PATTERN.matcher(sql);
		}
		return m.find();
	}
	
	public static class DbExportByNumOsFilter {
		private boolean incluiEmTeste;
		private DBType dbType;
		private long numOs;

		public DbExportByNumOsFilter(long numOs, DBType dbType) {
			// This constructor includes scripts still in test by default.
			this(numOs, dbType, true);
		}
		public DbExportByNumOsFilter(long numOs, DBType dbType, boolean incluiEmTeste) {
			this.numOs = numOs;
			this.dbType = dbType;
			this.incluiEmTeste = incluiEmTeste;
		}
		
		
		public boolean isIncluiEmTeste() {
			return incluiEmTeste;
		}
		public DBType getDbType() {
			return dbType;
		}
		public long getNumOs() {
			return numOs;
		}
	}
}
