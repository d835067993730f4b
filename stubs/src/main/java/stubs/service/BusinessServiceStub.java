/*
 * Stand-in for the business system's HTTP service that skwchange.SkwChange calls through its
 * service invoker (crud.find / crud.save / crud.remove on the entities DEVSKWCHANGE and
 * OrdemServico). It speaks the invoker's wire form (see the invoker's class comment): POST
 * <base>/<module>/service, HTTP Basic credentials, <serviceRequest> in, <serviceResponse> out.
 * Keeps DEVSKWCHANGE records by NUMOS in memory and a set of valid OrdemServico numbers given at
 * start; a wrong user or password fails with "Não autorizado".
 *
 * Start: java stubs.service.BusinessServiceStub with the settings -Dstubs.service.port (8180),
 * -Dstubs.service.user (SUP), -Dstubs.service.pass (empty), -Dstubs.service.os (comma list of
 * valid O.S. numbers). It listens on 127.0.0.1 only.
 */
package stubs.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BusinessServiceStub {
	private static final String KEY = "NUMOS";

	private final String user;
	private final String pass;
	/** entity name -> NUMOS -> field values, in the order they were saved. */
	private final Map<String, Map<BigDecimal, Map<String, String>>> entities = new TreeMap<>();
	private final HttpServer server;

	public BusinessServiceStub(int port, String user, String pass, Collection<BigDecimal> validOs) throws IOException {
		this.user = user;
		this.pass = pass;
		entities.put("DEVSKWCHANGE", new TreeMap<>());
		Map<BigDecimal, Map<String, String>> ordens = new TreeMap<>();
		for (BigDecimal numOs : validOs) {
			Map<String, String> fields = new LinkedHashMap<>();
			fields.put(KEY, numOs.toPlainString());
			ordens.put(numOs, fields);
		}
		entities.put("OrdemServico", ordens);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Element response = new Element("serviceResponse");
		try {
			String serviceName = null;
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null && query.startsWith("serviceName=")) {
				serviceName = java.net.URLDecoder.decode(query.substring("serviceName=".length()), "UTF-8");
			}
			response.setAttribute("serviceName", String.valueOf(serviceName));
			if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				fail(response, "Não autorizado");
			} else if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/service")) {
				status = 404;
				fail(response, "Recurso não encontrado: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			} else {
				Element request = new SAXBuilder().build(exchange.getRequestBody()).getRootElement();
				Element entity = request.getChild("requestBody") == null ? null : request.getChild("requestBody").getChild("entity");
				if (entity == null) {
					throw new IllegalArgumentException("Requisição sem requestBody/entity.");
				}
				Element body = answer(serviceName, entity);
				response.setAttribute("status", "ok");
				response.addContent(body);
			}
		} catch (Exception e) {
			if (status == 200) {
				status = 500;
			}
			fail(response, e.getMessage() == null ? e.toString() : e.getMessage());
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLOutputter(Format.getRawFormat().setEncoding("UTF-8")).output(new Document(response), out);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, out.size());
		try (OutputStream os = exchange.getResponseBody()) {
			out.writeTo(os);
		}
		exchange.close();
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		return credentials.equals(user + ":" + pass);
	}

	private static void fail(Element response, String msg) {
		response.setAttribute("status", "fail");
		response.removeChildren("responseBody");
		response.addContent(new Element("failMsg").setText(msg));
	}

	private synchronized Element answer(String serviceName, Element entity) {
		String entityName = entity.getAttributeValue("name");
		Map<BigDecimal, Map<String, String>> records = entities.get(entityName);
		if (records == null) {
			throw new IllegalArgumentException("Entidade não encontrada: " + entityName);
		}
		Element body = new Element("responseBody");
		Element entidades = new Element("entidades");
		body.addContent(entidades);

		if ("crud.find".equals(serviceName)) {
			for (Map<String, String> record : records.values()) {
				if (matches(record, entity.getChildren("criterio"))) {
					entidades.addContent(toElement(entityName, record));
				}
			}
		} else if ("crud.save".equals(serviceName)) {
			Map<String, String> values = campos(entity);
			BigDecimal key = requiredKey(values);
			Map<String, String> record = records.get(key);
			if (record == null) {
				record = new LinkedHashMap<>();
				records.put(key, record);
			}
			record.putAll(values);
			entidades.addContent(toElement(entityName, record));
		} else if ("crud.remove".equals(serviceName)) {
			BigDecimal key = requiredKey(campos(entity));
			Map<String, String> record = records.remove(key);
			if (record == null) {
				throw new IllegalArgumentException("Registro não encontrado: " + entityName + " " + KEY + "=" + key.toPlainString());
			}
			entidades.addContent(toElement(entityName, record));
		} else {
			throw new IllegalArgumentException("Serviço não encontrado: " + serviceName);
		}
		return body;
	}

	private static boolean matches(Map<String, String> record, List<?> criterios) {
		for (Object o : criterios) {
			Element criterio = (Element) o;
			String field = criterio.getAttributeValue("nome");
			String expected = criterio.getAttributeValue("valor");
			String value = record.get(field);
			if (value == null) {
				return false;
			}
			if (KEY.equals(field) ? new BigDecimal(value).compareTo(new BigDecimal(expected)) != 0 : !value.equals(expected)) {
				return false;
			}
		}
		return true;
	}

	private static Map<String, String> campos(Element entity) {
		Map<String, String> values = new LinkedHashMap<>();
		for (Object o : entity.getChildren("campo")) {
			Element campo = (Element) o;
			values.put(campo.getAttributeValue("nome"), campo.getText());
		}
		return values;
	}

	private static BigDecimal requiredKey(Map<String, String> values) {
		String key = values.get(KEY);
		if (key == null || key.trim().isEmpty()) {
			throw new IllegalArgumentException("Informe o campo " + KEY + ".");
		}
		return new BigDecimal(key.trim());
	}

	private static Element toElement(String entityName, Map<String, String> record) {
		Element elem = new Element("entidade");
		elem.setAttribute("name", entityName);
		for (Map.Entry<String, String> field : record.entrySet()) {
			elem.addContent(new Element(field.getKey()).setText(field.getValue()));
		}
		return elem;
	}

	public static void main(String[] args) throws Exception {
		List<BigDecimal> validOs = new java.util.ArrayList<>();
		for (String numOs : System.getProperty("stubs.service.os", "").split(",")) {
			if (!numOs.trim().isEmpty()) {
				validOs.add(new BigDecimal(numOs.trim()));
			}
		}
		BusinessServiceStub stub = new BusinessServiceStub(Integer.getInteger("stubs.service.port", 8180),
				System.getProperty("stubs.service.user", "SUP"), System.getProperty("stubs.service.pass", ""), validOs);
		stub.start();
		System.out.println("Serviço (stand-in) em http://127.0.0.1:" + stub.getPort() + " - O.S. válidas: " + validOs);
	}
}
