package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class SQLUtils {
	
	public static final int IN_CLAUSE_MAX_PARAMS = 1000;
	
	private SQLUtils() { }
	
	

	/**Constrói a cláusula IN (...) OR IN (...) para uso em prepared statements. <br> 
	 *
	 * @param fieldName Nome do campo da cláusula,
	 * @param totalPlaceholders Quantidade de placeholders (?) que serão utilizados.
	 * @return String com a cláusula
	 */
	public static String buildINClause(String fieldName, int totalPlaceholders) {
		return buildINClause(fieldName, totalPlaceholders, IN_CLAUSE_MAX_PARAMS);
	}

	public static String buildINClause(String fieldName, int totalPlaceholders, int placeholdersPerClause) {
		final StringBuilder clausule = new StringBuilder(4 * totalPlaceholders);
		final int clauseNumber = ((totalPlaceholders - 1) / placeholdersPerClause) + 1;
		clausule.append(" (");
		int j = 0;
		for (int i = 0; i < clauseNumber; i++) {
			clausule.append(fieldName).append(" IN (");
			int jFin = (i+1) * placeholdersPerClause;
			for (; j < jFin && j < totalPlaceholders; j++) {
				clausule.append("?,");
			}
			clausule.setLength(clausule.length() - 1);
			clausule.append(")");
			if (i < clauseNumber - 1) {
				clausule.append(" OR ");
			}
		}
		clausule.append(") ");
		return clausule.toString();
	}
	
	public static String buildINClauseByValuesWithQuotes(String fieldName, Collection values, int valuesPerClause) {
		return buildINClauseByValues(fieldName, values, valuesPerClause, true);
	}
	
	public static String buildINClauseByValues(String fieldName, Collection values, int valuesPerClause, boolean addSimpleQuotes) {
		return buildINClauseByValues(fieldName, values, valuesPerClause, addSimpleQuotes, false);
	}


	public static String buildINClauseByValues(String fieldName, Collection values, int valuesPerClause, boolean addSimpleQuotes, boolean useNotIn) {
		
		final StringBuffer inBuff = new StringBuffer();
		
		inBuff.append("(").append(fieldName).append(useNotIn ? " NOT" : "").append(" IN (");
		int i = 1;
		for (Object value : values) {
			if ((i > valuesPerClause-1) && (i%valuesPerClause == 0)) inBuff.append(useNotIn ? ") AND " : ") OR ").append(fieldName).append(useNotIn ? " NOT" : "").append(" IN (");
			else if (i > 1) inBuff.append(", ");
			
			if (addSimpleQuotes) {
				inBuff.append("'");
				inBuff.append(escapeQuotes(value));
				inBuff.append("'");
			} else {
				inBuff.append(value);
			}
			
			i++;
		}
		inBuff.append("))");
		return inBuff.toString();
	}
	
	private static String escapeQuotes(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	public static String buildINClauseByValues(String fieldName, Collection values) {
		return buildINClauseByValues(fieldName, values, IN_CLAUSE_MAX_PARAMS, false);
	}
	
	public static String buildNOTINClauseByValues(String fieldName, Collection values) {
		return buildINClauseByValues(fieldName, values, IN_CLAUSE_MAX_PARAMS, false, true);
	}

	/**
	 * Faz a execução de uma query passada como {@link StringBuffer StringBuffer}</br>
	 * Transforma os parâmetros atribuídos a essa query A execução dos parâmetros é realizada através da {@link ProcedureCaller ProcedureCaller}<br/>
	 * @param connection Uma {@link Connection Connection} estabelecida com o banco de dados.
	 * @param query Uma {@link StringBuffer StringBuffer} que possui a query a ser executada. <br/>Esta query é a execução dinâmica de uma outra query.
	 * @param params array de parâmetros.
	 * @return {@link ResultSet ResultSet}.
	 * @throws Exception Caso ocorra erro ao registrar os parâmetros ou ao executar a query.
	 */
	public static ResultSet executeDynamicQuery(Connection connection, StringBuffer query, Object[] params) throws Exception{
    	ProcedureCaller caller = new ProcedureCaller("Stp_Exec_Sql");
        int paramNumber = 0;
        for (Object param : params) {
			String paramName = new StringBuilder("DBPARAM_").append(paramNumber).toString();
			String type = "S";
			String valueSql = String.format("(SELECT TEXTO FROM  EXECPARAMS WHERE IDSESSAO = '%s' AND SEQUENCIA = 0 AND NOME =  '%s') ", caller.getExecutionID(), paramName);
			if (param instanceof BigDecimal) {
				valueSql = String.format("(SELECT NUMDEC FROM  EXECPARAMS WHERE IDSESSAO = '%s' AND SEQUENCIA = 0 AND NOME =  '%s') ", caller.getExecutionID(), paramName);
				type = "F";
			} else if (param instanceof Timestamp) {
				valueSql = String.format("(SELECT DTA FROM  EXECPARAMS WHERE IDSESSAO = '%s' AND SEQUENCIA = 0 AND NOME =  '%s') ", caller.getExecutionID(), paramName);
				type = "D";
			}
			
			StringUtils.replaceString("?", valueSql, query, false);
        	caller.addDBInputParameter(connection, type, paramName, param);
        	paramNumber++;
		}
        
        caller.addInputParameter(query.toString());
        // -10: tipo cursor do driver
        caller.addOutputParameter(-10, "result");
        caller.execute(connection);
		return caller.resultAsResultSet("result");
	}
	
	public static void executeBatchUpdateByValues(PreparedStatement pstm, Iterable iterable, int batchMaxSize, ParameterSetter paramSetter) throws Exception{
		int batchCount = 0;
		final Iterator ite = iterable.iterator();
		while(ite.hasNext()) {
			batchCount++; 
			paramSetter.setParameters(pstm, ite.next());
			pstm.addBatch();
			
			if (batchCount >= batchMaxSize) {
				pstm.executeBatch();
				batchCount = 0;
			}
		}
		pstm.executeBatch();
		
	}
	
	/**Interface com a regra de seteamento dos parâmetros do prepared statement.
	 * <p>Utilizado para definir a regra de seteamento dos parâmetros de uma query a partir dos elementos de um Iterable.
	 *
	 */
	public interface ParameterSetter {
		public void setParameters(PreparedStatement pstm, Object element) throws Exception;
	}
}
