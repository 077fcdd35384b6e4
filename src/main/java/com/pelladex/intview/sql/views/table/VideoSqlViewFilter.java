/*
 * Shows a modal dialog that asks for a filter operator and value. It runs its own event loop until
 * the dialog closes, then returns the pair, or null if cancelled.
 */
package com.pelladex.intview.sql.views.table;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Chiede all'utente la condizione di un filtro: operatore e valore.
 */
public class VideoSqlViewFilter {

	/**
	 * These are the same operators that SqlUtilities accepts in addSqlFilter, so a chosen operator
	 * always passes its check.
	 */
	private static final String[] OPERATORS = { "=", "<>", ">", ">=", "<", "<=", "like" };

	private final Shell parent;
	private String[] result = null;

	public VideoSqlViewFilter(final Shell parent) {
		this.parent = parent;
	}

	/**
	 * Apre la finestra nella posizione indicata (coordinate dello schermo).
	 * 
	 * @return {operatore, valore}, null se annullato
	 */
	public String[] open(final int x, final int y) {
		// Reset on each call, so closing with Cancel or the window button after an earlier OK
		// returns null.
		result = null;
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("text.filter.title"));
		shell.setLayout(new GridLayout(2, false));
		new Label(shell, SWT.NONE).setText(Messages.getString("text.filter.operator"));
		final Combo op = new Combo(shell, SWT.READ_ONLY);
		op.setItems(OPERATORS);
		// With a read-only combo and '=' preselected, getText never returns an empty operator.
		op.select(0);
		new Label(shell, SWT.NONE).setText(Messages.getString("text.filter.value"));
		final Text value = new Text(shell, SWT.BORDER);
		value.setLayoutData(new GridData(200, SWT.DEFAULT));
		final Button ok = new Button(shell, SWT.PUSH);
		ok.setText(Messages.getString("text.ok"));
		ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText(Messages.getString("text.cancel"));
		ok.addListener(SWT.Selection, e -> {
			// The values are read before close because closing disposes the widgets.
			result = new String[] { op.getText(), value.getText() };
			shell.close();
		});
		cancel.addListener(SWT.Selection, e -> shell.close());
		// Pressing Enter in the value field acts as OK.
		shell.setDefaultButton(ok);
		shell.pack();
		shell.setLocation(x, y);
		shell.open();
		final Display display = shell.getDisplay();
		// Blocks the caller until the shell is disposed, while still dispatching UI events.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return result;
	}
}
