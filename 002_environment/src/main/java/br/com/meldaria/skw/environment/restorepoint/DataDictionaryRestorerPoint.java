/*
 * Base for database-specific restore points that copy a fixed list of data-dictionary tables into
 * version-suffixed copy tables and later restore from those copies. Subclasses fill the
 * connection, restorePointInfo and msgHandler fields and implement create and apply. This class
 * supplies the shared copy-table naming, the removal of every copy, and a metadata lookup of which
 * copies still exist. delete uses getRestorePointExistingTables to confirm its drops, so both
 * depend on getRestoreTableName producing the same names.
 */
package br.com.meldaria.skw.environment.restorepoint;

import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

abstract class DataDictionaryRestorerPoint {

	
	protected Connection connection;
	protected RestorePointInfo restorePointInfo;
	protected MsgHandler msgHandler;
	
	public abstract void create() throws Exception;
	public abstract void apply() throws Exception;
	
	
	
	/**
	 * deleta todas as tabelas do Ponto de Restauração
	 */
	public void delete() throws Exception{
		
		Statement st = null;
		
		try{
			st = connection.createStatement();
			StringBuilder sql = new StringBuilder();
		
			
			/*
			 * removendo as tabelas conforme a ordem das FK's
			 */
			for (int i = RestorePoint.DD_TABLES_PARENT_ORDER.length-1 ; i >= 0 ; i--){
			
				sql.setLength(0);
				sql.append(" DROP TABLE ");
				sql.append(getRestoreTableName(RestorePoint.DD_TABLES_PARENT_ORDER[i]));
				
				try{
					// A failed drop is swallowed here. The metadata check below is what detects
					// copies that are still present.
					st.executeUpdate(sql.toString());
				}catch(Exception e){
					// se não existir, ok
				}
				
			}
		
			
			List<String> tabelasComProblemas = getRestorePointExistingTables();
	
			// If any copy of this version survives, delete fails with one exception that lists
			// every remaining name, one per line.
			if (tabelasComProblemas.size() > 0){

				StringBuilder errMsg = new StringBuilder();
				errMsg.append("Houve um erro ao tentar deletar as tabelas do ponto de restauração da versão ");
				errMsg.append(restorePointInfo.getVersion());
				errMsg.append(". Será necessário deletar manualmente as tabelas:");
				
				for (String table : tabelasComProblemas){
					errMsg.append("\n");
					errMsg.append(table);
				}
				
				throw new IllegalStateException(errMsg.toString());
			}
		
		}finally{
			EnvironmentUtil.close(st);
		}
		

	}
	
	
	
	/**
	 * Appends "_RP_" and the upper-cased version with dots turned into underscores. For example,
	 * table TDDCAM with version "4.1b" gives TDDCAM_RP_4_1B. Passing "%" yields a pattern that
	 * matches every copy of this version.
	 */
	protected String getRestoreTableName(final String table){
		
		StringBuilder restoreTable = new StringBuilder();
		
		restoreTable.append(table);
		restoreTable.append("_RP_");
		restoreTable.append(restorePointInfo.getVersion().toString().toUpperCase().replaceAll("\\.", "_"));
		
		return restoreTable.toString();
		
	}
	
	
	/**
	 * Column 3 of a DatabaseMetaData.getTables result is TABLE_NAME.
	 */
	private static final int RS_METADATA_TABLE_NAME = 3;
	
	public List<String> getRestorePointExistingTables() throws Exception{

		List<String> existingTables = new ArrayList<String>();
		/*
		 * buscando as tabelas através do metadata do JDBC em vez de
		 * SELECT NAME FROM SYS.TABLES WHERE NAME LIKE...
		 * pois no Sqlserver o RS não retornava todas as tabelas
		 * devido ao tamanho da coluna VARCHAR(128)
		 */
		String tableNamePattern = getRestoreTableName("%");
		ResultSet rsTables = null;
		try{
			DatabaseMetaData md = connection.getMetaData();
			// Searches the connection's current catalog in any schema, and keeps only objects of
			// type TABLE.
			rsTables = md.getTables(connection.getCatalog(), null, tableNamePattern, new String[]{"TABLE"});
			
			while (rsTables.next()){
				existingTables.add(rsTables.getString(RS_METADATA_TABLE_NAME));
				
			}
			
		}catch(Exception e){
			// Any lookup failure, including one during delete's check, is rethrown as
			// IllegalStateException naming the version.
			throw new IllegalStateException("Erro ao tentar buscar as tabelas do ponto de restauração da versão " + restorePointInfo.getVersion(), e);
		}finally{
			if (rsTables != null){
				rsTables.close();
			}
		}
		
		return existingTables;
	}

	public MsgHandler getMsgHandler() {
		return msgHandler;
	}


	public void setMsgHandler(MsgHandler msgHandler) {
		this.msgHandler = msgHandler;
	}

	
}
