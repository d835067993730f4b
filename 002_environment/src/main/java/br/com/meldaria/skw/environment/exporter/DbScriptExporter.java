/*
 * Exports the repository's database scripts to one file. execute validates the settings, opens an
 * Oracle connection to the repository (or reuses one kept from an earlier call), turns the
 * settings into a DbExportFilter, and asks DbScriptQuery for the scripts. It then writes each
 * script's text followed by a newline, either to a dated .SQL file or, for batch runs, into a
 * single dated entry of an undated .zip file. When asked, older dated .SQL exports in the
 * destination are deleted afterwards. In batch mode the connection stays open between calls and is
 * released through closeConnection; otherwise execute closes it itself.
 */
package br.com.meldaria.skw.environment.exporter;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DbScriptExporter {
	
	private DbScriptExportInfo expInfo;
	private Connection connection;
	
	private enum FileType {
		SQL, ZIP;
	}
	
	public DbScriptExporter(DbScriptExportInfo expInfo) {
		this.expInfo = expInfo;
	}
	
	/**
	 * Single run: prints the banner, writes a plain .SQL file, closes the connection and fails
	 * when no script matches.
	 */
	public void execute() 
	{
		execute(false);
	}
	
	/**
	 * @param batchRequest indica que este metodo foi chamado via lote.
	 */
	public void execute(boolean batchRequest)
	{
		
		try
		{
			
			expInfo.validate();
			
			if (!batchRequest)
			{
				StringBuilder stb = new StringBuilder();
				
				stb.append("\n\n *** Inicializando exportacao para versao ");
				stb.append(expInfo.getVersaoSKWFilter());
				stb.append(" do MeldariaW, tendo como scripts base a versao do MGE: ");
				stb.append(expInfo.getMgeBaseFilter());
				// Trunk exports always include in-test scripts, in line with the filter built
				// below.
				if (expInfo.isIncluiEmTeste() || expInfo.isTrunk())
				{
					stb.append("\nScripts em teste serão INCLUÍDOS!");
				}
				else
				{
					stb.append("\nScripts em teste NÃO serão incluídos!");
				}
				
				stb.append("\n\n");
				System.out.println(stb.toString());
			}
			
            // The repository is always reached as Oracle; the chosen SGBD only picks which script
            // text column and terminator check the query uses.
            DataSource ds = new DataSource();
            ds.setDbType(DBType.ORACLE);
            ds.setHost(expInfo.getHost());
            ds.setUser(expInfo.getUsuario());
            ds.setPass(expInfo.getSenha());
            if (expInfo.getPorta() > 0) {
            	ds.setPort (expInfo.getPorta());
            }

            ds.setSidInstance(expInfo.getServico());
            
            // A connection left open by an earlier batch call is reused, so a series of batch
            // exports shares one session.
            if (connection == null) {
            	connection = ds.getConnection();
            }
            
            DbScriptQuery.DbExportFilter expFilter = new DbScriptQuery.DbExportFilter();
            // Any value other than "SQLSERVER", ignoring case, selects Oracle scripts.
            if("SQLSERVER"
					.equalsIgnoreCase(
							expInfo.getSgdbFilter())) {
				expFilter.setDbType(DBType.MS_SQLSERVER);
			}
			else {
				expFilter.setDbType(DBType.ORACLE);
			}
            
            expFilter.setIncluiEmTeste((expInfo.isIncluiEmTeste() || expInfo.isTrunk()));
            expFilter.setMgeBaseFilter(expInfo.getMgeBaseFilter());
            expFilter.setTrunk(expInfo.isTrunk());
            
            Collection<DBScript> scripts = DbScriptQuery.queryScripts(connection, expFilter);
            // Batch runs just log and return without creating a file; single runs throw, and the
            // catch below wraps that again.
            if (scripts.isEmpty()) {
            	
            	if (batchRequest) 
            	{
            		StringBuilder stb = new StringBuilder();
            		stb.append("Não há scripts para a versão base: ");
            		stb.append(expInfo.getMgeBaseFilter());
            		stb.append(" SGBD ");
            		stb.append(expInfo.getSgdbFilter());
            		System.out.println(stb.toString());
            		return;
            	}
            	else
            	{
            		throw new IllegalStateException(" ****** NAO HA SCRIPTS PARA AS CONFIGURACOES INFORMADAS *****");
            	}
            }
            
            FileWriter fw = null;
            BufferedWriter bw = null;
            ZipOutputStream zos = null;
            
            File exportedScriptsFile = null;
            
            // The date goes into the .SQL name only, so the zip for a given version and SGBD is
            // overwritten on each batch run, while the entry inside it keeps the dated name.
            String exportedScriptFileName = getScriptsFileName(FileType.SQL);
            File destDirFile = new File(expInfo.getDestDir());
            
            try
            {             
                if (batchRequest) {
                	exportedScriptsFile = new File(destDirFile, getScriptsFileName(FileType.ZIP));
                	
                	FileOutputStream fos = new FileOutputStream(exportedScriptsFile);
                    zos = new ZipOutputStream(fos);
                    ZipEntry zipEntry;
                    zipEntry = new ZipEntry(exportedScriptFileName);
                    zos.putNextEntry(zipEntry);
                    
                    for (DBScript script : scripts) {
                    	// getBytes() encodes with the platform default charset.
                    	zos.write(script.getString().getBytes());
                    	zos.write("\n".getBytes());
                    }
                    
                    zos.closeEntry();
                }
                else {
                	exportedScriptsFile = new File(destDirFile, exportedScriptFileName);
                	
                	fw = new FileWriter(exportedScriptsFile);
                	bw = new BufferedWriter(fw);
                	
                	for (DBScript script : scripts) {
                		fw.append(script.getString());
                		fw.append("\n");
                	}
                }
                
            }
            finally
            {
            	// Closing in finally releases the output file even when a write fails;
            	// ZipOutputStream writes the archive's central directory on close, so the zip is
            	// complete only after this.
            	EnvironmentUtil.close (bw);
            	EnvironmentUtil.close (fw);

            	EnvironmentUtil.close (zos);
            }
            
            System.out.println( new StringBuilder(" *** Exportacao concluída: ").append( scripts.size() )
						    		.append(" exportado (s)")
						    		.toString() );

			System.out.println( new StringBuilder(" ****** Arquivo: ").append(exportedScriptsFile.getAbsolutePath()).toString() );
			
			if (expInfo.isManterApenasExpAtual()) 
			{
				// The filter accepts only dated .SQL names and skips the file just written by
				// exact name, so zip files and the current export are kept.
				DBScriptFileFilter filter = new DBScriptFileFilter(exportedScriptFileName);
				File list[] = destDirFile.listFiles(filter);
				if (list!=null) {
					System.out.print(" *** deletando exportacoes antigas...  ");
					for (int i=0; i<list.length; i++) {
						System.out.print(new StringBuilder().append("\n    ").append(list[i].getName()).toString());
						list[i].delete();
					}
					System.out.print("\n *** [ok]");
				}
			}
            
		}
		catch(Exception e)
		{
			// Every failure, including validation errors and the empty result in single mode,
			// reaches the caller as an IllegalStateException.
			throw new IllegalStateException(e);
		}
		finally
		{
			// Nulling the field makes the next single run open a fresh connection instead of
			// reusing a closed one.
			if (!batchRequest)
			{
				EnvironmentUtil.close(connection);
				connection = null;
			}
		}
	}
	
	/**
	 * For batch callers, which must close the shared connection once their series of exports ends.
	 */
	public void closeConnection()
	{
		EnvironmentUtil.close(connection);
	}
	
	/**
	 * With no SKW version, base 1230000 and ORACLE this builds
	 * "SCRIPT_MGE_1230000_ORACLE_ddMMyyyy.SQL" for SQL and "SCRIPT_MGE_1230000_ORACLE.zip" for
	 * ZIP; with an SKW version, "MGE_" and the base are replaced by "WGE_" and the value from
	 * EnvironmentUtil.getDBScriptVersion.
	 */
	private String getScriptsFileName(FileType fileType) {
		
		// SCRIPT_MGE_<versao MGE>_<SGBD>[_ddMMyyyy].SQL ou SCRIPT_WGE_<versao SKW>_<SGBD>[_ddMMyyyy].SQL
		boolean isMgeFile = (expInfo.getVersaoSKWFilter() != null ? false : true);
		
		StringBuilder fileName = new StringBuilder();
		fileName.append("SCRIPT_");
		if ( isMgeFile ) {
			fileName.append("MGE_");
			fileName.append(expInfo.getMgeBaseFilter());
		}
		else {
			fileName.append("WGE_");
			fileName.append( EnvironmentUtil.getDBScriptVersion(expInfo.getVersaoSKWFilter()) );
		}
		fileName.append("_");
		fileName.append(expInfo.getSgdbFilter());
		
		if (fileType == FileType.SQL) {
			fileName.append("_")
			.append(new SimpleDateFormat("ddMMyyyy").format(System.currentTimeMillis()));
		}
		
		if (fileType == FileType.ZIP) {
			fileName.append(".zip");
		}
		else {
			fileName.append(".SQL");
		}
		
		return fileName.toString();
	}
	
	private static class DBScriptFileFilter implements FileFilter {

		private String exportedFileName;
		
		public DBScriptFileFilter(String exportedFileName) {
			this.exportedFileName = exportedFileName;
		}
		
		@Override
		public boolean accept(File file) {
			if (file == null || file.isFile() == false) return false;
			
			// Case-insensitive: three word characters, digits, the SGBD, eight digits, any one
			// character, then "SQL"; find() also accepts a match inside a longer name, while zip
			// names have no eight-digit part and never match.
			Pattern pattern = Pattern.compile("(?i)SCRIPT_(\\w{3})_(\\d+)_(\\w+)_(\\d{8}).SQL");
			Matcher m = pattern.matcher(file.getName());
			
			
			if (m.find() && file.isDirectory() == false &&  !file.getName().equals(exportedFileName) ) {
				return true;
			}
			
			return false;
		}
		
	}

}
