/*
 * Serves 10000 bytes from a JDK HttpServer on loopback and checks that FileDownloader, run as a
 * thread, reports success, calls its finish handler, writes the same bytes, reaches 100 percent
 * and logs no error. It then stops the server and downloads the same URL again, expecting error
 * status, the connection message, a logged error and no destination file. Both downloads share the
 * msgs handler and its errors list.
 */
package br.com.meldaria.skw.environment.utils;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;

import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.FileDownloader.StatusDl;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Downloads from a JDK HttpServer on this machine, then from the same address once it is down.
 */
public class FileDownloaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only ERROR messages are kept, and the list is never cleared, so the second download's checks
	 * rely on the first having added nothing.
	 */
	private final List<String> errors = new ArrayList<String>();
	private final MsgHandler msgs = new MsgHandler() {
		public void showMsg(MsgType type, String msg) {
			if (type == MsgType.ERROR) {
				errors.add(msg);
			}
		}

		// The throwable is dropped, so errors holds message text only.
		public void showMsg(MsgType type, String msg, Throwable e) {
			showMsg(type, msg);
		}
	};

	@Test
	public void baixaDoServidorLocalEAcusaServidorForaDoAr() throws Exception {
		byte[] content = new byte[10000];
		for (int i = 0; i < content.length; i++) {
			// The cast wraps every 256 values (i = 300 gives 44), so the content is a repeating
			// byte pattern.
			content[i] = (byte) i;
		}
		// Port 0 lets the OS pick a free port, which is read back for the URL.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/pkg/update.pkg", ex -> {
			// no keep-alive, so the second download really finds the server down
			ex.getResponseHeaders().add("Connection", "close");
			// A fixed length of 10000 gives a Content-Length header; 0 here would switch to
			// chunked encoding.
			ex.sendResponseHeaders(200, content.length);
			ex.getResponseBody().write(content);
			ex.close();
		});
		http.start();
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/pkg/update.pkg";

		File dest = new File(tmp.getRoot(), "update-" + System.nanoTime() + ".pkg");
		AtomicReference<StatusDl> finished = new AtomicReference<StatusDl>();
		FileDownloader fd = new FileDownloader(url, dest, msgs);
		fd.setFinishHandler((file, status) -> finished.set(status));
		fd.start();
		// The timeout bounds the wait; a hung download fails the assertions instead of blocking
		// the test.
		fd.join(30000);
		// Stopped before the second download so that it meets a closed port.
		http.stop(0);
		assertThat(fd.getStatus(), is(StatusDl.sucess));
		assertThat(finished.get(), is(StatusDl.sucess));
		assertThat(Files.readAllBytes(dest.toPath()), is(content));
		assertThat(fd.getPercentDownload(), is(100L));
		assertThat(errors.isEmpty(), is(true));

		File dest2 = new File(tmp.getRoot(), "update2-" + System.nanoTime() + ".pkg");
		fd = new FileDownloader(url, dest2, msgs);
		// finished still holds sucess from the first run, so the next check passes only if the
		// handler is called again with error.
		fd.setFinishHandler((file, status) -> finished.set(status));
		fd.start();
		fd.join(30000);
		assertThat(fd.getStatus(), is(StatusDl.error));
		assertThat(finished.get(), is(StatusDl.error));
		assertThat(fd.getStatus().getMessage(), is("Erro de conexão ao acessar o endereço: " + url));
		assertThat(errors.get(0), containsString("Descrição técnica do erro: "));
		assertFalse(dest2.exists());
	}
}
