package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.exception.EnvironmentException;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBScriptParser {

	// A script block starts with a "/* Requer|Conexao ..." header and ends with a "/" or "GO" terminator line
	private static final String REGEX_BLOCK = "^(\\s*)/\\*(\\s*)(?:Requer|Conexao).*?^(\\s*)(/\\s*$|GO\\b)";
	/**
	 * Set only by parse(File, ParseVisitor) and never cleared, so later parse calls on the same
	 * instance still notify it; when null, no callback is made.
	 */
	private ParseVisitor visitor;
	/**
	 * Case-insensitive, so "meldaria." and "Meldaria." prefixes are rewritten too.
	 */
	private static final Pattern MELDARIA_OWNER_PATTERN = Pattern.compile("MELDARIA\\.", Pattern.CASE_INSENSITIVE);

	/**
	 * Returns the text to execute for one parsed script; the DataSource decides whether the SQL
	 * Server rewrites apply, and the connection is used only for the existence lookup.
	 */
	public static String adaptSql(DBScript script, Connection conn, DataSource dataSource) throws SQLException {
		String sql = script.getScript().replace("\r\n", "\n");

		if (dataSource.isMSSQLType()) {
			// The rewrite is skipped when the connected user is MELDARIA in any case, since the
			// prefix already names that user.
			if (!dataSource.getUser().equalsIgnoreCase("MELDARIA")) {
				String owner = new StringBuilder().append(dataSource.getUser()).append(".").toString();
				Matcher m = MELDARIA_OWNER_PATTERN.matcher(sql);
				// Each spelling that is found is replaced everywhere by String.replace; with user
				// "APP", "meldaria.TAB" and "MELDARIA.TAB" both become "APP.TAB".
				while (m.find()) {
					sql = sql.replace(m.group(), owner);
				}

				sql = sql.replaceAll("MELDARIA\\.", new StringBuilder().append(dataSource.getDatabaseName()).append(".").toString());
			}
			// This is a substring test against the joined list, so any fragment of it also passes,
			// such as "VIEW" or "TRIG". A null TipoObjeto skips this step.
			if (script.getTipoObjeto() != null && "PROCEDURE-TRIGGER-VIEW-FUNCTION".indexOf(script.getTipoObjeto()) > -1) {
				// Group 1 is the verb. The alternation tries CREATE first, so for "create or
				// replace view V1" it backtracks to the third branch and group 1 is "create or
				// replace". Without MULTILINE the ^ anchors only at the start of the whole text.
				Pattern pRegex = Pattern.compile("^\\s*(CREATE|ALTER|CREATE\\s+OR\\s+REPLACE)\\s+(PROCEDURE|TRIGGER|VIEW|FUNCTION)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

				Matcher m = pRegex.matcher(sql);
				if (m.find()) {
					// SQL Server has no CREATE OR REPLACE: use ALTER when the object already exists
					StringBuffer buf = new StringBuffer(sql);
					// The type was only checked as a substring above, so a fragment such as "TRIG"
					// reaches databaseObjectExists, which throws IllegalArgumentException for any
					// type it does not list.
					if (databaseObjectExists(script, conn)) {
						buf.replace(m.start(1), m.end(1), "ALTER");
					} else {
						buf.replace(m.start(1), m.end(1), "CREATE");
					}
					sql = buf.toString();
				}
			}
		}
		// Runs for Oracle as well, so the terminator line copied into the script text by process
		// is dropped before execution.
		sql = removeTerminadorScript(sql);

		return sql;
	}

	/**
	 * "/" or "GO" in any case matches on any line, not only the first.
	 */
	private static Pattern regex = Pattern.compile("^(\\s*)(/|GO\\b)\\s*$",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);

	/**
	 * Returns everything before the first line that holds only "/" or "GO" plus whitespace, and
	 * drops that line's leading whitespace too. "SELECT 1 FROM DUAL\n/\n" gives "SELECT 1 FROM
	 * DUAL\n"; text with no such line comes back unchanged.
	 */
	public static String removeTerminadorScript(String sql) {
		Matcher regexMatcher = regex.matcher(sql.toString());
		if (regexMatcher.find()) {
			return sql.toString().substring(0, regexMatcher.start());
		}
		return sql;
	}

	private Pattern pattern;

	public DBScriptParser() {
		// MULTILINE anchors the header and the terminator to line starts, DOTALL lets .*? cross
		// lines, and the reluctant quantifier ends each block at the nearest terminator after its
		// header.
		pattern = Pattern.compile(REGEX_BLOCK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
	}

	public List<DBScript> parse(File file, ParseVisitor visitor) throws Exception {
		this.visitor = visitor;
		return parse(file);
	}

	public List<DBScript> parse(String fileContent) throws Exception {
		return process(fileContent);
	}

	public List<DBScript> parse(File file) throws Exception {
		try {
			// An IOException is rethrown as a plain Exception carrying only the file's path; the
			// original cause is not attached.
			String fileContent = new StringBuilder().append(FileUtil.readFile(file)).append(" ").toString();

			return process(fileContent);
		} catch (IOException e) {
			throw new Exception(new StringBuilder().append("N\u00e3o foi poss\u00edvel ler o arquivo ").append(file.getAbsolutePath()).toString());
		}
	}

	/**
	 * Each regex match is one block. Text between matches, including comments that do not start
	 * with Requer or Conexao, is skipped without any error.
	 */
	private List<DBScript> process(String script) throws Exception {
		List<DBScript> list = new ArrayList<>();

		Matcher matcher = pattern.matcher(script);

		while (matcher.find()) {
			String block = matcher.group();

			int headerBeginIndex = block.indexOf("/*") + 2;
			int headerEndIndex = block.indexOf("*/");
			String header = block.substring(headerBeginIndex, headerEndIndex);

			DBScript dbScript = new DBScript();

			// The header is split on "\n" only; a trailing "\r" from CRLF files is removed later
			// by trim.
			StringTokenizer st = new StringTokenizer(header, "\n");

			while (st.hasMoreTokens()) {
				String line = st.nextToken();

				if ("".equals(line.trim())) {
					continue;
				}

				int index = line.indexOf(":");

				// Every non-blank header line must contain a colon, or the whole parse aborts. The
				// value starts after the first colon, so "Objetivo: a: b" keeps "a: b".
				if (index == -1) {
					throw new Exception(new StringBuilder().append("A linha ").append(line).append(" n\u00e3o parece estar no formato correto.").toString());
				}

				String name = line.substring(0, index).trim();
				String value = line.substring(index + 1).trim();

				// Names are compared case-insensitively and unknown names are ignored. Requer,
				// Nro. O.S. and Ocorrencia go through BigDecimal and throw NumberFormatException
				// on non-numeric values.
				if ("Requer".equalsIgnoreCase(name)) {
					dbScript.setRequer(new BigDecimal(value));
				} else if ("Conexao".equalsIgnoreCase(name)) {
					dbScript.setConexao(value);
				} else if ("Data".equalsIgnoreCase(name)) {
					SimpleDateFormat dateFormat = DBScript.getDateFormat();
					try {
						Timestamp ts = new Timestamp(dateFormat.parse(value).getTime());
						dbScript.setDtAlter(ts);
					} catch (Exception e) {
						StringBuilder err = new StringBuilder();
						err.append("Erro ao parsear data do script ");
						// The script number appears in this message only when a Num.Script line
						// came before the Data line in the header.
						if (dbScript.getNumScript() != null) {
							err.append(dbScript.getNumScript());
						}
						err.append(" valor '");
						err.append(value);
						err.append("' padr\u00e3o ");
						err.append(dateFormat.toString());

						throw new EnvironmentException(err.toString(), e);
					}
				} else if ("Num.Script".equalsIgnoreCase(name)) {
					dbScript.setNumScript(value);
				} else if ("Nro. O.S.".equalsIgnoreCase(name)) {
					dbScript.setNroOS(new BigDecimal(value));
				} else if ("Nome".equalsIgnoreCase(name)) {
					dbScript.setNome(value);
				} else if ("Status".equalsIgnoreCase(name)) {
					dbScript.setStatus(value);
				} else if ("Objetivo".equalsIgnoreCase(name)) {
					dbScript.setObjetivo(value);
				} else if ("NomeObjeto".equalsIgnoreCase(name)) {
					dbScript.setNomeObjeto(value);
				} else if ("TipoObjeto".equalsIgnoreCase(name)) {
					dbScript.setTipoObjeto(value);
				} else if ("NomeTabela".equalsIgnoreCase(name)) {
					dbScript.setNomeTabela(value);
				} else if ("Ocorrencia".equalsIgnoreCase(name)) {
					dbScript.setOcorrencia(new BigDecimal(value));
				} else if ("Autor".equalsIgnoreCase(name)) {
					dbScript.setAutor(value);
				} else if ("WGE".equalsIgnoreCase(name)) {
					dbScript.setWge(value);
				} else if ((name != null) && (name.toUpperCase().startsWith("EXECUTA"))) {
					dbScript.setExecutar(value);
				}
			}

			int startScript = headerEndIndex + 2;

			if (block.length() > startScript) {
				dbScript.setScript(block.substring(startScript));
				list.add(dbScript);

				// The visitor is called in file order, after each script has been added to the
				// result.
				if (visitor != null) {
					visitor.visit(dbScript);
				}
			}
		}

		return list;
	}

	public static void main(String[] args) throws Exception {
		DBScriptParser p = new DBScriptParser();
		p.parse(new File(""));
	}

	/**
	 * Returns true when the dictionary lookup for the script's TipoObjeto finds at least one row.
	 * NomeObjeto is upper-cased; NomeTabela is upper-cased on Oracle and bound as given on SQL
	 * Server. An unknown TipoObjeto throws
	 * IllegalArgumentException. On Oracle, the USER_* views limit the lookup to the connected
	 * user's schema.
	 */
	public static boolean databaseObjectExists(DBScript script, Connection conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();

			if (EnvironmentUtil.isOracleConnection(conn)) {
				boolean isParameter = false;
				boolean isColumn = false;
				String table;
				String column;
				// Procedures are looked up in both user_objects and user_procedures, so the
				// upper-cased name is bound twice.
				if ("PROCEDURE".equalsIgnoreCase(script.getTipoObjeto())) {
					sql.append(" SELECT ");
					sql.append("\t1 ");
					sql.append(" FROM ");
					sql.append("    user_objects ");
					sql.append(" WHERE ");
					sql.append("    object_type = 'PROCEDURE' ");
					sql.append("    AND   object_name = ? ");
					sql.append(" UNION ");
					sql.append(" SELECT ");
					sql.append("    1 ");
					sql.append(" FROM ");
					sql.append("    user_procedures ");
					sql.append(" WHERE ");
					sql.append("    object_name = ? ");
					ps = conn.prepareStatement(sql.toString());

					// A null NomeObjeto raises NullPointerException here and at the matching binds
					// in the other branches.
					ps.setString(1, script.getNomeObjeto().toUpperCase());
					ps.setString(2, script.getNomeObjeto().toUpperCase());
				} else {
					if ("TABLE".equalsIgnoreCase(script.getTipoObjeto())) {
						table = "USER_TABLES";
						column = "TABLE_NAME";
					} else if ("COLUMN".equalsIgnoreCase(script.getTipoObjeto())) {
						table = "USER_TAB_COLUMNS";
						column = "COLUMN_NAME";
						isColumn = true;
					} else if (("CONSTRAINT".equalsIgnoreCase(script.getTipoObjeto())) || ("DEFAULT".equalsIgnoreCase(script.getTipoObjeto())) || ("PRIMARY KEY".equalsIgnoreCase(script.getTipoObjeto()))
							|| ("FOREIGN KEY".equalsIgnoreCase(script.getTipoObjeto()))) {
						table = "USER_CONSTRAINTS";
						column = "CONSTRAINT_NAME";
					} else if ("INDEX".equalsIgnoreCase(script.getTipoObjeto())) {
						table = "USER_INDEXES";
						column = "INDEX_NAME";
					} else if ("VIEW".equalsIgnoreCase(script.getTipoObjeto())) {
						table = "USER_VIEWS";
						column = "VIEW_NAME";
					} else if ("FUNCTION".equalsIgnoreCase(script.getTipoObjeto())) {
						table = "USER_PROCEDURES";
						column = "OBJECT_NAME";
					} else if ("TRIGGER".equalsIgnoreCase(script.getTipoObjeto())) {
						table = "USER_TRIGGERS";
						column = "TRIGGER_NAME";
					} else {
						if ("PARAMETRO".equalsIgnoreCase(script.getTipoObjeto())) {
							table = "TSIPAR";
							column = "CHAVE";
							isParameter = true;
						} else {
							throw new IllegalArgumentException(new StringBuilder().append("Tipo de objeto inv\u00e1lido: ").append(script.getTipoObjeto()).toString());
						}
					}

					sql.append("SELECT 1 FROM ");
					sql.append(table);
					sql.append(" WHERE ");
					sql.append(column);
					sql.append(" = ?");

					// Only COLUMN adds the TABLE_NAME filter, so a column name is checked within
					// its own table.
					if ((!isParameter) && (isColumn)) {
						sql.append(" AND TABLE_NAME = ?");
					}

					ps = conn.prepareStatement(sql.toString());

					ps.setString(1, script.getNomeObjeto().toUpperCase());

					if ((!isParameter) && (isColumn)) {
						ps.setString(2, script.getNomeTabela() == null ? null : script.getNomeTabela().toUpperCase());
					}
				}
			} else {
				// By default the name is looked up in SYSOBJECTS, and object holds the XTYPE code
				// that narrows the lookup to one kind of object.
				String table = "SYSOBJECTS O";
				String column = "O.NAME";
				String object = null;
				boolean isParameter = false;
				boolean isColumn = false;

				if ("TABLE".equalsIgnoreCase(script.getTipoObjeto())) {
					object = "U";
				} else if ("COLUMN".equalsIgnoreCase(script.getTipoObjeto())) {
					table = "SYSOBJECTS O, SYSCOLUMNS C";
					column = "C.NAME";
					object = "U";
					isColumn = true;
				} else if ("CONSTRAINT".equalsIgnoreCase(script.getTipoObjeto())) {
					object = "C";
				} else if ("FOREIGN KEY".equalsIgnoreCase(script.getTipoObjeto())) {
					object = "F";
				} else if ("PRIMARY KEY".equalsIgnoreCase(script.getTipoObjeto())) {
					object = "PK";
				} else if ("INDEX".equalsIgnoreCase(script.getTipoObjeto())) {
					table = "SYSINDEXES I";
					column = "I.NAME";
				} else if ("VIEW".equalsIgnoreCase(script.getTipoObjeto())) {
					object = "V";
				} else if ("PROCEDURE".equalsIgnoreCase(script.getTipoObjeto())) {
					object = "P";
				} else if ("FUNCTION".equalsIgnoreCase(script.getTipoObjeto())) {
					object = "FN";
				} else if ("TRIGGER".equalsIgnoreCase(script.getTipoObjeto())) {
					object = "TR";
				} else if ("DEFAULT".equalsIgnoreCase(script.getTipoObjeto())) {
					object = "D";
				} else {
					if ("PARAMETRO".equalsIgnoreCase(script.getTipoObjeto())) {
						table = "TSIPAR";
						column = "CHAVE";
						object = "PAR";
						isParameter = true;
					} else {
						throw new IllegalArgumentException(new StringBuilder().append("Tipo de objeto inv\u00e1lido: ").append(script.getTipoObjeto()).toString());
					}
				}

				boolean useXTYPE = false;
				boolean useNAME = false;

				sql.append("SELECT 1 FROM ");
				sql.append(table);
				sql.append(" WHERE ");
				sql.append(column);
				sql.append(" = ?");

				// For COLUMN the query becomes "SELECT 1 FROM SYSOBJECTS O, SYSCOLUMNS C WHERE
				// C.NAME = ? AND O.XTYPE = ? AND O.NAME = ? AND C.ID = O.ID", bound to the column
				// name, "U" and the table name.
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
				ps = conn.prepareStatement(sql.toString());

				ps.setString(1, script.getNomeObjeto().toUpperCase());

				// Parameter positions follow the optional clauses in the order they were appended:
				// XTYPE, when present, is always second, ahead of the table name.
				if (useXTYPE) {
					ps.setString(2, object);
					if (useNAME) {
						ps.setString(3, script.getNomeTabela());
					}
				} else if (useNAME) {
					ps.setString(2, script.getNomeTabela());
				}
			}

			rs = ps.executeQuery();

			// True as soon as one row exists; the number of rows does not matter.
			return rs.next();
		} finally {
			EnvironmentUtil.close(ps);
			EnvironmentUtil.close(rs);
		}
	}

	/**
	 * Callback that process calls once for each block it keeps.
	 */
	public static interface ParseVisitor
	{
		public abstract void visit(DBScript dbScript);
	}
}
