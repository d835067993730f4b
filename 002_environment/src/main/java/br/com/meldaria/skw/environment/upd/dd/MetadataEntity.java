package br.com.meldaria.skw.environment.upd.dd;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.exception.AbortException;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Entidade da tabela de metadados (dicionario de dados)
 */
public class MetadataEntity
{
	
	/**
	 * Mapa de itens a serem deletados extras
	 */
	private static Map<String,String> aditionalDeleteCheck=new HashMap<String,String>();

	/**
	 * Mapa de itens a serem deletados extras das tabelas externa
	 */
	private static Map<String, String> aditionalDeleteCheckExt = new HashMap<String, String>();

	static{
		
		// Used only for tables without an ADICIONAL column. A child row is deletable only while
		// its parent row is not ADICIONAL = 'S' and belongs to an instance without NUINSTANCIAEXT.
		// Each fragment names the outer table directly, so it only fits a query whose FROM is
		// exactly that table.
		aditionalDeleteCheck.put("TDDOPC", "EXISTS(SELECT 1 FROM TDDCAM CAM INNER JOIN TDDINS INS ON (INS.NOMETAB = CAM.NOMETAB) WHERE CAM.NUCAMPO = TDDOPC.NUCAMPO AND (CAM.ADICIONAL IS NULL OR CAM.ADICIONAL <> 'S') AND INS.NUINSTANCIAEXT IS NULL)");
		aditionalDeleteCheck.put("TDDPCO", "EXISTS(SELECT 1 FROM TDDCAM CAM INNER JOIN TDDINS INS ON (INS.NOMETAB = CAM.NOMETAB) WHERE CAM.NUCAMPO = TDDPCO.NUCAMPO AND (CAM.ADICIONAL IS NULL OR CAM.ADICIONAL <> 'S') AND INS.NUINSTANCIAEXT IS NULL)");
		aditionalDeleteCheck.put("TDDLGC", "EXISTS(SELECT 1 FROM TDDLIG LIG INNER JOIN TDDINS INS ON(INS.NUINSTANCIA = LIG.NUINSTORIG) INNER JOIN TDDINS INS2 ON(INS2.NUINSTANCIA = LIG.NUINSTDEST) " +
				"WHERE LIG.NUINSTORIG = TDDLGC.NUINSTORIG AND LIG.NUINSTDEST = TDDLGC.NUINSTDEST AND (LIG.ADICIONAL IS NULL OR LIG.ADICIONAL <> 'S') AND INS.NUINSTANCIAEXT IS NULL AND INS2.NUINSTANCIAEXT IS NULL)");
		aditionalDeleteCheck.put("TRDEVE", "EXISTS(SELECT 1 FROM TRDCON CON WHERE CON.NUCONTROLE = TRDEVE.NUCONTROLE AND (CON.ADICIONAL IS NULL OR CON.ADICIONAL <> 'S'))");
		aditionalDeleteCheck.put("TRDPCO", "EXISTS(SELECT 1 FROM TRDCON CON WHERE CON.NUCONTROLE = TRDPCO.NUCONTROLE AND (CON.ADICIONAL IS NULL OR CON.ADICIONAL <> 'S'))");
		aditionalDeleteCheck.put("TRDCFC", "EXISTS(SELECT 1 FROM TRDCON CON WHERE CON.NUCONTROLE = TRDCFC.NUCONTROLE AND (CON.ADICIONAL IS NULL OR CON.ADICIONAL <> 'S'))");

		
		// Added on top of either ADICIONAL filter, so rows tied to an instance with NUINSTANCIAEXT
		// set are not selected for deletion.
		aditionalDeleteCheckExt.put("TDDCAM", "EXISTS( SELECT 1 FROM TDDINS INS WHERE INS.NOMETAB = TDDCAM.NOMETAB AND INS.NUINSTANCIAEXT IS NULL)");
		aditionalDeleteCheckExt.put("TDDTAB", "EXISTS( SELECT 1 FROM TDDINS INS WHERE INS.NOMETAB = TDDTAB.NOMETAB AND INS.NUINSTANCIAEXT IS NULL)");
		aditionalDeleteCheckExt.put("TDDINS", "NUINSTANCIAEXT IS NULL");
		
	}
	
	private String sqlCheckRegistry;
	private Map<String, Integer> columns;
	
	public interface PkChangeProcessor{
		void process(String tableName,String columnName, Object value) throws Exception;
	}
	
	/**
	 * Objeto responsavel por informar ao objeto se um registro existe ou não, a ideia eh facilitar logicas especificas
	 * para o objeto, sobrepondo a logica de checkExist.
	 */
	public interface ExistsChecker{
		Map<String, Object> findRow( Map<String, Object> row) throws Exception;
	}
	/**
	 * Verificador de existencia de registro
	 */
	private ExistsChecker existsChecker;
	private MsgHandler msgHndl;
	private String table;
	private Map<String, Short> primaryKeys;
	private DataSource dataSource;
	private Connection conn;
	
	/**
	 * The table must have a primary key: every statement built here uses the PKs as its WHERE
	 * clause. On Oracle the catalog passed to JDBC metadata is the upper-cased user; otherwise it
	 * is the database name.
	 */
	public MetadataEntity( String table, Connection conn, DataSource dataSource, MsgHandler msgHndl ) throws SQLException
	{
		this.table = table;
		this.conn = conn;
		this.dataSource = dataSource;
		this.msgHndl = msgHndl;
		
		// Linked maps keep metadata order. Each SQL builder and its binding loop iterate the same
		// map, so placeholders and bound values stay aligned.
		primaryKeys = new LinkedHashMap<String, Short>();
		columns = new LinkedHashMap<String, Integer>();
		
		DatabaseMetaData dbMetadata = conn.getMetaData();
		String db;
		String user = dataSource.getUser().toUpperCase();
		
		if( dataSource.isOracleType() )
			db = user;
		else
			db = dataSource.getDatabaseName();
		
		// Obtem as PKs
		ResultSet rs = dbMetadata.getPrimaryKeys( db, user, table );
		while( rs.next() )
		{
			primaryKeys.put( rs.getString( "COLUMN_NAME" ), rs.getShort( "KEY_SEQ" ) );
			// Each PK column is registered under its own name as PK name, so replacements recorded
			// under that column name apply to it.
			MetadataInfo.getSingleton().addPkName(table,rs.getString("COLUMN_NAME"), rs.getString("COLUMN_NAME"));
		}
		rs.close();
		
		// Obtem colunas
		rs = dbMetadata.getColumns( db, user, table, null );
		while( rs.next() )
			columns.put( rs.getString( "COLUMN_NAME" ), rs.getInt( "DATA_TYPE" ) );
		rs.close();
		
		// Obtem as FKs
		rs = dbMetadata.getImportedKeys( db, user, table );
		while( rs.next() )
			MetadataInfo.getSingleton().addFKName(table,rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME"));
		rs.close();
		
		sqlCheckRegistry = buildCheckExistsScript();
	}
	
	/**
	 * Informa se o registro existe ou não, através de PK ou algum parametro informante da relacao do objeto
	 * 
	 * @param pks
	 *           Mapa arquivando como chave o nome do campo PK e como valor o valor que o campo possui
	 * @return
	 * @throws Exception
	 */
	public boolean checkExists( Map<String, Object> pks ) throws Exception
	{
	    // Utiliza mecanismo próprio (sobrecarregado) para realizar a checagem de existência, se houver
	    if ( existsChecker != null ) {
	        // With a checker set it alone decides existence (a non-null row means it exists); the
	        // PK replacement below is then skipped.
	        if ( existsChecker.findRow(pks) != null )
	            return true;
	        
	        return false;
	    }
	    
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement( sqlCheckRegistry );
			
			// Seta os atributos
			int i = 1;
			// Every PK must be present in the map. A missing value, like any SQL error, ends up as
			// the IllegalStateException below.
			for( String pk : primaryKeys.keySet() )
			{
				Object value = pks.get( pk );
				if( value == null )
					throw new Exception( "Não foi informado o valor da PK " + pk + " da tabela " + table );
				
				// Verifica se esta PK foi alterada anteriormente
				String pkName = MetadataInfo.getSingleton().getPKName(table, pk);
				// If an earlier insert moved this key to a new value, the lookup must use the new
				// value.
				Object replaceValue = FkUpdated.getSingleton().getByPKName(pkName, value);
				if (replaceValue != null)
				{
					// Este registro foi alterado anteriormente, modifica o valor da PK desta coluna
					value = replaceValue;
				}
				
				// Seta o atributo
				atributeValue( ps, i, pk, value );
				i++;
			}
			
			// Verifica existencia
			ResultSet rs = ps.executeQuery();
			boolean exist = rs.next();
			rs.close();
			
			return exist;
		}
		catch( Exception e )
		{
			throw new IllegalStateException( "Erro na definição de PK da tabela " + table, e );
		}
		finally
		{
			EnvironmentUtil.close( ps );
		}
	}

	/**
	 * Deleta registro obsoleto através do seguinte algortimo: Executa um select pegando todos os registros
	 * que possuem a flag CONTROLE igual a '1'. Para cada linha retornada remove o registro através de sua PK.
	 */
	public void deleteObsoleteRegistry() throws SQLException, AbortException
	{
		// Interruption is only checked here, before the pass, not between rows.
		checkInterruptState();
		
		Statement stmt = null;
		PreparedStatement pstmDepend = null;
		PreparedStatement pstm = null;
		try
		{
			StringBuffer sql = new StringBuffer();
			sql.append( "SELECT * FROM " );
			sql.append( table );
			// Only rows still marked '1' (set by resetControlColumn) are candidates.
			sql.append( " WHERE CONTROLE = '1' " );
			// A table's own ADICIONAL column takes precedence; only tables without it fall back to
			// the parent check.
			if( columns.containsKey( "ADICIONAL" ) )
			{
				sql.append( " AND (ADICIONAL IS NULL OR ADICIONAL <> 'S') " );
			}
			else if(aditionalDeleteCheck.containsKey(table))
			{
				sql.append(" AND ").append(aditionalDeleteCheck.get(table));
			}
			if(aditionalDeleteCheckExt.containsKey(table))
			{
				sql.append(" AND ").append(aditionalDeleteCheckExt.get(table));
			}
			
			// Instances are deleted in descending parent number, with NULL treated as 0, so root
			// instances go last. The NULL function depends on the dialect.
			if( table.equalsIgnoreCase( "TDDINS" ) )
			{
				if( dataSource.isOracleType() )
					sql.append( " ORDER BY NVL(NUINSTANCIAPAI,0) DESC" );
				else
					sql.append( " ORDER BY ISNULL(NUINSTANCIAPAI,0) DESC" );
			}
			stmt = conn.createStatement();
			
			ResultSet rset = stmt.executeQuery( sql.toString() );
			
			// Cria query para execucao de cada registro a deletar
			StringBuffer buf = new StringBuffer();
			// DELETE without FROM, accepted by both Oracle and SQL Server. The placeholder order
			// follows primaryKeys.
			buf.append( "DELETE " ).append( table ).append( " WHERE " );
			Iterator<Map.Entry<String, Short>> itePkSql = primaryKeys.entrySet().iterator();
			while( itePkSql.hasNext() )
			{
				Map.Entry<String, Short> e = itePkSql.next();
				String keyName = e.getKey();
				buf.append( keyName ).append( " = ?" );
				if( itePkSql.hasNext() )
					buf.append( " AND " );
			}
			pstm = conn.prepareStatement( buf.toString() );
			pstmDepend = null;
			if(table.equals("TRDCON")){
				// TRDCFC rows are removed by NUCONTROLE before each TRDCON row. The value is read
				// from the PK map, so NUCONTROLE must be a TRDCON PK column.
				pstmDepend = conn.prepareStatement("DELETE TRDCFC WHERE NUCONTROLE = ?");
			}
			
			
			// Processa todos os delete's
			while(rset.next())
			{
				// Seta atributos da PK no prepared
				int p = 1;
				Map<String, Object> keys = new HashMap<String, Object>();
				Iterator<Map.Entry<String, Short>> itePkParams = primaryKeys.entrySet().iterator();
				while( itePkParams.hasNext() )
				{
					Map.Entry<String, Short> e = itePkParams.next();
					String keyName = e.getKey();
					Object keyValue = rset.getObject( keyName );
					pstm.setObject( p++, keyValue );
					keys.put( keyName, keyValue );
				}
				
				// Executa remocao do registro
				try
				{
				    // The dependent rows are deleted first, then the row itself.
				    if(pstmDepend != null){
	                    pstmDepend.setObject( 1, keys.get("NUCONTROLE"));
	                    pstmDepend.executeUpdate();
				    }
					pstm.executeUpdate();
				}
				catch( Exception e )
				{
					// The first failing row aborts the pass, leaving the remaining rows in place.
					// The message carries that row's PK values.
					SQLException err = new SQLException( "Erro ao remover linha obsoleta da tabela '" + table + "': " + keys.toString() );
					err.initCause( e );
					throw err;
				}
			}
			rset.close();
		}
		finally
		{	
		    EnvironmentUtil.close(pstmDepend);
		    EnvironmentUtil.close(pstm);
		    EnvironmentUtil.close( stmt );
			
		}
	}
	
	/**
	 * @return the columns
	 */
	public Map<String, Integer> getColumns()
	{
		return columns;
	}
	
	/**
	 * @return the table
	 */
	public String getTable()
	{
		return table;
	}
	
	/**
	 * Atualiza todas as linhas da tabela, colocando todos os registros como desatualizados
	 * 
	 * @throws Exception
	 */
	public void resetControlColumn() throws Exception
	{
		Statement stmt = null;
		try
		{
			StringBuffer sql = new StringBuffer();
			sql.append( "UPDATE " );
			sql.append( table );
			sql.append( " SET CONTROLE = '1'" );
			// Rows marked 'X' or 'Z' (and, where the column exists, ADICIONAL = 'S') stay as they
			// are and therefore are not candidates for deleteObsoleteRegistry.
			sql.append( " WHERE (CONTROLE IS NULL OR CONTROLE NOT IN ('X', 'Z')) " );
			if( columns.containsKey( "ADICIONAL" ) )
			{
				sql.append( " AND (ADICIONAL IS NULL OR ADICIONAL <> 'S') " );
			}
			stmt = conn.createStatement();
			stmt.executeUpdate( sql.toString() );
		}
		finally
		{
			EnvironmentUtil.close( stmt );
		}
	}
	
	/**
	 * Seleciona o registro atraves da chave primaria.
	 * 
	 * @param values
	 *           Mapa arquivando como chave o nome do campo PK e como valor o valor que o campo possui
	 * @return Mapa com o registro encontrado, mas somente com as colunas criadas. Ou <code>null</code> se nao
	 *         encontrar registro
	 * @throws Exception
	 */
	public Map<String, Object> selectByPK( Map<String, Object> values ) throws Exception
	{
		Map<String, Object> result = null;
		
		PreparedStatement ps = null;
		try
		{
			// Same query as checkExists, but neither the checker nor the PK replacement is applied
			// here.
			ps = conn.prepareStatement( sqlCheckRegistry );
			
			// Seta os atributos
			int i = 1;
			for( String pk : primaryKeys.keySet() )
			{
				Object value = values.get( pk );
				if( value == null )
					throw new Exception( "Não foi informado o valor da PK " + pk );
				
				// Seta o atributo
				atributeValue( ps, i, pk, value );
				i++;
			}
			
			// Seleciona registro da tabela e verifica existencia
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				// Only columns known from metadata are copied; the result stays null when no row
				// matches.
				result = new HashMap<String, Object>();
				for( String col : columns.keySet() )
					result.put( col, rs.getObject( col ) );
			}
			rs.close();
		}
		finally
		{
			EnvironmentUtil.close( ps );
		}
		
		return result;
	}
	

	public void setExistsChecker( ExistsChecker existsChecker )
	{
		this.existsChecker = existsChecker;
	}

	/**
	 * Acao: Realiza update dos parametros fornecidos, ou insert caso o registro nao exista
	 * 
	 * @param values
	 *           Valor de cada atributo dentro do mapeamento, com relacao ao nome da coluna
	 * @throws Exception
	 */
	public void update( Map<String, Object> values ) throws Exception
	{
		// Update versus insert follows checkExists, which honours the checker and PK replacements.
		if( checkExists( values ) )
			executeUpdate( values );
		else
			executeInsert( values );
	}
	
	/**
	 * Define o valor do parametro no statement conforme o tipo da coluna
	 * 
	 * @param ps
	 * @param index
	 * @param name
	 * @param value
	 *           Um dos tipos {@link BigDecimal}, {@link String} ou <code>null</code>
	 * @return Texto de depuracao do parametro definido
	 * @throws SQLException
	 */
	private String atributeValue( PreparedStatement ps, int index, String name, Object value ) throws SQLException
	{
		StringBuilder param2debug = new StringBuilder();
		param2debug.append("\n");
		param2debug.append( index );
		param2debug.append( " -> " );
		param2debug.append( value == null ? "null" : value );
		// A name missing from columns makes the unboxing throw NullPointerException. Values must
		// be BigDecimal for numeric columns and String for character columns; an Integer for a
		// NUMERIC column throws ClassCastException.
		int type = columns.get( name );
		if( type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER || type == Types.SMALLINT )
		{
			param2debug.append( " (BigDecimal)" );
			
			// Passa como decimal
			if( value == null )
				ps.setBigDecimal( index, null );
			else
				ps.setBigDecimal( index, (BigDecimal) ( value ) );
		}
		else if( type == Types.CHAR || type == Types.VARCHAR || type == Types.CLOB || type == Types.LONGVARCHAR )
		{
			param2debug.append( " (String)" );
			
			// Passa como string
			if( value == null )
				ps.setString( index, null );
			else
				ps.setString( index, (String) ( value ) );
		}
		else
			throw new IllegalArgumentException( "Tipo de dado desconhecido: " + type );
		
		// For example "\n2 -> 10 (BigDecimal)".
		return param2debug.toString();
	}
	
	/**
	 * Constrói a query de busca do registro, através da PK da tabela
	 * 
	 * @return
	 */
	private String buildCheckExistsScript()
	{
		// With PKs A and B: "SELECT * FROM T WHERE A = ? AND B = ?".
		StringBuffer sql = new StringBuffer();
		sql.append( "SELECT * FROM " );
		sql.append( table );
		sql.append( " WHERE " );
		int pkNum = primaryKeys.size();
		int i = 0;
		for( String pk : primaryKeys.keySet() )
		{
			sql.append( pk );
			sql.append( " = ?" );
			if( i < pkNum - 1 )
				sql.append( " AND " );
			i++;
		}
		return sql.toString();
	}
	
	/**
	 * Constrói a query de insercao do registro, com as colunas informadas
	 * 
	 * @param validColumns
	 *           Colunas a inserir
	 * @return
	 */
	private String buildInsertScript( Set<String> validColumns )
	{
		StringBuffer sql = new StringBuffer();
		sql.append( "INSERT INTO " );
		sql.append( table );
		sql.append( " (" );
		
		int i = 0;
		boolean isFirst = true;
		// Iterates the table columns, so keys that are not columns are dropped and the order
		// matches the binding loop in executeInsert. With columns (A, B, C) and keys {C, A, X}:
		// "INSERT INTO T (A, C) VALUES (?, ?)".
		for( String col : columns.keySet() )
		{
			if( validColumns.contains( col ) )
			{
				if( !isFirst )
					sql.append( ", " );
				else
					isFirst = false;
				
				sql.append( col );
				i++;
			}
		}
		sql.append( ") VALUES (" );
		
		// Coloca os interrogacoes
		int numCols = i;
		for( i = 0; i < numCols; i++ )
		{
			sql.append( "?" );
			if( i < numCols - 1 )
				sql.append( ", " );
		}
		
		sql.append( ")" );
		return sql.toString();
	}
	
	/**
	 * Constrói a query de atualizacao do registro, através da PK da tabela
	 * 
	 * @param validColumns
	 *           Colunas a atualizar
	 * @return
	 */
	private String buildUpdateScript( Set<String> validColumns )
	{
		StringBuffer sql = new StringBuffer();
		sql.append( "UPDATE " );
		sql.append( table );
		sql.append( " SET " );
		
		// Define os atributos do Set
		int pkNum = primaryKeys.size();
		boolean isFirst = true;
		for( String col : columns.keySet() )
		{
			// PK columns never go in SET; they are bound in the WHERE clause.
			if( !primaryKeys.containsKey( col ) )
			{
				if( validColumns.contains( col ) )
				{
					if( !isFirst )
						sql.append( ", " );
					else
						isFirst = false;
					
					sql.append( col );
					sql.append( " = ?" );
				}
			}
		}
		sql.append( " WHERE " );
		
		// Define o Where de PKs
		int i = 0;
		for( String pk : primaryKeys.keySet() )
		{
			sql.append( pk );
			sql.append( " = ?" );
			if( i < pkNum - 1 )
				sql.append( " AND " );
			i++;
		}
		return sql.toString();
	}
	
	/**
	 * Executa uma insercao na tabela
	 * 
	 * @param values
	 * @throws Exception
	 */
	private void executeInsert( Map<String, Object> values ) throws Exception
	{
		checkInterruptState();
		
		// Cria o insert
		PreparedStatement ps = null;
		try
		{
			//Verifica se eh uma tabela que soh aceita uma unica chave primaria!
			//Caso sim, verifica se a chave ja existe na tabela e, se existir, registra um valor substituto
			if(primaryKeys.size() == 1){
				
				PreparedStatement psCheckExist = null;
				PreparedStatement psMax = null;
				
				//Obtem o nome da chave primaria
				String pk = primaryKeys.keySet().iterator().next();
				
				//Obtem o tipo de dado
				int type = columns.get(pk);

				//Verifica se eh algum tipo numerico
			    if( type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER || type == Types.SMALLINT ){

			    	try{
			    		//Verifica se a chave primaria esta no interior do proprio objeto ou se eh somente uma FK.
			    		if(MetadataInfo.getSingleton().isKeyOwner(pk, table)){
			    				
								StringBuilder sql = new StringBuilder();
								sql.append("SELECT ");
								sql.append(pk);
								sql.append(" FROM ").append(table);
								sql.append(" WHERE ").append(pk).append(" = ?");
								
								psCheckExist = conn.prepareStatement(sql.toString());
								
								//Prepara valor da chave primaria a lidar.
				    			Object columnValue = values.get(pk);
								psCheckExist.setObject(1, columnValue);
								
				    			// Verifica a existencia
								ResultSet rs = psCheckExist.executeQuery();
								if(rs.next()){
									
								    //Obtem o máximo valor existente atualmente na tabela.								
									sql = new StringBuilder("SELECT ");
									sql.append("MAX(").append(pk).append(") + 1");
									sql.append(" FROM ").append(table);
									
									//Calcula Max para chaves menores que 9999989999
									sql.append(" WHERE ").append(pk).append(" < 9999989999");
									
									psMax = conn.prepareStatement(sql.toString());
									ResultSet rsMax = psMax.executeQuery();
									rsMax.next();
									// This throws if this key value was already replaced under
									// this PK name.
									FkUpdated.getSingleton().addPkValue(pk, rsMax.getBigDecimal(1), values.get(pk));
									rsMax.close();
								}
								rs.close();
			    		}			    		
			    	}finally{
			    		
			    		if(psCheckExist != null){
			    			psCheckExist.close();
			    		}
			    		
			    		if(psMax != null){
			    			psMax.close();
			    		}
			    		
			    	}
			    	
			    }
				
			}
						
			int i =1;
			
			String sqlInsert =buildInsertScript( values.keySet() );
			ps = conn.prepareStatement( sqlInsert );
			
			StringBuilder params4debug = new StringBuilder();
			
			
			for( String col : columns.keySet() ) {
				if( values.containsKey( col ) ) {
					Object columnValue = values.get( col );
					
					// Non-null for both PK and FK columns, so the replacement applies to either.
					String pkName = MetadataInfo.getSingleton().getPKName(table, col);
					if (pkName != null){
					
					// Verifica se conteúdo da chave primaria foi alterado
						Object replaceValue = FkUpdated.getSingleton().getByPKName(pkName, columnValue);
						if (replaceValue != null) {
							columnValue = replaceValue;
						}		
					}
					
					params4debug.append(atributeValue( ps, i, col, columnValue ));
					i++;
				}
			}
			
			try
			{
				ps.executeUpdate();
			}
			catch (Exception e)
			{
				// The message carries the SQL and the bound parameters, for diagnosis.
				throw new SQLException(String.format("Erro ao tentar executar: %s [%s] ", sqlInsert, params4debug.toString()), e);
			}
		}
		finally
		{
			EnvironmentUtil.close( ps );
		}
	}
	
	/**
	 * Executa uma atualizacao na tabela
	 * 
	 * @param values
	 * @throws Exception
	 */
	private void executeUpdate( Map<String, Object> values ) throws Exception
	{
		checkInterruptState();
		
		// Cria o update
		PreparedStatement ps = null;
		try
		{
			String sqlUpdate = buildUpdateScript( values.keySet() );
			ps = conn.prepareStatement( sqlUpdate );
			int i = 1;
			
			// Define valores do Set
			for( String col : columns.keySet() )
			{
				Object columnValue = values.get( col );
				
				if( !primaryKeys.containsKey( col ) )
				{
					if( values.containsKey( col ) )
					{
						// Verifica se conteúdo de fk foi alterado
						if (MetadataInfo.getSingleton().isForeignKey(table, col))
						{
							String foreignPrimaryKeyName = MetadataInfo.getSingleton().getPKName(table, col);

							Object replaceValue = FkUpdated.getSingleton().getByPKName(foreignPrimaryKeyName, columnValue);
							if (replaceValue != null)
							{
								columnValue = replaceValue;
							}
						}
						
						atributeValue( ps, i, col, columnValue );
						i++;
					}
				}
				
			}
			
			// Define valores do Where
			Map<String, Object> pkValues = values;
			// The WHERE uses the replaced PK, so the update hits the row that was inserted under
			// the new key.
			for( String pk : primaryKeys.keySet() )
			{
				Object columnValue = pkValues.get( pk );
				
				String pkName = MetadataInfo.getSingleton().getPKName(table, pk);
				
				// Verifica se conteúdo da chave primaria foi alterado
				Object replaceValue = FkUpdated.getSingleton().getByPKName(pkName, columnValue);
				if (replaceValue != null) {
					
					// Este registro foi alterado anteriormente, usa o valor substituto
					columnValue = replaceValue;
				}
				
				atributeValue( ps, i, pk, columnValue );
				i++;
			}
			
			// Executa atualizacao
			ps.executeUpdate();
		}
		finally
		{
			EnvironmentUtil.close( ps );
		}
	}
	
	/**
	 * Verifica se a thread foi interrompida pelo usuário
	 * 
	 * @throws AbortException
	 */
	private void checkInterruptState() throws AbortException
	{
		// isInterrupted does not clear the flag, so every later check also aborts.
		if( Thread.currentThread().isInterrupted() )
			throw new AbortException( "Thread foi interrompida, abortando rotina de atualização de Dicionário de Dados" );
	}
	
}
