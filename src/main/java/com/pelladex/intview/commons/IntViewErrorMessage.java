/*
 * Shows an exception in a modal error MessageBox, one line per message along the cause chain.
 */
package com.pelladex.intview.commons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Mostra un errore all'utente.
 */
public class IntViewErrorMessage {

	private final Shell shell;

	public IntViewErrorMessage(final Shell shell) {
		this.shell = shell;
	}

	/**
	 * Mostra il messaggio dell'eccezione e quelli delle sue cause.
	 */
	public void open(final Exception exc) {
		final StringBuilder sb = new StringBuilder();
		for (Throwable t = exc; t != null; t = t.getCause()) {
			final String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
			// Text already present is skipped by substring match, so a wrapper repeating its
			// cause's message appears once; null messages fall back to the class name.
			if (sb.indexOf(msg) == -1) {
				sb.append(sb.length() > 0 ? "\n" : "").append(msg);
			}
		}
		final MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		mb.setText(Messages.getString("error.title"));
		mb.setMessage(sb.toString());
		mb.open();
	}
}
