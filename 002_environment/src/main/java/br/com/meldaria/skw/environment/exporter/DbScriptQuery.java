/*
 * Reads database scripts from the SCRIPT.AL_SCRIPT repository table and turns each row into a
 * DBScript. queryScripts builds a query whose CODOCOR bounds come from the filter (trunk, explicit
 * limit, or a single pack), binds those bounds as parameters, copies each row's script text blob
 * into a String and checks that it ends with the chosen database's terminator. Rows come back
 * ordered by CODOCOR and then by the three script number columns. DbExportFilter carries the
 * criteria, and every failure is reported as ScriptExportException.
 */
package br.com.meldaria.skw.environment.exporter;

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

public class DbScriptQuery {

    /**
     * Chunk size, in bytes, for copying each script blob.
     */
    private static final int BUFFER =1024;
        
	public static List<DBScript> queryScripts(Connection connection, DbExportFilter expFilter) throws ScriptExportException 
    {
        List<DBScript> scripts = new ArrayList<DBScript>();
        long mgeBaseVersionFilter = expFilter.getMgeBaseFilter();
        
        if (expFilter.isTrunk()) {
        	mgeBaseVersionFilter = getUltimaVersaoFechada( connection, expFilter.getMgeBaseFilter() );
        }
    
        StringBuilder sql = new StringBuilder();
        
        sql.append(" SELECT ");
        sql.append("\n\tNUMSCRIPT, ");
        sql.append("\n\tNUMSCRIPT_1, ");
        sql.append("\n\tNUMSCRIPT_2, ");
        sql.append("\n\tDTALTER, ");
        sql.append("\n\tNOMESCRIPT, ");
        sql.append("\n\tAUTOR, ");
        sql.append("\n\tOBJETIVO, ");
        sql.append("\n\tNUMOS, ");

        // The script text column depends on the target database, but it is always read back as
        // column 9.
        if(expFilter.getDbType().isAnOracle()) {
        	sql.append("\n\tTEXTO_ORA AS INSTRUCAOSQL, ");
        }
        else {
        	sql.append("\n\tTEXTO_SQL AS INSTRUCAOSQL, ");
        }

        
        sql.append("\n\tCODOCOR AS MGEOCOR, ");
        sql.append("\n\tEMTESTE, ");
        
        // The select list positions matter: the reads below use indexes 1 to 16, so any column
        // added or moved here must be matched there.
        sql.append("\n\tNVL(NOMETABELA, ''), ");
        sql.append("\n\tTIPOOBJETO, ");
        sql.append("\n\tEXECUTAR, ");
        sql.append("\n\tNOMEOBJETO, ");
        
        // REQUER is the highest CODOCOR strictly below this row's own among scripts not in test,
        // or null when there is none.
        sql.append("\n\t(SELECT MAX(SC2.CODOCOR) ");
        sql.append("\n\t\tFROM SCRIPT.AL_SCRIPT SC2 ");
        sql.append("\n\t\tWHERE SC2.CODOCOR < SC.CODOCOR\t");
        sql.append("\n\t\t\t  AND SC2.EMTESTE = 'N'");
        sql.append("\n\t\tGROUP BY 1");
        sql.append("\n\t) AS REQUER\t");

        sql.append("\n FROM SCRIPT.AL_SCRIPT SC ");

        sql.append("\n WHERE ");
      
        Collection<Object> params = new ArrayList<Object>();
        
        sql.append("\n CAST(SC.CODOCOR AS NUMBER(10)) >= ? ");
        
        if (expFilter.isTrunk()) {
        	//No caso "TRUNK" pegamos esta versao mais uma 'faixa' (10k) abaixo para buscar o Pack                	
        	params.add( expFilter.getMgeBaseFilter() - DBScript.INTERVAL_DB_VERSION);
        }
        else {
        	//pack especifico: vai buscar a partir da versao base
        	params.add( mgeBaseVersionFilter );
        	
        	if (expFilter.getMgeVersionLimit() == 0) {
        		sql.append("\n AND CAST(SC.CODOCOR AS NUMBER(10)) < ? ");
        		//SOMENTE o pack especifico (10000) entre uma versao e a outra
        		params.add( expFilter.getMgeBaseFilter() + DBScript.INTERVAL_DB_VERSION);
        	}
        	else {
        		sql.append("\n AND CAST(SC.CODOCOR AS NUMBER(10)) <= ? ");
        		
        		//ate o limite de versao informado
        		params.add( expFilter.getMgeVersionLimit());
        	}
        }
        
        
        
        // Rows with PUBEXC other than 'N' are left out in every mode.
        sql.append("\n AND PUBEXC = 'N' ");
        
        // The filter's constructor sets incluiEmTeste to true, so a new DbExportFilter includes
        // in-test scripts unless told otherwise.
        if (!expFilter.isIncluiEmTeste()) {
            sql.append("\n\tAND SC.EMTESTE = 'N' ");
        }

        sql.append("\n ORDER BY ");
        sql.append("\n \t\tMGEOCOR, NUMSCRIPT, NUMSCRIPT_1, NUMSCRIPT_2 ");
         
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        InputStream in = null;
        
        try
        {
            ps = connection.prepareStatement(sql.toString());
            
            int i=1;
            // Parameters are bound in the order they were added, which matches the order of the ?
            // placeholders: lower bound first, then upper bound.
            for (Object param : params) 
            {
            	ps.setObject(i, param);
            	i++;
            }
            
            rs = ps.executeQuery();
            
            while (rs.next())
            {
            	// Rows with no script text are skipped, as are texts that getEmptyAsNull turns
            	// into null below.
            	Blob blob = rs.getBlob(9);
            	
            	if (blob==null){
            		continue;
            	}
            	
                ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
                byte[] buf = new byte[BUFFER];
                  
                in = blob.getBinaryStream();
                
                int n = 0; 
                // read returns -1 at end of stream, so the loop copies the whole blob in chunks of
                // at most BUFFER bytes.
                while ((n =in.read(buf))>=0){
                    baos.write(buf, 0, n);
                } 
                
                in.close();
                
                // Decoded with the platform default charset.
                String instSQL =  new String(baos.toByteArray());

                
                if (StringUtils.getEmptyAsNull(instSQL) != null)
                {
                    DBScript script = new DBScript();
                    if(expFilter.getDbType().isAnOracle()) {
                    	script.setConexao("ORCL");
					}
					else {
						script.setConexao("SQLSERVER");
					}
                    
                    // NUMSCRIPT 12, NUMSCRIPT_1 3 and NUMSCRIPT_2 0 give "12-3-0"; getInt returns
                    // 0 for SQL NULL.
                    StringBuilder numScript = new StringBuilder();
                    numScript.append( rs.getInt(1) );
                    numScript.append("-");
                    numScript.append(rs.getInt(2));
                    numScript.append("-");
                    numScript.append(rs.getInt(3));
                    
                    script.setNumScript( numScript.toString() );       
                    script.setDtAlter( rs.getTimestamp(4) );
                    script.setNome( rs.getString(5) );
                    script.setAutor( rs.getString(6) );
                    script.setObjetivo( rs.getString(7) );
                    script.setNroOS( rs.getBigDecimal(8) ); 
                    
                    // One script without the proper terminator stops the whole query; the message
                    // is printed, then wrapped into ScriptExportException by the catch below.
                    if (!isValidSQLInstruction(instSQL, expFilter.getDbType())) {
                    	StringBuilder errMsg = new StringBuilder();
                    	errMsg.append("Erro ao validar instrução do script ");
                    	errMsg.append(expFilter.getDbType().getDbDescription());
                    	errMsg.append(" Nro: ");
                    	errMsg.append(script.getNumScript());
                    	
                    	System.out.println(errMsg.toString());
                    	throw new IllegalStateException(errMsg.toString());
                    }
                    
                    script.setScript( instSQL ); 
                    
                    script.setOcorrencia( rs.getBigDecimal(10) );
                    // Only "S", in any case, marks a script as in test.
                    script.setEmTeste("S".equalsIgnoreCase(rs.getString(11)));
                    script.setNomeTabela( rs.getString(12) );
                    script.setTipoObjeto( rs.getString(13) );
                    script.setExecutar( rs.getString(14) );
                    script.setNomeObjeto( rs.getString(15) );
                    script.setRequer(rs.getBigDecimal(16));

                    
                    scripts.add( script );
                }
            }
            
            
            return scripts;
        }
        catch (Exception e)
        {
            throw new ScriptExportException("Erro ao exportar scripts da base de dados repositório", e);
        }
        finally
        {
            EnvironmentUtil.close(rs);
            EnvironmentUtil.close(ps);
        }
    }
	
	/**
	 * Returns the highest CODOCOR below mgeDbVersion whose last two digits are "00". MAX over no
	 * rows yields NULL, which getLong reads as 0, so the result is 0 when nothing qualifies.
	 */
	private static long getUltimaVersaoFechada(Connection connection, long mgeDbVersion) throws ScriptExportException {
		long lastTestVersion = 0;
		
		StringBuilder sql = new StringBuilder();
        
        sql.append(" SELECT ");
        sql.append("   MAX(CODOCOR) AS REQUIRED ");
        sql.append(" FROM ");
        sql.append("   SCRIPT.AL_SCRIPT ");
        sql.append(" WHERE ");
        // The version is concatenated into the SQL as a number rather than bound as a parameter.
        sql.append("   CODOCOR < ").append(mgeDbVersion);
        sql.append("   AND SUBSTR(CODOCOR, -2, 2) = '00'");
        
        PreparedStatement st = null;
        ResultSet rs = null;
        
        try
        {
        	st = connection.prepareStatement(sql.toString() );
        	rs = st.executeQuery();
        	
        	if (rs.next()) {
        		lastTestVersion = rs.getLong(1);
        	}
        }
        catch(Exception e) {
        	throw new ScriptExportException(new StringBuilder().append("Erro ao buscar a útlima versão fechada para ")
        														.append(mgeDbVersion)
        														.toString(),
        									e);
        }
        finally
        {
        	EnvironmentUtil.close(rs);
        	EnvironmentUtil.close(st);
        }
        
        return lastTestVersion;
	}
	
	/*
	 * Verifica se a instrucao SQL encerra conforme o padrao de fim de instrucao do SGBD.
	 */
	private static boolean isValidSQLInstruction(String sql, DBType dbType) {
		
		//nao ha necessidade de validar ...  
		if (sql == null || "".equals(sql.trim()) ) {
			return true;
		}
		
		Matcher m;
		
		if (dbType.isAnOracle()) { 
			m = DBScript.ORACLE_END_SQL_PATTERN.matcher(sql);
		}
		else {
			m = DBScript.MSSQL_END_SQL_PATTERN.matcher(sql);
		}
		
		// The outcome rests on ORACLE_END_SQL_PATTERN and MSSQL_END_SQL_PATTERN in DBScript;
		// find() succeeds on the first match the pattern allows anywhere in the text.
		return m.find();
	}
	
	/**
	 * Defaults: Oracle, in-test scripts included, not trunk, and limit 0, which means one pack
	 * above the base version.
	 */
	public static class DbExportFilter {
		private long mgeBaseFilter;
		private boolean trunk;
		private boolean incluiEmTeste; 
		private DBType dbType = DBType.ORACLE;
		private long mgeVersionLimit;
		
		public DbExportFilter() {
			incluiEmTeste = true;
		}

		public long getMgeBaseFilter() {
			return mgeBaseFilter;
		}

		public void setMgeBaseFilter(long mgeBaseFilter) {
			this.mgeBaseFilter = mgeBaseFilter;
		}

		public boolean isTrunk() {
			return trunk;
		}

		public void setTrunk(boolean trunk) {
			this.trunk = trunk;
		}

		public boolean isIncluiEmTeste() {
			return incluiEmTeste;
		}

		public void setIncluiEmTeste(boolean incluiEmTeste) {
			this.incluiEmTeste = incluiEmTeste;
		}

		public DBType getDbType() {
			return dbType;
		}

		public void setDbType(DBType dbType) {
			this.dbType = dbType;
		}
		
		public long getMgeVersionLimit() {
			return mgeVersionLimit;
		}

		public void setMgeVersionLimit(long mgeVersionLimit) {
			this.mgeVersionLimit = mgeVersionLimit;
		}
		
	}
	
	/**
	 * Checked exception that always carries the underlying cause.
	 */
	public static class ScriptExportException extends Exception {

		private static final long serialVersionUID = 1L;
		
		public ScriptExportException(String msg, Throwable t)
		{
			super(msg, t);
		}
	}
}
