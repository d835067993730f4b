/*
 * Downloads one URL to a local file on its own thread. It writes to a temporary file first and
 * moves that file onto the destination only when no cancel was asked and the byte count reached
 * the reported length. Progress is shared with other threads through an atomic byte counter and
 * volatile status and cancel fields, which the percent and time getters read while run is working.
 * Errors go to the message handler. On every path, run then calls the finish handler once, if one
 * was set before run ends.
 */
package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.MsgHandler.MsgType;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Comando para download de arquivo, executado em uma Thread separada relatando o status do download.
 *
 */
public class FileDownloader extends Thread {
	/**
	 * Gets the destination file and the final status, and is called on the download thread, not
	 * the thread that started it.
	 */
	public static interface FinishDownloadHandler {
		/**
		 * Callback invocado quando o download da completo ou acusa erro.
		 * 
		 * @param downloadedFile Arquivo de destino do download.
		 * @param status StatusDl com status do download.
		 * 
		 */
		void onFinish(File downloadedFile, StatusDl status);
	}

	/**
	 * The message is stored on the enum constant itself, so every downloader that sets it shares
	 * it and the last setMessage wins.
	 */
	public static enum StatusDl {
		running, error, sucess;

		private String message;

		public String getMessage() {
			return message;
		}

		/**
		 * Returns this so a status can be picked and given a message in one assignment.
		 */
		public StatusDl setMessage(String message) {
			this.message = message;
			return this;
		}
	}

	public void setFinishHandler(FinishDownloadHandler finishHandler) {
		this.finishHandler = finishHandler;
	}

	private String url;
	private File destFile;
	/**
	 * Written only by the download thread and read by the progress getters from other threads.
	 */
	private AtomicLong bytesDownloaded;
	private long startTime;
	private Date endTime;
	/**
	 * Taken from getContentLength, which gives -1 when the length is unknown, so the getters test
	 * for values of zero or less.
	 */
	private long fileSize;
	private MsgHandler msgHndler;
	/**
	 * Volatile so a cancel from another thread is seen by the read loop without locking.
	 */
	private volatile boolean cancel;
	private volatile StatusDl status;
	private FinishDownloadHandler finishHandler;

	public FileDownloader(String url, File destFile, MsgHandler msgHandler) {
		this.url = url;
		this.destFile = destFile;
		this.msgHndler = msgHandler;
		this.bytesDownloaded = new AtomicLong(0);
	}

	/**
	 * Sets the start time and running status before the thread exists, so a monitor that polls
	 * right after start sees running rather than null.
	 */
	@Override
	public synchronized void start() {
		this.startTime = System.currentTimeMillis();
		this.status = StatusDl.running;
		super.start();
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		this.startTime = System.currentTimeMillis();
		this.status = StatusDl.running;
		URLConnection urlConn = null;

		try {
			urlConn = new URL(this.url).openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			// 20 seconds, covering the opening of the connection and each read.
			urlConn.setConnectTimeout(20000);
			urlConn.setReadTimeout(20000);

			urlConn.connect();

			this.fileSize = urlConn.getContentLength();

		} catch (Exception e) {
			StringBuilder msgError = new StringBuilder();
			msgError.append("Erro de conexão ao acessar o endereço: ").append(url);
			String stackMsg = ExceptionNavigator.getFirstNotEmptyMessage(e);
			// The status message keeps only the address; the technical detail is appended after
			// this, so it reaches the message handler only.
			this.status = StatusDl.error.setMessage(msgError.toString());

			if (stackMsg != null) {
				msgError.append("\n  Descrição técnica do erro: ").append(stackMsg);
			}

			msgHndler.showMsg(MsgType.ERROR, msgError.toString(), e);

			this.endTime = new Date();

			if (this.finishHandler != null) {
				this.finishHandler.onFinish(this.destFile, this.status);
			}

			// The download try below is never reached, so the finish handler was called just above
			// instead.
			return;
		}

		InputStream in = null;
		FileOutputStream tmpOut = null;
		// For a destination download.pkg this is tmp_download.pkg in java.io.tmpdir, and the
		// destination stays untouched unless the download completes.
		File tmpFile = new File(System.getProperty("java.io.tmpdir"), "tmp_" + this.destFile.getName());

		try {
			in = urlConn.getInputStream();
			tmpOut = new FileOutputStream(tmpFile);

			byte[] buffer = new byte[2048];
			int bytesRead = 0;

			// The read happens before the cancel test, so a chunk read after a cancel is dropped;
			// the loop also stops when read returns -1 at end of stream.
			while ((bytesRead = in.read(buffer)) > 0 && !this.cancel) {
				tmpOut.write(buffer, 0, bytesRead);
				tmpOut.flush();
				// Counted after the write, so progress never includes bytes not yet in the file.
				bytesDownloaded.addAndGet(bytesRead);
			}

			// Closed before the size check and move so the whole content is on disk when it is
			// moved.
			tmpOut.close();

			// Se não baixou o arquivo todo, provavelmente haverá erro de conexão
			if (this.cancel || bytesDownloaded.get() < this.fileSize) {
				// With an unknown length of -1 this branch is taken only on cancel, so any byte
				// count of an uncancelled run is reported as success.
				this.status = StatusDl.error.setMessage("O download do arquivo foi corrompido.");
				msgHndler.showMsg(MsgType.ERROR,"O download do arquivo foi corrompido.");
			} else {
				// REPLACE_EXISTING overwrites any earlier destination file.
				Files.move(tmpFile.toPath(), this.destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				this.status = StatusDl.sucess;
			}

		} catch (FileNotFoundException fnf) {
			this.status = StatusDl.error.setMessage("Erro de acesso ao arquivo de download. " + fnf.getLocalizedMessage());
			msgHndler.showMsg(MsgType.ERROR,"Erro ao tendar salvar arquivo de download", fnf);

			// The finally block still runs after this return, so onFinish is called on the error
			// paths as well.
			return;

		} catch (Exception e) {
			msgHndler.showMsg(MsgType.ERROR,"Erro ao efetuar download de arquivo.", e);
			this.status = StatusDl.error.setMessage("Erro ao efetuar download do arquivo. ");

			return;

		} finally {
			EnvironmentUtil.close(tmpOut);
			EnvironmentUtil.close(in);
			this.endTime = new Date();

			if (this.finishHandler != null) {
				this.finishHandler.onFinish(this.destFile, this.status);
			}
		}
	}

	public StatusDl getStatus() {
		return status;
	}

	/**
	 * Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives 51200 / 2048 =
	 * 25.
	 */
	public long getPercentDownload() {
		long download = bytesDownloaded.longValue();
		if (download == 0 || fileSize <= 0) {
			return 0;
		} else {
			return (100 * download) / fileSize;
		}
	}

	public String getFormattedEstimatedTime() {
		if (fileSize <= 0) {
			return TimeUtils.formatMillis2ElapsedTime(0);
		}
		// Tempo em ms decorrido desde o inicio do download
		long elapsedTime = System.currentTimeMillis() - startTime;
		// Total time is scaled from the fraction done, minus the time already spent: 10000 ms
		// elapsed with 250 of 1000 bytes gives 10000 * 1000 / 250 - 10000 = 30000 ms left.
		long estimatedMs = (long) ((((elapsedTime * fileSize) / (bytesDownloaded.doubleValue())) - elapsedTime));

		return TimeUtils.formatMillis2ElapsedTime(estimatedMs);
	}

	public String getFormattedElapsedTime() {
		return TimeUtils.formatMillis2ElapsedTime(System.currentTimeMillis() - startTime);
	}

	public Date getDownloadEndtime() {
		return endTime;
	}

	public static void main(String[] args) {
		File destFile = new File("d:/temp/download.pkg");
		String url = "https://downloads.example/pkg-w_3.9.10b9.pkg";

		final FileDownloader fd = new FileDownloader(url, destFile, new DefaultMsgHandler());
		fd.setFinishHandler(new FinishDownloadHandler() {
			@Override
			public void onFinish(File destFile, StatusDl status) {
				System.out.println("Download concluído -> " + status.toString());
			}
		});

		final Runnable checkStatus = new Runnable() {
			@Override
			public void run() {
				// Polls once a second and stops as soon as the status leaves running.
				while (fd.getStatus() == StatusDl.running) {
					System.out.println(fd.getPercentDownload() + "%");
					System.out.println("Decorrido: " + fd.getFormattedElapsedTime());
					System.out.println(" Estimado: " + fd.getFormattedEstimatedTime());
					System.out.println("\n\n");
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			}
		};

		Thread checkStatusThread = new Thread(checkStatus);

		fd.start();
		checkStatusThread.start();
	}

	/**
	 * The flag is seen at the next read-loop check, and run then reports an error status and keeps
	 * the destination unchanged.
	 */
	public void cancel() {
		this.cancel = true;
	}
}
