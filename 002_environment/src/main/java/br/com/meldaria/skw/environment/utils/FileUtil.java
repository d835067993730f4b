package br.com.meldaria.skw.environment.utils;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class FileUtil {

	public final static String TEMP = System.getProperty("java.io.tmpdir");

	/**
	 * Lê o conteúdo de filePath no encode Default
	 * 
	 * @param filePath
	 * @return O arquivo em memória
	 * @throws IOException 
	 */
	public static String readFile(String filePath) throws IOException {
		return readFile(new File(filePath), Charset.defaultCharset().name());
	}
	
	public static String readFile(String filePath, String charSet) throws IOException {
		return readFile(new File(filePath), charSet);
	}

	public static String readFile(File file) throws IOException {
		return readFile(file, Charset.defaultCharset().name());

	}

	public static String readFile(File file, String charSet) throws IOException {
		StringBuffer fileBuff = new StringBuffer();

		FileInputStream fis = new FileInputStream(file);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(fis, charSet));
			String line;
			while ((line = in.readLine()) != null) {
				fileBuff.append(line);
				// Every line is re-ended with the platform separator, so \n and \r\n endings are
				// normalized and a final separator is added even when the file had none: "a\nb" reads
				// as "a" + sep + "b" + sep.
				fileBuff.append(System.getProperty("line.separator"));
			}

		} finally {
			fis.close();
		}
		return fileBuff.toString();
	}
	
	public static void writeFile(String textFile, File file) throws IOException {
		BufferedWriter out = null;

		try {
			// FileWriter truncates an existing file and encodes with the platform default charset.
			out = new BufferedWriter(new FileWriter(file));
			out.write(textFile);
		} finally {
			EnvironmentUtil.close(out);
		}
	}

	/**
	 * Delete file or directory recursively.
	 * 
	 * @param file
	 *            to be deleted
	 * @return status of delete operation
	 */
	public static boolean delete(File file) {
		// A path that does not exist counts as deleted and returns true.
		if (file.exists()) {
			// For a directory the result is that of removing the directory itself, which fails
			// while any child remains.
			if (file.isDirectory()) {
				// delete all the files inside the directory
				File[] files = file.listFiles();
				if (files != null) {
					for (File childFile : files) {
						delete(childFile);
					}
				}

				// delete the directory itself, after deleting all the files
				return file.delete();

			} else {
				// A file that cannot be removed now is scheduled for deletion at JVM exit, and the
				// call still reports false.
				if (!file.delete()) {
					file.deleteOnExit();
					return false;
				}
			}
		}

		return true;
	}

	public static boolean deleteDirectory(File dir) {
		return delete(dir);
	}

	/**
	 * Salva um XML em um destFile especificado
	 * 
	 * @param xmlElem
	 *            root element do XML
	 * @param destFile
	 *            destino do arquivo xml
	 * @param comment
	 *            do XML, pode ser nulo
	 * @throws Exception
	 */
	public static void storeXml(Element xmlElem, File destFile, String comment) throws Exception {
		// carrega o jdom
		Document doc = new Document();

		// Added before the root, so the comment is written ahead of the root element.
		if (comment != null) {
			doc.addContent(new Comment(comment));
		}

		doc.setRootElement(xmlElem);

		XMLOutputter xout = new XMLOutputter(Format.getPrettyFormat());

		FileOutputStream xos = null;

		try {
			xos = new FileOutputStream(destFile);
			xout.output(doc, xos);
		} finally {
			EnvironmentUtil.close(xos);
		}
	}

	/**
	 * Apaga os arquivos de baseDir cujo nome corresponde à expressão regular
	 * grep. Se grep for vazio, apaga todos.
	 * 
	 * @param grep
	 * @param baseDir
	 */
	public static void deleteFiles(String grep, File baseDir) {
		boolean noPattern = false;
		Pattern pattern = null;
		// When getEmptyAsNull yields null no pattern is compiled and every entry of baseDir is
		// deleted.
		if (StringUtils.getEmptyAsNull(grep) == null) {
			noPattern = true;
		} else {
			pattern = Pattern.compile(grep);
		}

		String[] files = baseDir.list();
		if (files == null) {
			return;
		}

		for (String file : files) {
			// matches() needs the whole name to match: .*\.log takes "a.log", but "log" alone
			// takes nothing. Only direct children are tested, and a matching subdirectory goes
			// with all its content.
			if (noPattern || pattern.matcher(file).matches()) {
				File delFile = new File(baseDir, file);
				FileUtil.delete(delFile);
			}
		}
	}

	public static void unzip(File zipFile, File destDir) throws IOException {
		unzip(new ZipFile(zipFile), destDir);
	}
	
	
	
	
	/**
	 * Descompacta um ZipFile em um destDir, criando os diretórios
	 * necessários. O ZipFile é fechado ao término.
	 * 
	 * @param zipFile
	 * @param destDir
	 * @throws IOException 
	 */
	public static void unzip(ZipFile zipFile, File destDir) throws IOException {
		try {
	        if (!destDir.exists()) {
	           destDir.mkdirs();
	        }
	        byte[] bufferLeitura = new byte[1024];
	        int bytesLidos = 0;
	        Enumeration enumWar = zipFile.entries();
	        InputStream is = null;
	        OutputStream os = null;
	        while (enumWar.hasMoreElements()) {
	            ZipEntry entrada = (ZipEntry) enumWar.nextElement();
	            String entryName = entrada.getName();
	            // Each entry is checked against destDir before anything is written. An escaping
	            // entry throws, leaving earlier entries already extracted.
	            File extractingFile = resolveZipEntry(destDir, entryName);
	            // Parents are created for every entry, since an archive need not list its
	            // directory entries.
	            extractingFile.getParentFile().mkdirs();
	            if (entrada.isDirectory()) {
	                extractingFile.mkdirs();
	                continue;
	            } 
	            
	            try {
		            is = zipFile.getInputStream(entrada);
		            os = new FileOutputStream(extractingFile);
		            while ((bytesLidos = is.read(bufferLeitura)) > 0) {
		                os.write(bufferLeitura, 0, bytesLidos);
		            }
	            } finally {
	            	if (is != null) {
	            		is.close();
	            	}
	            	if (os != null) {
	            		os.flush();
	            		os.close();
	            	}
	            }
	        }
		} finally {
			// Closes the archive on both success and failure.
			EnvironmentUtil.close(zipFile);
		}
	}

	/**
	 * Copia o arquivo especificado para o destino, depois apaga o arquivo
	 * original (semelhante ao modo move do windows).
	 * 
	 * @param src
	 *            arquivo a ser movido
	 * @param dest
	 *            arquivo destino, se n„o existir ele serÅ criado, se for um
	 *            diretÛrio destino ser· trocado para o arquivo de mesmo nome no
	 *            diretÛrio destino.
	 * @throws Exception
	 */
	public static void move(File src, File dest) throws Exception {
		// If copy throws, src is never deleted, so a failed move leaves the source in place.
		copy(src, dest);
		delete(src);
	}

	/**
	 * Copia um diretÛrio inteiro ou arquivo para outro diretÛrio ou arquivo 
	 * destino.
	 * 
	 * @param src origem do arquivo ou diretÛrio a ser copiado
	 * @param dest destino, se src for um diretÛrio, constar· diretÛrio, caso 
	 * contr·rio arquivo. Se n„o for um arquivo ou diretÛrio v·lido ele ser· 
	 * criado de acordo com o tipo de src.
	 * @throws IOException
	 */
	public static void copy(File src, File dest) throws IOException {
		// A file copied onto an existing directory lands inside it under its own name, e.g. a.txt
		// into /out becomes /out/a.txt.
		if (dest.isDirectory() && !src.isDirectory()) {
			dest = new File(dest, src.getName());
		}

		if (src.isDirectory()) {
			if (!dest.exists()) {
				// mkdir creates one level only, so the parent of dest must already exist.
				dest.mkdir();
			}
			String[] files = src.list();
			if (files != null) {
				for (String file : files) {
					copy(new File(src, file), new File(dest, file));
				}

				return;
			}
		} else {
			if (!dest.exists()) {
				dest.createNewFile();
			}
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream(src);
				out = new FileOutputStream(dest);
				FileChannel source = in.getChannel();
				FileChannel destination = out.getChannel();
				destination.transferFrom(source, 0, source.size());
			} catch (IOException e) {
				StringBuilder msg = new StringBuilder();
				msg.append("Erro ao copiar arquivo: '")
						.append(src.getAbsolutePath())
						.append("' para o arquivo '")
						.append(dest.getAbsolutePath()).append("'");
				// The wrapped exception names both paths and keeps the original as its cause.
				IOException copyException = new IOException(msg.toString());
				copyException.initCause(e);
				throw copyException;
			} finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
		}
	}

	/**
	 * Grava o conte˙do de in no arquivo destFile, tamb√©m FECHA o InputStream.
	 * 
	 * @param in
	 * @param destFile
	 * @throws Exception
	 */
	public static void writeFile(InputStream in, File destFile)
			throws Exception {
		OutputStream out = null;

		try {
			out = new FileOutputStream(destFile);
			int len;

			byte[] buffer = new byte[2048];
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}

			out.flush();
		} finally {
			// The caller's stream is closed here even when writing fails.
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Retorna uma lista de arquivos encontrados no diretÛrio dir. Todas as
	 * subpastas de dir serçmo percorridas.
	 * 
	 * @param dir
	 *            diretÛrio base de pesquisa dos arquivos
	 * @return lista de arquivos encontrados, se dir n„o conter arquivos ou n„o
	 *         for um diretÛrio vçldo, retorna uma lista vazia.
	 */
	public static List<File> recListFiles(File dir, String patternInclude) {
		List<File> list = new LinkedList<File>();
		recFileFind(dir, list, dir.getAbsolutePath(), patternInclude);
		return list;
	}

	private static void recFileFind(File dir, List<File> fileList,
			String offSet, String patternInclude) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		// Each path is tested with the prefix of dir removed and one optional leading separator:
		// under /a, /a/sub/x.xml is tested as "/sub/x.xml" and matches sub/.*\.xml. Matching
		// directories are listed too, and recursion enters every directory, matched or not.
		for (File file : list) {
			// sem padrão, todos os arquivos são incluídos
			if (patternInclude == null || Pattern
					.matches("[\\\\|/]?" + patternInclude, file
							.getAbsolutePath().replace(offSet, ""))) {
				fileList.add(file);
			}

			if (file.isDirectory()) {
				recFileFind(file, fileList, offSet, patternInclude);
			}
		}
	}

	/**
	 * Compacta o dir e subdiretÛrios em um arquivo ZIP de nome especificado em
	 * zipFilePath. O zip conter√° um diretÛrio raiz de nome dir no ZIP, e os
	 * conte˙dos de dir ser√£o salvos dentro deste diretÛrio.
	 * 
	 * @param dir
	 *            diretÛrio a ser compactado
	 * @param zipFilePath
	 *            arquivo destino da compactaÁ„o, o arquivo ser· criado, se
	 *            existir ser· sobreposto.
	 * @throws IOException Caso ocorra um erro de IO
	 */
	public static void zipDirectory(File dir, String zipFilePath) throws IOException {
		zipDirectory(dir, zipFilePath, true);
	}

	public static void zipDirectory(File dir, String zipFilePath,
			boolean includeDirEntry) throws IOException {
		zipDirectory(dir, new File(zipFilePath), includeDirEntry);
	}

	public static void zipDirectory(File dir, File destZip,
			boolean includeDirEntry) throws IOException {
		zipDirectory(dir, destZip, includeDirEntry, null);
	}

	public static void zipDirectory(File dir, File destZip,
			boolean includeDirEntry, String patternInclude) throws IOException {
		List<File> files = recListFiles(dir, patternInclude);

		// Thrown before destZip is opened, so an empty selection neither creates nor overwrites
		// it.
		if (files.isEmpty()) {
			throw new IllegalStateException(
					"Lista de arquivos vazia! Verifique se o"
							+ " diretório possui arquivos e o filtro que define "
							+ "os arquivos a serem compactados.");
		}

		InputStream in = null;
		ZipOutputStream zos = null;

		try {
			zos = new ZipOutputStream(new FileOutputStream(destZip));
			int offset = -1;
			if (includeDirEntry) {
				// The offset cuts each path down to the entry name: for dir C:\w\app the parent
				// C:\w plus separator is 5 chars, so C:\w\app\x.txt becomes app/x.txt. Without the
				// dir entry it becomes x.txt.
				offset = dir.getAbsoluteFile().getParent().length() + 1;
			} else {
				offset = dir.getAbsolutePath().length() + 1;
			}
			for (File file : files) {
				// Only files become entries, so empty directories are not stored.
				if (file.isDirectory()) {
					continue;
				}

				// Entry names use / as separator.
				ZipEntry ze = new ZipEntry(file.getAbsolutePath()
						.substring(offset).replaceAll("\\\\", "/"));
				zos.putNextEntry(ze);
				in = new FileInputStream(file);

				int len;
				byte[] buffer = new byte[2048];
				while ((len = in.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();
				in.close();
			}

			zos.flush();
		} catch (IOException e) {
			IOException ex = new IOException(
					"Erro ao tentar compactar o diretório: "
							+ dir.getAbsolutePath()
							+ "\nVerifique se algum arquivo não está sendo utilizado e tente novamente");
			ex.initCause(e);
			throw ex;
		} finally {
			EnvironmentUtil.close(zos);
			EnvironmentUtil.close(in);
		}
	}
	
	
	public static void extractZip(ZipFile zipFile, File destDir) throws Exception {
		  byte[] bufferLeitura = new byte[1024];
		  int bytesLidos = 0;
		  
		  Enumeration enumZip = zipFile.entries();
		  InputStream is = null;
		  OutputStream os = null;
		  
		  try {
		  while (enumZip.hasMoreElements()) {
		    ZipEntry entrada = (ZipEntry)enumZip.nextElement();
		    String entryName = entrada.getName();
		    File extractingFile = resolveZipEntry(destDir, entryName);
		    // Parents are not created here, so a file entry needs its directory entry earlier in
		    // the archive or an existing parent.
		    if (entrada.isDirectory()) {
		    	extractingFile.mkdirs();
		    } else {	    
			    is = zipFile.getInputStream(entrada);
			    os = new FileOutputStream(extractingFile);
			    
			    while ((bytesLidos = is.read(bufferLeitura)) > 0) {
			      os.write(bufferLeitura, 0, bytesLidos);
			    }
			    is.close();
			    os.close();
		    } 
		  } 
		  } finally {
		  	EnvironmentUtil.close(is);
		  	EnvironmentUtil.close(os);
		  	EnvironmentUtil.close(zipFile);
		  }
	}

	private static File resolveZipEntry(File destDir, String entryName) throws IOException {
		File target = new File(destDir, entryName);
		// Canonical paths resolve .. and symbolic links, so an entry like ../x.txt is judged by
		// where it really lands.
		String basePath = destDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator keeps a sibling such as /dest2 from passing as inside /dest. A
		// base already ending in one, like a root, is used as is.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
			throw new IOException("Entrada do arquivo compactado fora do diretório de destino: " + entryName);
		}
		return target;
	}

	@Deprecated
	public static void saveInFile(String text, File fileDest) throws Exception {
		writeFile(text, fileDest);
	}

	
	/**
	 * 	LÍ todo o conte˙do do InputStream, inclusive fecha o stream ao t√©rmino da operaÁ„o, 
	 *  utilizando encoding ISO-8859-1.
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static String readStream(final InputStream in) throws IOException {
		// ISO-8859-1 maps each byte to one char, so no input is rejected as malformed.
		return readStream(in, "ISO-8859-1");
	}
	
	/**
	 * 	LÍ todo o conte˙do do InputStream, inclusive fecha o stream ao t√©rmino da operaÁ„o, 
	 *  utilizando charset especificado.
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static String readStream(final InputStream in, final String charset) throws IOException {
		// A null stream gives an empty string. Otherwise the stream is closed even when reading
		// fails.
		if (in != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(in, charset));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return writer.toString();
		}
		return "";
	}
	
	/**
	 * 	Dado um diretÛrio, que contÈm apenas subdiretÛrios e arquivos, copia 
	 * subdiretÛrios e arquivos que contÈm e os move para outro diretÛrio.
	 * 
	 * @param fromDir diretÛrio de origem dos subdiretÛrios e arquivos.
	 * @param toDir diretÛrio de destino de arquivos de subdiretÛrios. 
	 */
	public static void renameFolder(File fromDir, File toDir) {

		// Verifica o diretÛrio de origem
		if (!fromDir.exists()) {
			throw new IllegalArgumentException(
					"Diretório de origem não existe!");
		} else if (!fromDir.isDirectory()) {
			throw new IllegalArgumentException(
					"Diretório de origem não é um diretório válido!");
		}

		// Verifica o diretÛrio de destino
		if (!toDir.exists()) {
			toDir.mkdir();
		} else if (!toDir.isDirectory()) {
			throw new IllegalArgumentException("Diretório de destino não é "
					+ "um diretório válido!");
		}

		File[] parentList = fromDir.listFiles();

		if (parentList == null) {
			// listFiles is null when the directory cannot be listed. The directory is then deleted
			// if possible and nothing is moved.
			fromDir.delete();
			return;
		}

		for (File child : parentList) {
			if (child.isDirectory()) {
				renameFolder(child, new File(toDir, child.getName()));
			} else {
				// The final delete of fromDir succeeds only once every child has left it.
				child.renameTo(new File(toDir, child.getName()));
			}
		}

		// apaga fromDir
		fromDir.delete();
	}

	/**
	 * Grava o conteúdo de um array de bytes em um arquivo temporário.
	 * @param bytesFile
	 * @return Arquivo criado
	 * @throws Exception
	 */
	public static File writeFileTemp(byte[] bytesFile, String extension)
			throws Exception {

		FileOutputStream fos = null;
		File fileTemp = null;

		try {
			fileTemp = SessionFile.buildTempFile(extension);

			fos = new FileOutputStream(fileTemp);

			InputStream is = new ByteArrayInputStream(bytesFile);

			int len;

			byte[] buffer = new byte[2048];
			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
		} finally {
			if (fos != null)
				fos.close();
		}

		return fileTemp;
	}

}
