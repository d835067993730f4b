/*
 * Imports a locale-specific data dictionary file into database tables. execute takes the locale
 * from the file name and refuses to run when the connection user name contains DESJAVA. It then
 * reads the file line by line. A header line is parsed by buildHeader into an
 * I18nDataDictionaryHeader and deletes that table's rows for the locale. Each data line after it
 * is inserted into the table of the latest header. getObjValue turns each text cell into the
 * object bound for its column's SQL type, and PrepareParams keeps the bound values for the message
 * printed when an insert fails.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class I18nDDImporter {
	
	
	private File toImportFile;
	private Connection connection;
	private Gson gson;
	
	public static void main(String[] args) throws Exception {
	}
	
	/**
	 * Only stores the file and connection; no I/O happens until execute is called.
	 */
	public I18nDDImporter(File toImportFile, Connection connection) {
		this.toImportFile = toImportFile;
		this.connection = connection;
		this.gson = new Gson();
	}
	
	public void execute() throws Exception {
		if(!this.toImportFile.exists()) {
			throw new IllegalStateException("Arquivo para importação: "+this.toImportFile.getAbsolutePath()+" não encontrado");
		}
		
		//DD_pt_BR.DDi18n
		Pattern p = Pattern.compile("(\\w{2}_\\w{2})\\.DDi18n", Pattern.CASE_INSENSITIVE);
		// find() searches anywhere in the name, so "DD_pt_BR.DDi18n" yields "pt_BR", which is
		// stored as "PT_BR" and compared against upper(LOCALE) in the deletes.
		Matcher m = p.matcher(this.toImportFile.getName());
		String locale = null;
		if (m.find()) {
			locale = m.group(1).toUpperCase();
		}else {
			throw new IllegalArgumentException("Nome do arquivo ou extensão não está no padrão correto: "+p.pattern());
		}
		
		
		// Checked before the file is opened; a matching user ends the call with a message and no
		// rows changed.
		if(this.connection.getMetaData().getUserName().toUpperCase().contains("DESJAVA")) {
			System.out.println("A importação das tabelas de i18n não pode ser feita nas bases de desenvovlimento (DESJAVA...) ");
			return;
		}else {
			FileReader fReader = new FileReader(this.toImportFile);
			
			BufferedReader br = null;
			
			try {
				br = new BufferedReader(fReader);
				String curLine = null;
				I18nDataDictionaryHeader header = null;
				StringBuilder insSql = new StringBuilder();
				StringBuilder valuesStb = new StringBuilder();
				while((curLine = br.readLine()) != null) {
					// Reading stops at the first blank or whitespace-only line, and any later
					// lines are ignored even if they hold more tables.
					if(curLine.trim().equals("")) {
						break;
					}
					
					// Data lines use the header from the most recent header line, so a header line
					// must come before the first data line.
					if(!this.isHeader(curLine)) {
						Type lineListType = new TypeToken<Collection<List<String>>>() {}.getType();
						// A data line is a JSON array of rows, each row an array of strings;
						// [["pt_BR","X"],["pt_BR","Y"]] inserts two rows.
						Collection<List<String>> lineList = this.gson.fromJson(curLine, lineListType);
						insSql.setLength(0);
						valuesStb.setLength(0);
						insSql.append("INSERT INTO ").append(header.getTableName()).append(" (");
						valuesStb.append(" VALUES(");
						int i = 0;
						// Appends each header column with one placeholder; with columns A and B on
						// table T the SQL becomes "INSERT INTO T (A, B) VALUES(?,?)". The do-while
						// appends the first column before testing the size, so a header needs at
						// least one column.
						do{
							insSql.append(header.getColumns().get(i));
							valuesStb.append("?");
							
							i++;
							if(i < header.getColumns().size()) {
								insSql.append(", ");
								valuesStb.append(",");
							}
						}while(i < header.getColumns().size());
						insSql.append(")");
						valuesStb.append(")");
						insSql.append(valuesStb);
						
						PreparedStatement stmt = null;
						
						try {
							// Prepared once per data line and reused for every row in that line.
							stmt = this.connection.prepareStatement(insSql.toString());
							List<PrepareParams> tracertParams = new ArrayList<I18nDDImporter.PrepareParams>();
							for(List<String> cols : lineList) {
								stmt.clearParameters();
								tracertParams.clear();
								// Cells are bound by position, so cell c goes to the c-th column
								// with type getSqlType(c); a row needs no more cells than the
								// header has types.
								for(int c = 0; c < cols.size(); c++) {
									// Conversion errors (unsupported type or non-numeric text) are
									// thrown outside the per-row catch and end the whole import.
									Object objValue = getObjValue(header.getSqlType(c), cols.get(c));
									stmt.setObject(c + 1, objValue, header.getSqlType(c));
									tracertParams.add(new PrepareParams(header.getSqlType(c), cols.get(c)));
								}
								
								try {
									stmt.execute();
								}catch(Exception e) {
									StringBuilder errStb = new StringBuilder();
									errStb.append("Erro ao inserir dados na tabela: ").append(header.getTableName()).append(" SQL: ").append(insSql.toString());
									errStb.append(" Parametros:");
									for(PrepareParams pp : tracertParams) {
										errStb.append(pp.toString());
									}
									System.out.println(errStb.toString());
									e.printStackTrace();
								}
								
							}
						}finally {
							EnvironmentUtil.close(stmt);
						}
					}else {
						PreparedStatement stmt = null;
						try {
							header = buildHeader(curLine);
							System.out.println("Header: "+header.getTableName());
							
							//Remove dados da tabela
							StringBuilder deleteSql = new StringBuilder();
							// Clearing this locale's rows before the following data lines lets a
							// re-import replace them instead of duplicating them; rows of other
							// locales stay.
							deleteSql.append("DELETE ");
							deleteSql.append(header.getTableName());
							deleteSql.append(" WHERE upper(LOCALE)= ?");
							
							stmt = this.connection.prepareStatement(deleteSql.toString());
							stmt.setString(1, locale);
							
							stmt.execute();
						}finally {
							EnvironmentUtil.close(stmt);
						}
					}
				}
			}finally {
				EnvironmentUtil.close(br);
			}
			
			
		}
	}
	/**
	 * Strips the marker and lets Gson map the remaining JSON onto the header fields by name:
	 * tableName, columns, colsType and pkColumns.
	 */
	private I18nDataDictionaryHeader buildHeader(String currentLine) {
		Type headerType = new TypeToken<I18nDataDictionaryHeader>() {}.getType();
		
		String headerContent = currentLine.replace("//TABLE_HEADER_DD18N", "");
		return gson.fromJson(headerContent, headerType);
	}

	private boolean isHeader(String currentLine) {
		return currentLine.startsWith("//TABLE_HEADER_DD18N");
	}
	
	/**
	 * Null cells bind as SQL NULL. Text types keep the string. Numeric types parse into
	 * BigDecimal, so "12.50" keeps its scale and non-numeric text throws NumberFormatException.
	 * Any other type throws IllegalArgumentException.
	 */
	private Object getObjValue(int sqlType, String value){
		if(value == null){
			return null;
		}
		switch(sqlType){
			case Types.VARCHAR: case Types.CHAR: case Types.NCHAR: return new String(value);
			
			case Types.NUMERIC: case Types.INTEGER: case Types.SMALLINT: case Types.DECIMAL: case Types.FLOAT : case Types.DOUBLE:	return new BigDecimal(value); 
			
			default:
				throw new IllegalArgumentException("Tipo de dado não suportado: "+String.valueOf(sqlType));
		}
	}
	
	/**
	 * Holds the type and raw text of one bound cell for the error message; toString gives "[Tipo:
	 * 12 | Valor: abc] " for a VARCHAR cell and "nulo" for a null value.
	 */
	private class PrepareParams{
		private int type;
		private Object value;
		public PrepareParams(int type, Object value) {
			this.type = type;
			this.value = value;
		}
		@Override
		public String toString() {
			StringBuilder stb = new StringBuilder();
			stb.append("[Tipo: ").append(this.type).append(" | Valor: ");
			if(this.value != null) {
				stb.append(this.value.toString());
			}else {
				stb.append("nulo");
			}
			stb.append("] ");
			return stb.toString();
		}
		
		
		
	}
}
