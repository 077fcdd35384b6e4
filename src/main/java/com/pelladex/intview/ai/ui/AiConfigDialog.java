/*
 * Modal editor for the AI provider's URL, key and model, stored as properties in a file under the
 * user's home. loadSettings is also called by AiChatComposite before and during each request, so
 * both sides share the keys below. open runs its own event loop and blocks the caller until the
 * shell is disposed. It returns true only if OK wrote the file.
 */
package com.pelladex.intview.ai.ui;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Impostazioni del provider dell'assistente AI (indirizzo dell'endpoint chat in stile OpenAI,
 * chiave e modello), salvate in ~/.intview/ai.properties.
 */
public class AiConfigDialog {

	/**
	 * Property keys in ai.properties; package-private so AiChatComposite reads the same names.
	 */
	static final String URL = "ai.url";
	static final String KEY = "ai.key";
	static final String MODEL = "ai.model";

	private final Shell parent;
	/** aperta perche' le impostazioni mancano */
	private final boolean missing;
	/**
	 * Set only after the file is stored, and returned by open.
	 */
	private boolean saved = false;

	public AiConfigDialog(final Shell parent, final boolean missing) {
		this.parent = parent;
		this.missing = missing;
	}

	static File settingsFile() {
		// Resolves to <home>/.intview/ai.properties.
		return new File(new File(System.getProperty("user.home"), ".intview"), "ai.properties");
	}

	/**
	 * Impostazioni salvate (vuote se il file non c'e').
	 */
	static Properties loadSettings() throws IOException {
		final Properties p = new Properties();
		final File f = settingsFile();
		// A missing file, or a directory at that path, yields empty properties; read errors
		// propagate.
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		}
		return p;
	}

	/**
	 * @return true se le impostazioni sono state salvate
	 */
	public boolean open() {
		Properties p;
		try {
			// An unreadable file opens the dialog with empty fields instead of failing.
			p = loadSettings();
		} catch (IOException e) {
			p = new Properties();
		}
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("text.ai.config"));
		shell.setLayout(new GridLayout(2, false));
		// The explanation spans both columns and appears only when opened because the URL is
		// missing.
		if (missing) {
			final Label l = new Label(shell, SWT.WRAP);
			l.setText(Messages.getString("text.ai.configmissing"));
			l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}
		final Text url = field(shell, "text.ai.url", p.getProperty(URL, ""), SWT.NONE);
		final Text key = field(shell, "text.ai.key", p.getProperty(KEY, ""), SWT.PASSWORD);
		final Text model = field(shell, "text.ai.model", p.getProperty(MODEL, ""), SWT.NONE);
		final Button ok = new Button(shell, SWT.PUSH);
		ok.setText(Messages.getString("text.ok"));
		ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		final Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText(Messages.getString("text.cancel"));
		// The loaded properties are updated in place, so other keys already in the file survive
		// the store.
		final Properties settings = p;
		ok.addListener(SWT.Selection, e -> {
			settings.setProperty(URL, url.getText().trim());
			settings.setProperty(KEY, key.getText().trim());
			settings.setProperty(MODEL, model.getText().trim());
			final File f = settingsFile();
			// mkdirs' result is ignored; if the folder cannot be created, FileOutputStream throws
			// and the error is shown.
			f.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(f)) {
				settings.store(out, "IntView AI");
				saved = true;
				// Closes only after a successful write; on error the dialog stays open behind the
				// message.
				shell.close();
			} catch (IOException ex) {
				new IntViewErrorMessage(shell).open(ex);
			}
		});
		cancel.addListener(SWT.Selection, e -> shell.close());
		shell.setDefaultButton(ok);
		shell.pack();
		shell.open();
		final Display display = shell.getDisplay();
		// Nested event loop: the caller waits here, on the UI thread, until the shell is closed or
		// disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return saved;
	}

	private Text field(final Shell shell, final String label, final String value, final int style) {
		new Label(shell, SWT.NONE).setText(Messages.getString(label));
		final Text t = new Text(shell, SWT.BORDER | style);
		t.setText(value);
		// The 360-pixel width hint keeps the fields equally wide.
		t.setLayoutData(new GridData(360, SWT.DEFAULT));
		return t;
	}
}
