/*
 * Describes a search by its column, description and where clause, plus an ordered list of typed
 * parameters. prepareParameters converts user-entered strings into objects of each parameter's
 * type, matching them by position.
 */
package com.meldaria.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class Finder implements Serializable {

	private String columnName;
	private String description;
	private String where;
	private ArrayList paramList;
	private boolean isDefault;
	private String beanName;
	
	/**
	 * Default-locale date format shared by all finders; parse calls lock it.
	 */
	private static DateFormat format = DateFormat.getDateInstance();
	
	public Finder(String columnName, String description, String where) {
		this.paramList = new ArrayList();
		
		this.columnName = columnName;
		this.description = description;
		this.where = where;
	}
	
	public String getColumnName() {
		return columnName;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void makeDefault() {
		isDefault = true;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public String toString() {
		return "columnName=" + columnName + ",descriptor=" + description + ",isDefault=" + isDefault + ",where=" + where;
	}
	
	public void addParameter(FinderParam param) {
		paramList.add(param);
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList getParameters() {
		return paramList;
	}
	
	public String getWhereString() {
		return where;
	}

	/*
	 * Converte os valores recebidos como string para o tipo
	 * de cada parâmetro do finder.
	 */
	
	public Object[] prepareParameters(String[] values) throws IllegalArgumentException {
		// values[i] pairs with the i-th parameter added; more values than parameters throws
		// IndexOutOfBoundsException, and fewer leaves the later parameters unused.
		Object[] ret = new Object[values.length];
		Object item = null;
		
		try {
			for (int i = 0 ; i < values.length ; i++) {
				FinderParam param = (FinderParam)paramList.get(i);

				if (param.getType().equals("String")) {
					item = values[i];
					
					// Upper-cases using the default locale.
					if (item != null && param.isUpper()) {
						item = ((String)item).toUpperCase();
					}
				}
				else if (param.getType().equals("BigDecimal")) {
					// For example, 12.50 becomes BigDecimal 12.50; text like 12,50 throws
					// NumberFormatException, which is reported below as IllegalArgumentException.
					item = new BigDecimal(values[i]);
				}
				else if (param.getType().equals("Date")) {
					
					synchronized(format)
					{
						item = format.parse(values[i]);
					}
				}
				
				ret[i] = item;
			}
		}
		catch(ParseException e) {
			throw new IllegalArgumentException("Tipo de dado incompativel com pesquisa.");
		} 
		catch(NumberFormatException e1) {
			throw new IllegalArgumentException("Tipo de dado incompativel com pesquisa.");
		}
		return ret;
	}

	/*
	 * Quantidade de parâmetros do finder.
	 */
	public int getParamSize() {
		return paramList.size();
	}
	
	public String getBeanName() {
		return beanName;
	}
	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}
	
}
