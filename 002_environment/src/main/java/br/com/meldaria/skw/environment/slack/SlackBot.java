package br.com.meldaria.skw.environment.slack;

import com.google.gson.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * O Bot que envia mensagens para Slack.
 *
 */
public class SlackBot {

	private String url;
	private String emoji;
	private String sender;

	/**
	 * Cria um bot que irá enviar mensagens a partir de um Sender.
	 * 
	 * @param url
	 *            A URL de POST para envio das mensagens. Esta URL é
	 *            determinada pelo Slack.
	 * @param sender
	 *            O nome do bot
	 * @param emoji
	 *            O emoji que será usado como ícone.
	 */
	public SlackBot(String url, String sender, String emoji) {
		this.url = url;
		this.sender = sender;
		this.emoji = emoji;
	}

	/**
	 * Cria um bot que irá enviar mensagens a partir do sender registrado
	 * no Slack.
	 * 
	 * @param url
	 *            A URL de POST para envio das mensagens. Esta URL é
	 *            determinada pelo Slack.
	 */
	public SlackBot(String url) {
		this.url = url;
	}

	/**
	 * Envia uma mensagem do bot para um destinatário
	 * 
	 * @param channel
	 *            O destinatário. Pode ser um usuário, precedido de '@', ou um
	 *            canal, precedido de '#' (ex: '#ga')
	 * @param text
	 *            O texto da mensagem a ser enviada
	 * @return O {@code SlackMsgResult} que indica o resultado da transação
	 */
	public SlackMsgResult sendMsg(String channel, String text) {

		// Null or empty channels are rejected before any request is built; the charAt(0) check
		// below needs at least one character.
		if (channel == null || channel.isEmpty()) {
			return new SlackMsgResult("Destinatário inválido");
		}
		// Only the prefix is checked, and locally, so an unknown user or channel is only reported
		// in the response body.
		if (channel.charAt(0) != '@' && channel.charAt(0) != '#') {
			return new SlackMsgResult(
					"Destinatário precisa começar com '@' ou '#'. Exemplos: #general ou @fulano");
		}

		PostMethod post = new PostMethod(url);

		post.addRequestHeader("content-type", "application/json");
		post.addRequestHeader("cache-control", "no-cache");

		try {

			HttpClient client = new HttpClient();

			JsonObject json = new JsonObject();

			json.addProperty("channel", channel);
			json.addProperty("text", text);
			// username and icon_emoji are sent only when set by the three-argument constructor;
			// otherwise they are left out so the sender registered in Slack is used.
			if (sender != null) {
				json.addProperty("username", sender);
			}
			if (emoji != null) {
				json.addProperty("icon_emoji", emoji);
			}

			StringRequestEntity reqEntity = new StringRequestEntity(json.toString(), "application/json", null);
			post.setRequestEntity(reqEntity);

			client.executeMethod(post);

			String result = post.getResponseBodyAsString();

			// Success is decided by the response body alone: only the exact text "ok" counts, and
			// any other body, such as an error text from Slack, becomes the failure message.
			if ("ok".equals(result)) {
				return new SlackMsgResult(true);
			}

			return new SlackMsgResult(result);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception is returned as a failed result instead of being thrown, so callers
			// must check isOk().
			return new SlackMsgResult("Erro ao enviar mensagem", e);
		} finally {
			// Runs on every path, including the returns inside the try, so the connection is
			// always released once a request was built.
			post.releaseConnection();
		}
	}

	/**
	 * Inicia um {@code SlackMsgBuilder}. Útil para enviar mensagens compostas de
	 * várias partes (concatenador de StringBuilder)
	 * 
	 * @param channel
	 *            O canal desejado.
	 * @return Uma instância de {@code SlackMsgBuilder} para ser manipulada antes
	 *         do envio da mensagem.
	 * 
	 */
	public SlackMsgBuilder messageBuilder(String channel) {

		return new SlackMsgBuilder(this);

	}

	/**
	 * Estrutura para enviar uma mensagem pelo bot
	 * 
	 *
	 */
	public class SlackMsgBuilder {

		private SlackBot bot;

		private StringBuilder msg;

		/**
		 * Private, so builders are only obtained through messageBuilder.
		 */
		private SlackMsgBuilder(SlackBot bot) {
			this.bot = bot;
			msg = new StringBuilder();
		}

		/**
		 * Limpa a mensagem pendente
		 */
		public void clear() {
			msg.setLength(0);
		}

		/**
		 * Adiciona um texto à mensagem. Será enviada da forma que for
		 * concatenada, inclusive com a formatação Markdown
		 * 
		 * @param text
		 *            O texto desejado
		 * @return o próprio builder, para possíveis concatenações sucessivas
		 */
		public SlackMsgBuilder append(String text) {
			msg.append(text);
			return this;
		}

		/**
		 * Envia a mensagem atual do builder.
		 * 
		 * @param channel
		 *            O canal para envio da mensagem. Precisa começar com '#' ou
		 *            '@' (ex: '#ga')
		 * @return O {@code SlackMsgResult} que indica o resultado da transação
		 *         (como no {@code SlackBot#sendMsg(String channel, String text)}).
		 */
		public SlackMsgResult send(String channel) {
			// The text is not cleared after sending; call clear() before composing the next
			// message with the same builder.
			return bot.sendMsg(channel, msg.toString());
		}
	}

	/**
	 * A representação do resultado do envio de uma mensagem.
	 * 
	 *
	 */
	public static class SlackMsgResult {

		private boolean ok;
		private String msg;
		private Throwable e;

		private SlackMsgResult(boolean ok) {
			this.ok = ok;
		}

		private SlackMsgResult(String msg) {
			this.msg = msg;
		}

		private SlackMsgResult(String msg, Throwable e) {
			this.msg = msg;
			this.e = e;
		}

		@Override
		public String toString() {

			StringBuilder s = new StringBuilder();

			s.append("[SlackMsgResult] ");
			// A successful result ignores msg and e; the message constructors always leave ok
			// false.
			if (ok) {
				s.append("ok");
				return s.toString();
			}

			if (msg != null) {
				s.append("Erro: ");
				s.append(msg);
				s.append("\n");
			}

			if (e != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				sw.flush();

				s.append(sw.toString());
			}

			return s.toString();

		}

		/**
		 * @return {@code true}, se o Slack respondeu "ok" ao envio da mensagem.
		 */
		public boolean isOk() {
			return ok;
		}

	}

	public static void main(String[] args) {
		SlackBot bot = new SlackBot("https://hooks.slack.com/services/...");
		SlackMsgResult result = bot.sendMsg("@fulano", "Deu certo d+");
		System.out.println(result.toString());
	}

}
