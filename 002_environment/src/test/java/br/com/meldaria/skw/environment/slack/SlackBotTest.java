/*
 * Sends messages with SlackBot to a JDK HttpServer started before each test and stopped after it.
 * The handler stores each request body and answers with whatever answer holds, so a test can
 * switch it to an error name and check how SlackBot reports it. Bodies are parsed with Gson to
 * check channel, text, username and icon fields, and invalid recipients are checked to be refused
 * without any request.
 */
package br.com.meldaria.skw.environment.slack;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The webhook is a JDK HttpServer on this machine that keeps each posted body and answers with the
 * text the test sets, as Slack does ("ok" or an error name).
 */
public class SlackBotTest {

	private HttpServer hook;
	/**
	 * Request bodies in arrival order; tests read them by index in the order they sent.
	 */
	private final List<String> bodies = new ArrayList<String>();
	/**
	 * volatile because the handler reads it on the server's thread while the test thread changes
	 * it.
	 */
	private volatile String answer = "ok";
	private String url;

	@Before
	public void startHook() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
		hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hook.createContext("/services/hook", ex -> {
			bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] resp = answer.getBytes(StandardCharsets.UTF_8);
			// The length is the exact byte count of the answer, so the body is written in full
			// before the exchange is closed.
			ex.sendResponseHeaders(200, resp.length);
			ex.getResponseBody().write(resp);
			ex.close();
		});
		hook.start();
		url = "http://127.0.0.1:" + hook.getAddress().getPort() + "/services/hook";
	}

	@After
	public void stopHook() {
		hook.stop(0);
	}

	@Test
	public void enviaMensagemAoWebhook() {
		SlackBot bot = new SlackBot(url);
		assertTrue(bot.sendMsg("#deploy", "Atualização concluída: 2.1.0b5").isOk());
		JsonObject json = JsonParser.parseString(bodies.get(0)).getAsJsonObject();
		assertThat(json.get("channel").getAsString(), is("#deploy"));
		assertThat(json.get("text").getAsString(), is("Atualização concluída: 2.1.0b5"));
		// A bot built with only the URL sends no username field.
		assertFalse(json.has("username"));

		answer = "channel_not_found";
		// The builder joins the appended parts and sends them as one post whose text is "parte 1,
		// parte 2".
		SlackBot.SlackMsgResult result = bot.messageBuilder("@fulano").append("parte 1, ").append("parte 2").send("@fulano");
		assertFalse(result.isOk());
		assertThat(result.toString(), containsString("Erro: channel_not_found"));
		assertThat(JsonParser.parseString(bodies.get(1)).getAsJsonObject().get("text").getAsString(), is("parte 1, parte 2"));

		answer = "ok";
		assertTrue(new SlackBot(url, "deploy-bot", ":rocket:").sendMsg("#deploy", "x").isOk());
		JsonObject comNome = JsonParser.parseString(bodies.get(2)).getAsJsonObject();
		assertThat(comNome.get("username").getAsString(), is("deploy-bot"));
		assertThat(comNome.get("icon_emoji").getAsString(), is(":rocket:"));
	}

	@Test
	public void destinatarioInvalidoOuWebhookForaDoAr() {
		SlackBot bot = new SlackBot(url);
		// A recipient not starting with '@' or '#' and an empty one are both refused, and the
		// empty bodies list shows no request was made.
		assertThat(bot.sendMsg("geral", "x").toString(), containsString("precisa começar com '@' ou '#'"));
		assertThat(bot.sendMsg("", "x").toString(), containsString("Destinatário inválido"));
		assertThat(bodies, is(empty()));

		// With the webhook stopped, sending returns a failed result instead of throwing.
		hook.stop(0);
		SlackBot.SlackMsgResult result = bot.sendMsg("#deploy", "x");
		assertFalse(result.isOk());
		assertThat(result.toString(), containsString("Erro ao enviar mensagem"));
	}
}
