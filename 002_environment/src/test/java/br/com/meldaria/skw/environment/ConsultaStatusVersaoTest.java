/*
 * Starts a JDK HttpServer on a free loopback port and routes plain HTTP requests to it through the
 * http.proxyHost and http.proxyPort properties. It then calls
 * ConsultaStatusVersao.loadStatusVersao twice. The first call gets status 200 and a JSON body, and
 * the test checks the parsed fields and the requested URL. The second gets 502 and the test checks
 * the error message. The finally block clears the proxy properties and stops the server.
 */
package br.com.meldaria.skw.environment;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The status URL is the vendor's; -Dhttp.proxyHost/-Dhttp.proxyPort send the request to a JDK
 * HttpServer on this machine, which answers as the status service does.
 */
public class ConsultaStatusVersaoTest {

	/**
	 * The server's handler thread writes requested and reads status, while the test thread does
	 * the reverse, hence volatile.
	 */
	private volatile String requested;
	private volatile int status = 200;

	@Test
	public void consultaPeloProxyLocal() throws Exception {
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", ex -> {
			requested = ex.getRequestURI().toString();
			// The body echoes whatever follows versao= in the request, so the parsed version
			// proves which query string was sent. For example, ...?versao=2.1.0b5 gives 2.1.0b5.
			String versao = requested.substring(requested.indexOf("versao=") + 7);
			byte[] resp = ("{\"versao\":\"" + versao + "\",\"encerrada\":true}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, resp.length);
			ex.getResponseBody().write(resp);
			ex.close();
		});
		proxy.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Port 0 above lets the system choose a free port; the real port is read back from the
		// bound address.
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		try {
			ConsultaStatusVersao.StatusVersao st = ConsultaStatusVersao.loadStatusVersao("2.1.0b5");
			assertThat(st.getVersao(), is("2.1.0b5"));
			assertTrue(st.isEncerrada());
			// A request sent through a proxy carries the absolute URL, so the handler sees the
			// scheme and host as well as the path and query.
			assertTrue(requested, requested.startsWith("http://") && requested.endsWith("/consulta-status-versao/?versao=2.1.0b5"));

			// With this status the next call must fail with the fixed message asserted below.
			status = 502;
			try {
				ConsultaStatusVersao.loadStatusVersao("2.1.0b5");
				fail();
			} catch (Exception e) {
				assertThat(e.getMessage(), is("Erro ao acessar webservice para consulta do status da versão do sistema."));
			}
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.stop(0);
		}
	}
}
