/*
 * Describes one target table for the importer: its name, its ordered column names, a parallel list
 * of java.sql.Types codes used to bind each column, and a set of primary-key column indexes.
 * Position i in columns and in colsType describes the same column.
 */
package br.com.meldaria.skw.environment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class I18nDataDictionaryHeader {
	/**
	 * Same marker text the importer looks for at the start of a header line.
	 */
	public static final String HEADER_LINESTART = "//TABLE_HEADER_DD18N";
	private String tableName;
	private Set<Integer> pkColumns;
	private List<String> columns;
	private List<Integer> colsType;
	
	
	public I18nDataDictionaryHeader(String tableName) {
		super();
		this.tableName = tableName;
		this.pkColumns = new HashSet<Integer>();
		this.columns = new ArrayList<String>();
		this.colsType = new ArrayList<Integer>();
	}
	
	/**
	 * Inserts at index and shifts later columns right; an index above the current size throws
	 * IndexOutOfBoundsException.
	 */
	public void addColumn(int index, String columnName){
		this.columns.add(index, columnName);
	}
	
	public void addColumnType(int index, int type){
		this.colsType.add(index, type);
	}
	
	public int getSqlType(int typeIndex){
		return this.colsType.get(typeIndex);
	}
	
	/**
	 * Stored in a set, so adding the same index twice keeps one entry.
	 */
	public void addPk(int columnIndex){
		this.pkColumns.add(columnIndex);
	}
	
	public String getTableName() {
		return this.tableName;
	}
	public Set<Integer> getPkColumns() {
		return this.pkColumns;
	}
	public List<String> getColumns() {
		return this.columns;
	}
	public void setColumns(List<String> columns) {		
		this.columns = columns;
	}
	
	
	
}
