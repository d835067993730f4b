/*
 * Keeps the time of the last successful export in a properties file with one key, written in the
 * dd/MM/yyyy HH:mm pattern. The constructor loads it and falls back to a fixed default start when
 * the file or the key is absent. saveLastExportation replaces both the in-memory value and the
 * file.
 */
package br.com.meldaria.skw.environment.dbscriptrepo;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class DsreExportRegister {

	private static final String DATA_INICIAL_PADRAO = "01/01/2012 00:00";

	/**
	 * The pattern has no seconds, so a run started at 10:15:42 is stored as 10:15. The next query
	 * then compares against 10:15:00 and reselects scripts changed within those seconds.
	 */
	public static final String DATE_FORMAT = "dd/MM/yyyy HH:mm";
	
	private final String PROP_LAST_EXPORTATION = "dsr.exportacao.dt.ultima";
	
	private Date lastExportation;
	
	private File exportRegisterFile;
	
	
	public static void main(String[] args) {
	}

	public DsreExportRegister() {
	}

	public DsreExportRegister(File exportRegisterFile) throws Exception {

		this.exportRegisterFile = exportRegisterFile;
		
		InputStream in = null;
		try {
			SimpleDateFormat dtFormat = new SimpleDateFormat(DATE_FORMAT);
			
			Properties p = new Properties();
			// A missing file leaves the Properties empty, so the default below applies.
			if(exportRegisterFile.exists()) {
				in = new FileInputStream( exportRegisterFile );
				p.load(in);
			}
			String lastExpStr = p.getProperty(PROP_LAST_EXPORTATION, DATA_INICIAL_PADRAO);
			// A stored value that does not match the pattern makes parse throw, and construction
			// fails.
			this.lastExportation = dtFormat.parse(lastExpStr);
		} finally {
			EnvironmentUtil.close(in);
		}
		
	}
	
	
	public Date getLastExportation() {
		return lastExportation;
	}
	
	public void saveLastExportation(Date lastExportation) throws Exception {
		this.lastExportation = lastExportation;
		
		OutputStream out = null;
		try {
			// Opening the stream truncates the previous file. The field is updated before this
			// point, so a failed write still changes the in-memory value.
			out = new FileOutputStream(exportRegisterFile);
		
			Properties p = new Properties();
			
			SimpleDateFormat dtFormat = new SimpleDateFormat(DATE_FORMAT);
			p.setProperty(PROP_LAST_EXPORTATION, dtFormat.format(lastExportation));
			
			p.store(out, "Registro de exportação do repositório de scripts");
		} finally {
			EnvironmentUtil.close(out);
		}
	}

}
