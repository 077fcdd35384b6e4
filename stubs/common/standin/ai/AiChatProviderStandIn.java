/*
 * STAND-IN: replaces the AI chat provider (an OpenAI-style chat completions endpoint) that the
 * IntView assistant (com.pelladex.intview.ai.ui.AiChatComposite) calls over HTTP. It is no model:
 * it answers from what it receives (the question and the table rows sent as context).
 * Start: java standin.ai.AiChatProviderStandIn [port]  (default 8089), then set the provider
 * address in the assistant's settings to http://localhost:<port>/v1/chat/completions.
 */
package standin.ai;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AiChatProviderStandIn {

	private static final ObjectMapper JSON = new ObjectMapper();

	public static void main(final String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", AiChatProviderStandIn::handle);
		server.start();
		System.out.println("AI provider stand-in: http://localhost:" + port + "/v1/chat/completions");
	}

	private static void handle(final HttpExchange ex) throws IOException {
		int status = 200;
		final ObjectNode out = JSON.createObjectNode();
		try (InputStream in = ex.getRequestBody()) {
			final JsonNode req = JSON.readTree(in);
			String system = "";
			String question = "";
			for (final JsonNode m : req.path("messages")) {
				if ("system".equals(m.path("role").asText())) system += m.path("content").asText() + "\n";
				if ("user".equals(m.path("role").asText())) question = m.path("content").asText();
			}
			out.put("id", "standin-" + System.nanoTime());
			out.put("object", "chat.completion");
			out.put("created", System.currentTimeMillis() / 1000);
			out.put("model", req.path("model").asText());
			final ObjectNode choice = out.putArray("choices").addObject();
			choice.put("index", 0);
			choice.putObject("message").put("role", "assistant").put("content", answer(system, question));
			choice.put("finish_reason", "stop");
		} catch (Exception e) {
			status = 400;
			out.putObject("error").put("message", "richiesta non valida: " + e.getMessage());
		}
		final byte[] body = JSON.writeValueAsBytes(out);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * Risposta ricavata dal contesto: colonne, numero di righe, minimo/massimo/somma delle colonne
	 * numeriche e le righe che contengono parole della domanda.
	 */
	static String answer(final String context, final String question) {
		final List<String[]> table = new ArrayList<String[]>();
		// dopo la riga "Colonne: a | b" ogni riga non vuota (tranne "Righe ...") e' una riga di dati
		for (String line : context.split("\n")) {
			if (line.startsWith("Colonne:")) line = line.substring(8);
			else if (table.isEmpty() || line.isBlank() || line.startsWith("Righe")) continue;
			final String[] cells = line.split("\\|", -1);
			for (int i = 0; i < cells.length; i++) cells[i] = cells[i].trim();
			table.add(cells);
		}
		final StringBuilder sb = new StringBuilder();
		sb.append("Domanda ricevuta: \"").append(question).append("\"\n");
		if (table.isEmpty()) {
			return sb.append("Nel contesto non ci sono righe di tabella.").toString();
		}
		final String[] head = table.get(0);
		final List<String[]> rows = table.subList(1, table.size());
		sb.append("Colonne: ").append(String.join(", ", head)).append("; righe ricevute: ")
				.append(rows.size()).append(".\n");
		for (int j = 0; j < head.length; j++) {
			BigDecimal min = null, max = null, sum = BigDecimal.ZERO;
			boolean numeric = !rows.isEmpty();
			for (final String[] r : rows) {
				try {
					final BigDecimal v = new BigDecimal(j < r.length ? r[j] : "");
					min = min == null || v.compareTo(min) < 0 ? v : min;
					max = max == null || v.compareTo(max) > 0 ? v : max;
					sum = sum.add(v);
				} catch (NumberFormatException e) {
					numeric = false;
					break;
				}
			}
			if (numeric) {
				sb.append(head[j]).append(": minimo ").append(min.toPlainString()).append(", massimo ")
						.append(max.toPlainString()).append(", somma ").append(sum.toPlainString()).append(".\n");
			}
		}
		// parole della domanda che compaiono nelle righe: quante righe e le prime cinque
		for (final String word : question.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (word.length() < 3) continue;
			final List<String> found = new ArrayList<String>();
			for (final String[] r : rows) {
				if (String.join(" ", r).toLowerCase(Locale.ROOT).contains(word)) found.add(String.join(" | ", r));
			}
			if (!found.isEmpty()) {
				sb.append("Righe con \"").append(word).append("\": ").append(found.size()).append('\n');
				for (final String r : found.subList(0, Math.min(5, found.size()))) sb.append("  ").append(r).append('\n');
			}
		}
		return sb.toString().trim();
	}
}
