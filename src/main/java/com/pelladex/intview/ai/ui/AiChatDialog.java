/*
 * Hosts an AiChatComposite in its own modeless shell. The shell is created on the first open and
 * reused while it is not disposed. close disposes it, and the composite's close button routes
 * there. Opening again after disposal builds a fresh composite, so the earlier conversation is not
 * kept.
 */
package com.pelladex.intview.ai.ui;

import com.pelladex.intview.commons.Messages;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Chat con l'assistente AI in una finestra non modale.
 */
public class AiChatDialog {

	private final Shell parent;
	private final Supplier<String> contextSupplier;
	private Shell shell = null;

	public AiChatDialog(final Shell parent, final Supplier<String> contextSupplier) {
		this.parent = parent;
		this.contextSupplier = contextSupplier;
	}

	/**
	 * Apre la finestra senza attenderne la chiusura (se e' gia' aperta la porta in primo piano).
	 */
	public void openNonModal() {
		if (isOpen()) {
			shell.setActive();
			return;
		}
		final int style = SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MODELESS;
		// Without a parent shell it becomes a top-level window on the default display.
		shell = parent != null ? new Shell(parent, style) : new Shell(Display.getDefault(), style);
		shell.setText(Messages.getString("text.ai.title"));
		shell.setLayout(new FillLayout());
		final AiChatComposite chat = new AiChatComposite(shell, SWT.NONE, contextSupplier);
		// No detach callback is set here, so the composite's detach button stays disabled.
		chat.setOnCloseCallback(v -> close());
		// Rows are read once so the status count shows on opening.
		chat.refreshRecordsetContext();
		shell.setSize(520, 600);
		shell.open();
	}

	public boolean isOpen() {
		return shell != null && !shell.isDisposed();
	}

	public void close() {
		if (isOpen()) shell.dispose();
	}

	public Shell getParent() {
		return parent;
	}
}
