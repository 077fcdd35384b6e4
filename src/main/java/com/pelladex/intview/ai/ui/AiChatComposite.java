/*
 * Chat panel that sends each question, the table rows and the earlier turns to a configured
 * OpenAI-style chat endpoint. The send button calls submitPrompt. It may first open
 * AiConfigDialog, then re-reads the rows from contextSupplier and echoes the question. A
 * background thread runs ask, which does the HTTP POST. The result comes back through
 * Display.asyncExec, which appends the reply and re-enables send. The history list and the context
 * string are touched only on the UI thread; the worker gets copies of them.
 */
package com.pelladex.intview.ai.ui;

import com.pelladex.intview.commons.Messages;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Chat con l'assistente AI sulle righe di una vista: ogni domanda parte verso il provider
 * configurato (endpoint chat in stile OpenAI) insieme alle righe fornite dal contextSupplier.
 */
public class AiChatComposite extends Composite {

	/**
	 * One Jackson mapper serves both for building request bodies and for parsing replies.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	private Supplier<String> contextSupplier;
	private String context = "";
	/**
	 * A null callback makes the matching button do nothing.
	 */
	private Consumer<Void> onCloseCallback = null;
	private Consumer<Void> onDetachCallback = null;
	/** domande e risposte precedenti: {ruolo, testo} */
	private final List<String[]> history = new ArrayList<String[]>();

	private final Label status;
	private final Button detach;
	private final Text conversation;
	private final Text input;
	private final Button send;

	public AiChatComposite(final Composite parent, final int style, final Supplier<String> contextSupplier) {
		super(parent, style);
		this.contextSupplier = contextSupplier;
		// Three columns: the status label stretches and detach and close sit to its right; the
		// conversation spans all three, and the input spans two next to send.
		setLayout(new GridLayout(3, false));
		status = new Label(this, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		detach = new Button(this, SWT.PUSH);
		detach.setText(Messages.getString("text.ai.detach"));
		// Stays disabled until setOnDetachCallback receives a non-null callback.
		detach.setEnabled(false);
		detach.addListener(SWT.Selection, e -> {
			if (onDetachCallback != null) onDetachCallback.accept(null);
		});
		final Button close = new Button(this, SWT.PUSH);
		close.setText(Messages.getString("text.ai.close"));
		close.addListener(SWT.Selection, e -> {
			if (onCloseCallback != null) onCloseCallback.accept(null);
		});
		conversation = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		conversation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		input = new Text(this, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gd.heightHint = 60;
		input.setLayoutData(gd);
		send = new Button(this, SWT.PUSH);
		send.setText(Messages.getString("text.ai.send"));
		send.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		send.addListener(SWT.Selection, e -> {
			// Whitespace-only input is ignored; the prompt is trimmed and the box is cleared after
			// it is submitted.
			if (!input.getText().trim().isEmpty()) {
				submitPrompt(input.getText().trim());
				input.setText("");
			}
		});
	}

	public void setContextSupplier(final Supplier<String> contextSupplier) {
		this.contextSupplier = contextSupplier;
		// Reads the rows right away so the status count matches the new supplier.
		refreshRecordsetContext();
	}

	public void setOnCloseCallback(final Consumer<Void> onCloseCallback) {
		this.onCloseCallback = onCloseCallback;
	}

	public void setOnDetachCallback(final Consumer<Void> onDetachCallback) {
		this.onDetachCallback = onDetachCallback;
		detach.setEnabled(onDetachCallback != null);
	}

	/**
	 * Rilegge le righe da mandare con le domande.
	 */
	public void refreshRecordsetContext() {
		// A null supplier gives an empty context; the status shows the line count, so a 3-line
		// context shows 3.
		context = contextSupplier != null ? contextSupplier.get() : "";
		status.setText(String.format(Messages.getString("text.ai.context"), Long.toString(context.lines().count())));
		// Re-layout so the label resizes to its new text.
		layout(true);
	}

	/**
	 * Manda la domanda, con le righe correnti, al provider e mostra la risposta quando arriva.
	 */
	public void submitPrompt(final String prompt) {
		// With no URL saved, the settings dialog opens first, and if the user does not save,
		// nothing is sent; a read error falls through and resurfaces when ask reloads the
		// settings.
		try {
			// senza provider si chiedono prima le impostazioni
			if (AiConfigDialog.loadSettings().getProperty(AiConfigDialog.URL, "").isEmpty()
					&& !new AiConfigDialog(getShell(), true).open()) return;
		} catch (IOException e) {
			// la richiesta riportera' l'errore di lettura
		}
		// The rows are refreshed on every question, so each request carries the table's current
		// contents.
		refreshRecordsetContext();
		append(Messages.getString("text.ai.you"), prompt);
		// Disabled until the reply arrives, so the button cannot start a second request meanwhile.
		send.setEnabled(false);
		// Snapshots taken on the UI thread: past excludes the current prompt, which ask appends
		// itself.
		final String ctx = context;
		final List<String[]> past = new ArrayList<String[]>(history);
		final Display display = getDisplay();
		// Recorded before the reply; if the request fails this user turn stays in history without
		// an answer and is resent as a past turn next time.
		history.add(new String[] { "user", prompt });
		final Thread t = new Thread(() -> {
			String reply;
			boolean ok = false;
			try {
				reply = ask(ctx, past, prompt);
				ok = true;
			} catch (Exception e) {
				// The exception's message, or its toString when the message is null, follows the
				// localized prefix.
				reply = Messages.getString("error.ai.request") + " "
						+ (e.getMessage() != null ? e.getMessage() : e.toString());
			}
			final String text = reply;
			final boolean answered = ok;
			// Skips asyncExec once the display is gone.
			if (display.isDisposed()) return;
			display.asyncExec(() -> {
				// If the panel was disposed meanwhile, the reply is dropped.
				if (isDisposed()) return;
				// Only successful answers join history; errors are only shown.
				if (answered) history.add(new String[] { "assistant", text });
				append(Messages.getString(answered ? "text.ai.assistant" : "text.ai.error"), text);
				send.setEnabled(true);
			});
		}, "intview-ai");
		// Daemon, so a pending request does not keep the JVM alive at exit.
		t.setDaemon(true);
		t.start();
	}

	private void append(final String who, final String text) {
		// A blank line separates entries, and none precedes the first.
		conversation.append((conversation.getCharCount() > 0 ? "\n\n" : "") + who + ": " + text);
	}

	/**
	 * Chiamata al provider: POST del JSON {model, messages} e lettura di
	 * choices[0].message.content.
	 */
	private String ask(final String ctx, final List<String[]> past, final String prompt)
			throws IOException, InterruptedException {
		// Settings are re-read per request, so edits in the dialog apply to the next question.
		final Properties p = AiConfigDialog.loadSettings();
		final String url = p.getProperty(AiConfigDialog.URL, "");
		if (url.isEmpty()) {
			throw new IOException(Messages.getString("text.ai.configmissing"));
		}
		final ObjectNode body = JSON.createObjectNode();
		body.put("model", p.getProperty(AiConfigDialog.MODEL, ""));
		final ArrayNode messages = body.putArray("messages");
		// The system message is the fixed instructions, a blank line, then the rows.
		messages.addObject().put("role", "system").put("content",
				Messages.getString("text.ai.system") + "\n\n" + ctx);
		for (final String[] m : past) {
			messages.addObject().put("role", m[0]).put("content", m[1]);
		}
		messages.addObject().put("role", "user").put("content", prompt);
		final HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofMinutes(2))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
		final String key = p.getProperty(AiConfigDialog.KEY, "");
		// Authorization is sent only when a key is configured.
		if (!key.isEmpty()) rb.header("Authorization", "Bearer " + key);
		final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
		final HttpResponse<String> resp = client.send(rb.build(), HttpResponse.BodyHandlers.ofString());
		JsonNode json;
		try {
			// An unparseable body becomes an empty object so the status check below still works.
			json = JSON.readTree(resp.body());
		} catch (IOException e) {
			json = JSON.createObjectNode();
		}
		// Integer division keeps the status class: 404 gives 4 (error), 201 gives 2 (accepted).
		if (resp.statusCode() / 100 != 2) {
			// Uses error.message when present, otherwise the raw body.
			final String msg = json.path("error").path("message").asText(resp.body());
			throw new IOException("HTTP " + resp.statusCode() + ": " + msg);
		}
		// path() yields missing nodes instead of null, so an absent choices array ends in the
		// not-textual error.
		final JsonNode content = json.path("choices").path(0).path("message").path("content");
		if (!content.isTextual()) {
			throw new IOException(Messages.getString("error.ai.reply"));
		}
		return content.asText();
	}
}
