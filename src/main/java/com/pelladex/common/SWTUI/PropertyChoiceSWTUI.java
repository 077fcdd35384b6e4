/*
 * Modal dialog that lists property files by description and reports the user's choice as an index
 * into the array passed to the constructor. open builds the widgets and blocks in the event loop
 * until the shell is closed. It then returns the index field set by the shared button listener:
 * the selected entry for Carica file, or -1 for Nuovo. Closing the window any other way leaves the
 * index unchanged, which is 0 on a first call.
 */
package com.pelladex.common.SWTUI;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PropertyChoiceSWTUI extends Dialog implements SelectionListener {

	public static int WIDTH = 400;
	public static int HEIGHT = 140;
	private Combo cLista;
	private Button bOk;
	private Button bEdit;
	private Label lDescr;

	private Shell shell = null;
	private File[] fileProps = null;

	private int index = 0;

	public PropertyChoiceSWTUI(File[] fileProps, Shell shlParent) {
		super(shlParent);
		this.fileProps = fileProps;
	}

	public int open() {
		setText("Scelta connessione");
		Shell parent = this.getParent();
		this.shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		this.shell.setText(this.getText());

		this.shell.setSize(WIDTH, HEIGHT);
		loadUI();

		shell.open();
		Display display = parent.getDisplay();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		return this.index;
	}

	/**
	 * Carica l'interfaccia grafica, i bottoni, etc
	 */
	private void loadUI() {
		this.lDescr = new Label(this.shell, SWT.NONE);
		this.lDescr.setBounds(10, 10, 390, 20);
		this.lDescr.setText("Scegliere il file di properties da utilizzare");
		this.lDescr.setForeground(this.shell.getDisplay().getSystemColor(SWT.COLOR_RED));
		this.lDescr.setAlignment(SWT.CENTER);
		this.lDescr.setVisible(true);

		this.cLista = new Combo(this.shell, SWT.READ_ONLY);
		// Labels are in the same order as fileProps, so a combo index maps directly to the file
		// array. The first entry is preselected.
		this.cLista.setItems(getFileNames(this.fileProps));
		this.cLista.select(0);
		this.cLista.setBounds(50, 50, 200, 150);

		this.bOk = new Button(this.shell, SWT.PUSH);
		this.bOk.setText("Carica file");
		this.bOk.setBounds(270, 50, 80, 20);
		this.bOk.setVisible(true);
		this.bOk.addSelectionListener(this);

		this.bEdit = new Button(this.shell, SWT.PUSH);
		this.bEdit.setText("Nuovo");
		this.bEdit.setBounds(270, 80, 80, 20);
		this.bEdit.setVisible(true);
		this.bEdit.addSelectionListener(this);
	}

	/**
	 * Each label is the file's file.description property. If the file cannot be read or lacks that
	 * key, the finally block falls back to the file name; for example, a readable
	 * config.properties without the key is listed as config.properties.
	 */
	private String[] getFileNames(File[] f) {

		String[] fD = new String[f.length];

		for (int i = 0; i < f.length; i++) {
			// nuove properties per ogni file, per non ereditare la descrizione del file precedente
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(f[i])) {
				p.load(in);
				fD[i] = p.getProperty("file.description");
			} catch (Exception e) {
				fD[i] = f[i].getName();
			} finally {
				if (fD[i] == null)
					fD[i] = f[i].getName();
			}
		}

		return fD;
	}

	public void widgetSelected(SelectionEvent arg0) {
		if (arg0.widget == this.bOk) {
			this.index = this.cLista.getSelectionIndex();
			// close disposes the shell by default, which ends the loop in open and makes it return
			// the index set here.
			this.shell.close();
		}
		if (arg0.widget == this.bEdit) {
			this.index = -1;
			this.shell.close();
		}
	}

	public void widgetDefaultSelected(SelectionEvent arg0) {

	}

	protected void finalize() throws Throwable {

		if (this.shell != null && !shell.isDisposed()) {
			this.shell.dispose();
		}

		super.finalize();

	}
}
