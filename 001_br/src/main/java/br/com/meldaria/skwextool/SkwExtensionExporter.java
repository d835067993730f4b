/*
 * Builds a signed extension package from a build directory. It writes the extension descriptor and
 * a data-dictionary XML into the directory, then reads the SQL scripts for one service order from
 * SKWEXTSCRIPT into one script file per database. It zips only the allowed top-level entries to a
 * temporary file and computes a salted signature over that zip. Finally it copies the zip to the
 * destination, writing the signature into extension.xml. execute runs the whole sequence, reports
 * progress through the message handler, and turns any exception into a false result; putEntry
 * copies through one static buffer shared by every call.
 */
package br.com.meldaria.skwextool;

import br.com.meldaria.skw.environment.pkgextension.DataDictionaryTransporter;
import br.com.meldaria.skw.environment.pkgextension.SkWExtensionUtils;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SkwExtensionExporter {
	public static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Top-level names allowed in the package, used twice: to build the include regex for zipping
	 * and as the prefix filter in isValidEntry.
	 */
	public static final HashSet<String> validEntries = new HashSet<>();
	private static byte[] BUF = new byte[1024];

	static {
		validEntries.add("datadictionary");
		validEntries.add("dbscripts");
		validEntries.add("ejb");
		validEntries.add("lib");
		validEntries.add("web");
		validEntries.add("extension.xml");
	}

	/**
	 * Expects cfg to carry the build directory, destination file, service order number, connection
	 * and salt. cfg's connection feeds the data-dictionary load, while the scripts come from a
	 * separate connection to the development base. Returns true on success; any exception is
	 * logged as an error and yields false.
	 */
	public static boolean execute(SkwExtensionExportCfg cfg, MsgHandler msgHndl) throws Exception {
		FileOutputStream ddFos = null, extFos = null, extXmlFos = null;
		Statement st = null;
		File tmpExt = null;
		ZipFile tmpZip = null;
		Connection conn = null;
		try {
			// Removes a previous package first, so a failed run does not leave an old file at the
			// destination.
			if (cfg.getDestFile().exists()) {
				cfg.getDestFile().delete();
			}
			
			Format format = Format.getPrettyFormat();
			// The same Format is reused at the signature step to turn the rewritten XML into
			// bytes, so the encoding it declares matches the bytes stored in the zip.
			format.setEncoding("ISO-8859-1");
			XMLOutputter xOut = new XMLOutputter(format);

			// Without a descriptor in cfg, any extension.xml already present in the build
			// directory is what gets packaged and signed.
			if (cfg.getExtDescrDoc() != null) {
				extXmlFos = new FileOutputStream(new File(cfg.getBuildDir(), "extension.xml"));
				xOut.output(cfg.getExtDescrDoc(), extXmlFos);
			}

			msgHndl.showMsg(MsgHandler.MsgType.INFO, "Carregando Dicionário de Dados...");
			DataDictionaryTransporter ddExp = new DataDictionaryTransporter();
			ddExp.loadFromDatabase(cfg.getConnection(), cfg.getNumOs());

			msgHndl.showMsg(MsgHandler.MsgType.INFO, "Salvando arquivo de dicionário de dados...");
			Document ddDoc = ddExp.buildDocument();

			File metadataDir = new File(cfg.getBuildDir(), "datadictionary");
			// mkdir creates only this last level, so the build directory itself must already
			// exist.
			metadataDir.mkdir();

			File mFile = new File(metadataDir, "metadata.xml");
			mFile.delete();
			ddFos = new FileOutputStream(mFile);

			xOut.output(ddDoc, ddFos);
			// Closed here so metadata.xml is complete on disk before the directory is zipped.
			EnvironmentUtil.close(ddFos);

			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT ");
			sql.append(" 	NOMEOBJ, ");
			sql.append(" 	NOMETAB, ");
			sql.append(" 	TIPO, ");
			sql.append(" 	EXECUTAR, ");
			sql.append(" 	SCRIPTORCL, ");
			sql.append(" 	SCRIPTMSSQL ");
			sql.append(" FROM ");
			sql.append(" 	SKWEXTSCRIPT ");
			// The number is concatenated as text, e.g. 1234 gives " WHERE NUMOS = 1234"; ORDER BY
			// ORDEMEXEC keeps the script files in execution order.
			sql.append(new StringBuilder(" WHERE NUMOS = ").append(cfg.getNumOs().toString()).toString());
			sql.append(" ORDER BY ");
			sql.append(" 	ORDEMEXEC ");
			conn = ConfMgr.getInstance().getDsDevBase().getConnection();
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql.toString());
			StringBuilder orclStb = new StringBuilder();
			StringBuilder mssqlStb = new StringBuilder();

			while (rs.next()) {
				String nomeObj = rs.getString(1);
				String tabela = rs.getString(2);
				String tipo = rs.getString(3);
				String executar = rs.getString(4);
				Clob clob = rs.getClob(5);
				int len = 0;
				String sqlOrcl = null;

				if (clob != null) {
					// getSubString is 1-based, so (1, len) reads the whole CLOB; the length is
					// cast to int.
					len = (int) clob.length();
					sqlOrcl = clob.getSubString(1, len);
				}

				clob = rs.getClob(6);
				String sqlMsSql = null;

				if (clob != null) {
					len = (int) clob.length();
					sqlMsSql = clob.getSubString(1, len);
				}

				// A row reaches a file only if its script for that database is non-empty, so a row
				// with only an Oracle script appears only in oracle.sql. A null name, table, type
				// or execute column makes trim throw, which ends the export with false.
				if (StringUtils.getEmptyAsNull(sqlOrcl) != null) {
					appendScript(orclStb, nomeObj.trim(), tabela.trim(), tipo.trim(), executar.trim(), sqlOrcl.trim());
				}

				if (StringUtils.getEmptyAsNull(sqlMsSql) != null) {
					appendScript(mssqlStb, nomeObj.trim(), tabela.trim(), tipo.trim(), executar.trim(), sqlMsSql.trim());
				}
			}

			File scriptDir = new File(cfg.getBuildDir(), "dbscripts");
			
			// An existing path that is not a directory aborts the export, and the outer catch
			// turns that into false.
			if (scriptDir.exists()) {
				if (!scriptDir.isDirectory()) {
					throw new IllegalStateException("Acesso negado ao diretório de scripts: " + scriptDir.getAbsolutePath());
				}
			} else {
				scriptDir.mkdirs();
			}
			
			if (orclStb.length() > 0) {
				FileUtil.writeFile(orclStb.toString(), new File(scriptDir, "oracle.sql"));
			}
			
			if (mssqlStb.length() > 0) {
				FileUtil.writeFile(mssqlStb.toString(), new File(scriptDir, "mssqlserver.sql"));
			}

			// The temporary zip takes the destination's file name inside java.io.tmpdir and is
			// deleted in the finally block.
			tmpExt = new File(System.getProperty("java.io.tmpdir"), cfg.getDestFile().getName());

			// Regex matching only the entries allowed in the package
			StringBuilder includePattern = new StringBuilder();
			// Produces an alternation of the allowed names, e.g. "(lib|web).*" for two entries;
			// the order follows the HashSet's iteration.
			includePattern.append("(");
			Iterator<String> ite = validEntries.iterator();
			
			while (ite.hasNext()) {
				includePattern.append(ite.next());
				if (ite.hasNext()) {
					includePattern.append("|");
				}
			}
			includePattern.append(").*");
			
			FileUtil.zipDirectory(cfg.getBuildDir(), tmpExt, false, includePattern.toString());

			// The signature covers the temporary zip, i.e. the content as it is before the
			// signature text below is written.
			String sign = SkWExtensionUtils.generateKey(tmpExt, cfg.getSaltMd5());

			// Copy the temporary package to the destination, writing the signature into extension.xml
			tmpZip = new ZipFile(tmpExt);
			Enumeration<? extends ZipEntry> entries = tmpZip.entries();
			extFos = new FileOutputStream(cfg.getDestFile());
			ZipOutputStream zos = null;

			try {
				zos = new ZipOutputStream(extFos);

				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();

					if (!isValidEntry(entry.getName())) {
						continue;
					}

					InputStream in = null;

					try {
						in = tmpZip.getInputStream(entry);

						if ("extension.xml".equals(entry.getName())) {
							ByteArrayInputStream bai = null;

							try {
								SAXBuilder sax = new SAXBuilder();
								Document extDoc = sax.build(in);

								Element root = extDoc.getRootElement();
								// An existing signature element is reused, so exporting a
								// descriptor that already has one replaces its text instead of
								// adding a second.
								Element signElem = root.getChild("signature");

								if (signElem == null) {
									signElem = new Element("signature");
									root.addContent(signElem);
								}

								signElem.setText(sign);

								StringWriter sw = new StringWriter();
								xOut.output(extDoc, sw);
								sw.flush();

								bai = new ByteArrayInputStream(sw.toString().getBytes(format.getEncoding()));
								// A fresh ZipEntry carries only the name; the new length is set
								// when the entry is written.
								putEntry(zos, new ZipEntry(entry.getName()), bai);
							} finally {
								EnvironmentUtil.close(bai);
							}
						} else {
							putEntry(zos, new ZipEntry(entry.getName()), in);
						}
					} finally {
						EnvironmentUtil.close(in);
					}
				}
			} finally {
				EnvironmentUtil.close(zos);
			}

			msgHndl.showMsg(MsgHandler.MsgType.INFO, "Processo de exportação concluído com sucesso!");
			msgHndl.showMsg(MsgHandler.MsgType.INFO, cfg.getDestFile().getAbsolutePath());

			return true;
		} catch (Exception e) {
			msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Processo de exportação falhou!", e);
			return false;
		}  finally {
			EnvironmentUtil.close(ddFos);
			EnvironmentUtil.close(extFos);
			EnvironmentUtil.close(extXmlFos);
			EnvironmentUtil.close(st);
			EnvironmentUtil.close(conn);

			// The zip must be closed before the temporary file is deleted below.
			EnvironmentUtil.close(tmpZip);

			if ((tmpExt != null) && (tmpExt.exists())) {
				tmpExt.delete();
			}
		}
	}

	/**
	 * True when the name starts with any allowed name, e.g. "web/index.html" passes and
	 * "src/A.java" does not. This is a plain prefix test, so "library/x" also passes through
	 * "lib".
	 */
	private static boolean isValidEntry(String entryName) {
		Iterator ite = validEntries.iterator();
		String start;

		do {
			if (!ite.hasNext()) {
				return false;
			}

			start = (String) ite.next();
		} while (!entryName.startsWith(start));

		return true;
	}

	/**
	 * Writes one entry by copying the stream until read reports no more bytes. It closes the entry
	 * but leaves both streams open for the caller to close.
	 */
	private static void putEntry(ZipOutputStream zos, ZipEntry entry, InputStream in) throws Exception {
		int length;

		zos.putNextEntry(entry);

		while ((length = in.read(BUF)) > 0) {
			zos.write(BUF, 0, length);
		}

		zos.flush();

		zos.closeEntry();
	}

	public static void main(String[] args) {
	}

	private static void appendScript(StringBuilder stb, String nomeObj, String nomeTabela, String tipo, String executar,
			String sql) {
		stb.append("/*\n");
		stb.append("NomeObjeto: ").append(nomeObj).append("\n");
		stb.append("TipoObjeto: ").append(tipo).append("\n");
		stb.append("NomeTabela: ").append(nomeTabela).append("\n");
		stb.append("Executar  : ").append(executar).append("\n");
		stb.append("*/ \n\n");
		stb.append(sql);
		stb.append("\n\n");
	}

	/**
	 * Holds the inputs for execute. Its salt is passed to the signature generator, and its
	 * connection is used only for the data-dictionary load.
	 */
	public static class SkwExtensionExportCfg {
		private Connection connection;
		private File buildDir;
		private Document extDescrDoc;
		private File destFile;
		private BigDecimal numOs;
		private String salt;
		private String prefixo;

		public Connection getConnection() {
			return connection;
		}

		public void setConnection(Connection connection) {
			this.connection = connection;
		}

		public File getBuildDir() {
			return buildDir;
		}

		public void setBuildDir(File buildDir) {
			this.buildDir = buildDir;
		}

		public Document getExtDescrDoc() {
			return extDescrDoc;
		}

		public void setExtDescrDoc(Document extDescrDoc) {
			this.extDescrDoc = extDescrDoc;
		}

		public File getDestFile() {
			return destFile;
		}

		public void setDestFile(File destFile) {
			this.destFile = destFile;
		}

		public BigDecimal getNumOs() {
			return numOs;
		}

		public void setNumOs(BigDecimal numOs) {
			this.numOs = numOs;
		}

		public String getSaltMd5() {
			return salt;
		}

		public void setSaltMd5(String salt) {
			this.salt = salt;
		}

		public String getPrefixo() {
			return prefixo;
		}

		public void setPrefixo(String prefixo) {
			this.prefixo = prefixo;
		}
	}
}
