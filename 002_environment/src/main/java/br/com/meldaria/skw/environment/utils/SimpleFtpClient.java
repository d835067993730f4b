/*
 * Wraps an Apache Commons Net FTPClient behind a smaller API. The static connect opens the socket,
 * checks the server greeting and logs in, and disconnects if either check fails. After that,
 * selectFolder sets the server's working directory, and listFiles, the retrieve methods,
 * renameFile, deleteFile and upload all act relative to that directory through the single shared
 * session. Callers end with close(). Most operations check the FTP reply code and turn a negative
 * reply into an exception that carries the server's reply text.
 */
package br.com.meldaria.skw.environment.utils;

import com.meldaria.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 *
 * Simplificação do projeto Commons-FTP.
 *
 * @see org.apache.commons.net.ftp.FTPClient
 *
 */
public class SimpleFtpClient {

	/**
	 * Single session created in connect(); its working directory carries over from one call to the
	 * next.
	 */
	private FTPClient ftpClient;

	/**
	 * Supplies host, port and credentials for connect(); host and port also appear in the error
	 * messages.
	 */
	private FtpConfig config;

	/**
	 * Private, so instances come only from the static connect, which returns an already logged-in
	 * client.
	 */
	private SimpleFtpClient() {
	}

	public static SimpleFtpClient connect(FtpConfig config) throws Exception {
		SimpleFtpClient simpleFtpClient = new SimpleFtpClient();
		simpleFtpClient.config = config;
		simpleFtpClient.connect();
		return simpleFtpClient;
	}

	private void connect() throws Exception {
		ftpClient = new FTPClient();
		// Failure to open the socket surfaces as IllegalArgumentException, wrapping the cause.
		try {
			ftpClient.connect(config.getHost(), config.getPort());
		} catch (Exception e) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("Erro ao conectar no servidor '");
			errMsg.append(config.getHost());
			errMsg.append("', porta '");
			errMsg.append(config.getPort());
			errMsg.append(".");
			throw new IllegalArgumentException(errMsg.toString(), e);
		}
		// The socket is open from here on, so any failed check closes it before rethrowing; a
		// failed connect leaves no live connection.
		try {
			// Reads the reply to the connect itself, the server greeting.
			verifyFtpCompletion();

			// login reports rejected credentials by returning false rather than throwing, so the
			// result is converted here.
			if (!ftpClient.login(config.getUser(), config.getPass())) {
				throw new Exception("Erro ao autenticar no servidor '" + config.getHost() + "': "
						+ ftpClient.getReplyString());
			}
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	private void verifyFtpCompletion() throws Exception {
		// True only for 2xx reply codes.
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("Erro ao conectar no servidor '");
			errMsg.append(config.getHost());
			errMsg.append("', porta '");
			errMsg.append(config.getPort());
			errMsg.append(": ");
			errMsg.append(ftpClient.getReplyString());
			throw new Exception(errMsg.toString());
		}
	}

	public void selectFolder(String path) throws Exception {
		selectFolder(path, false);
	}

	/**
	 * Always changes to "/" first, so the path is resolved from the server root whatever folder
	 * was selected before.
	 */
	public void selectFolder(String path, boolean createIfNotExist) throws Exception {
		path = StringUtils.getEmptyAsNull(path);
		ftpClient.cwd("/");

		if (path != null) {
			// The regex matches one backslash, so "a\b//c" becomes "a/b//c" and splits into "a",
			// "b", "" and "c".
			path = path.replaceAll("\\\\", "/");
			String[] folders = path.split("/");
			for (String folder : folders) {
				// Skips empty segments from leading, repeated or trailing slashes, such as the ""
				// in the example above.
				if (folder.trim().length() == 0) {
					continue;
				}

				ftpClient.cwd(folder);

				// cwd's outcome is judged by the reply code; a non-2xx reply means the segment
				// could not be entered.
				if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
					if (!createIfNotExist) {
						StringBuilder errMsg = new StringBuilder();
						errMsg.append("Pasta \"");
						errMsg.append(path);
						errMsg.append(
								"\" não existe ou você não possui permissão para utilizá-la. Erro: ");
						errMsg.append(ftpClient.getReplyString());
						throw new Exception(errMsg.toString());
					}

					// Creates the missing segment inside the current directory and enters it, so
					// later segments nest under it.
					ftpClient.makeDirectory(folder);
					ftpClient.cwd(folder);
				}
			}
		}
	}

	public List<FTPFile> listFiles() throws Exception {
		return listFiles(null);
	}

	/**
	 * Returns only entries for which isFile() is true. A non-null regex is applied with find(),
	 * case-insensitively, so a partial match is enough; for example, "\.txt$" accepts "DADOS.TXT".
	 * A null regex keeps every file.
	 */
	public List<FTPFile> listFiles(String regex) throws Exception {
		List<FTPFile> files = new ArrayList<FTPFile>();
		Pattern pattern = null;
		if (regex != null) {
			pattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		for (FTPFile file : ftpClient.listFiles()) {
			if (file.isFile()) {
				if (pattern != null) {
					Matcher m = pattern.matcher(file.getName());
					if (m != null && m.find()) {
						files.add(file);
					}
				} else {
					files.add(file);
				}
			}
		}

		return files;
	}

	public String retrieveFileAsString(String fileName) throws Exception {
		// ISO-8859-1 maps each byte to exactly one char, so any byte content decodes without
		// failing.
		return new String(retrieveFileAsBytes(fileName), "ISO-8859-1");
	}

	public byte[] retrieveFileAsBytes(String fileName) throws Exception {
		ByteArrayOutputStream out = null;
		// Binary mode so the bytes arrive without line-ending conversion; the whole file is
		// buffered in memory.
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		try {
			out = new ByteArrayOutputStream();
			if (!ftpClient.retrieveFile(fileName, out)) {
				throw new Exception("Não foi possível obter o arquivo \"" + fileName + "\". Erro: "
						+ ftpClient.getReplyString());
			}
			return out.toByteArray();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public void renameFile(String from, String to) throws Exception {
		// The reply code, not rename's return value, decides success.
		ftpClient.rename(from, to);
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			throw new Exception("Não foi possível renomear o arquivo \"" + from + "\" para \"" + to + "\". Erro: "
					+ ftpClient.getReplyString());
		}
	}

	public void deleteFile(String pathFile) throws Exception {
		ftpClient.deleteFile(pathFile);
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			throw new Exception("Não foi possível deletar o arquivo \"" + pathFile + "\". Erro: "
					+ ftpClient.getReplyString());
		}
	}

	public void upload(byte[] content, String fileName) throws Exception {
		upload(new ByteArrayInputStream(content), fileName);
	}

	public void upload(File file, String fileName) throws Exception {
		// The stream opened here is closed by the private upload's finally block.
		upload(new FileInputStream(file), fileName);
	}

	/**
	 * Writes content under fileName in the selected folder. The method sets binary mode, opens the
	 * data stream, copies the bytes in 4096-byte chunks and closes the data stream. It then
	 * requires a 1xx reply still pending and a successful completePendingCommand.
	 */
	private void upload(InputStream content, String fileName) throws Exception {
		OutputStream ftpOut = null;
		try {
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			// storeFileStream returns null when the server will not open the transfer; the message
			// then names the working directory.
			ftpOut = ftpClient.storeFileStream(fileName);
			if (ftpOut == null) {
				StringBuffer msg = new StringBuffer();
				msg.append("Não foi possivel transferir o arquivo para o diretório selecionado: '");
				msg.append(ftpClient.printWorkingDirectory());
				msg.append("'");
				if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
					msg.append(". Erro: ").append(ftpClient.getReplyString());
				}
				throw new IllegalStateException(msg.toString());
			}

			BufferedInputStream is = new BufferedInputStream(content);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) > 0) {
				ftpOut.write(buffer, 0, read);
			}

			ftpOut.flush();
			// Closing the data stream ends the transfer; completePendingCommand can only read the
			// final reply after this.
			ftpOut.close();

			// A transferência ainda está pendente: o servidor deve manter a resposta preliminar (125 ou 150)
			int errorCode = ftpClient.getReplyCode();
			// Any reply other than a positive preliminary (1xx) here stops the upload with the
			// server's text, before completePendingCommand runs.
			if (!FTPReply.isPositivePreliminary(errorCode)) {
				throw new Exception("Erro ao enviar arquivo. Erro: " + ftpClient.getReplyString());
			}

			// Reads the final transfer reply; false means the server did not confirm the stored
			// file.
			if (!ftpClient.completePendingCommand()) {
				throw new Exception("Erro ao enviar arquivo. Erro: " + ftpClient.getReplyString());
			}
		} finally {
			// Runs on every path, including the early throws, so both streams are handed to
			// EnvironmentUtil.close.
			EnvironmentUtil.close(ftpOut);
			EnvironmentUtil.close(content);
		}
	}

	public void close() throws Exception {
		// Does nothing when never connected or already disconnected, which lets connect() call it
		// after a partial failure.
		if ((ftpClient != null) && ftpClient.isConnected()) {
			ftpClient.disconnect();
		}
	}

	/**
	 * Plain settings holder passed to connect; port is 0 until setPort is called.
	 */
	public static class FtpConfig {
		private String host;
		private int port;
		private String user;
		private String pass;
		private String remoteBasePath;

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getPass() {
			return pass;
		}

		public void setPass(String pass) {
			this.pass = pass;
		}

		public String getRemoteBasePath() {
			return remoteBasePath;
		}

		public void setRemoteBasePath(String remoteBasePath) {
			this.remoteBasePath = remoteBasePath;
		}
	}

}
