/*
 * Exports the database scripts registered for one NUMOS into a single SQL text file in the
 * destination directory. execute gets the scripts matching the filter from
 * DbScriptQueryByNumOs.queryScripts and refuses an empty result. It then writes each script's
 * text, followed by a newline, in the order the query returned them. The file name is built from
 * the NUMOS, the database family and the current time, and every failure reaches the caller as an
 * IllegalStateException.
 */
package br.com.meldaria.skw.environment.exporter.bynumos;

import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class DbScriptByNumOsExporter {

	public static void execute(Connection connection, DbScriptQueryByNumOs.DbExportByNumOsFilter filter, File destDir) {
		try {
			List<DBScript> scripts = DbScriptQueryByNumOs.queryScripts(connection, filter);
			// An empty result is treated as an error rather than producing an empty file; the
			// message names the database type and the NUMOS, plus the EMTESTE condition when test
			// scripts were excluded.
			if (scripts.isEmpty()) {
				StringBuilder err = new StringBuilder();
				err.append("Não há scripts ");
				err.append(filter.getDbType().getDbDescription());
				err.append(" para o NUMOS ");
				err.append(filter.getNumOs());
				if(!filter.isIncluiEmTeste()) {
					err.append(" com EMTESTE = 'N'");
				}
				err.append("!");
				throw new IllegalStateException(err.toString());
			}
			FileWriter fw = null;
			BufferedWriter bw = null;
			ZipOutputStream zos = null;
			File exportedScriptsFile = null;
			String exportedScriptFileName = buildScriptFileName(filter);
			try {
				exportedScriptsFile = new File(destDir, exportedScriptFileName);
				fw = new FileWriter(exportedScriptsFile);
				bw = new BufferedWriter(fw);
				for (DBScript script : scripts) {
					fw.append(script.getString());
					fw.append("\n");
				}
			} finally {
				EnvironmentUtil.close(bw);
				EnvironmentUtil.close(fw);
				EnvironmentUtil.close(zos);
			}
			System.out.println(" *** Exportacao concluída: " + scripts.size() + " exportado (s)");
			System.out.println(" ****** Arquivo: " + exportedScriptsFile.getAbsolutePath());
		} catch (Exception e) {
			// The empty-result IllegalStateException thrown above is also caught here, so callers
			// receive it wrapped as the cause.
			throw new IllegalStateException(e);
		}
	}

	private static String buildScriptFileName(DbScriptQueryByNumOs.DbExportByNumOsFilter filter) {
		StringBuilder fileName = new StringBuilder();
		fileName.append("SCRIPT_NUMOS_");
		fileName.append(filter.getNumOs());
		fileName.append("_");
		if (filter.getDbType().isAnOracle()) {
			fileName.append("ORCL");
		} else {
			fileName.append("SQLSERVER");
		}
		// The timestamp has minute precision, so two exports of the same NUMOS and database type
		// within one minute get the same name, and the FileWriter overwrites the earlier file.
		fileName.append(new SimpleDateFormat("_ddMMyyyy_HHmm").format(Long.valueOf(System.currentTimeMillis())));
		fileName.append(".SQL");
		return fileName.toString();
	}
}
