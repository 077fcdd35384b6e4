/*
 * Shows a dialog that hosts a PDF ActiveX control through SWT's Win32 OLE support, loads a file
 * into it and starts printing, then disposes the window and deletes the file. open creates the
 * shell, lets loadUI build the frame, control site and automation object, shows the shell and
 * passes the path to printFile. printFile uses the site and auto fields that loadUI sets, so that
 * order must be kept. The file is deleted when setup or printing fails, and also after the short
 * event pump on the normal path.
 */
package com.pelladex.common.OLE;

import com.pelladex.common.exceptions.OLEException;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class OLEPrinter extends Dialog {

	// Dimensioni di default della finestra di dialog per la visualizzazione
	public static final int WIDTH = 800;
	public static final int HEIGHT = 600;

	private Shell shell = null;
	private Composite composite = null;
	private OleControlSite site;

	private OleAutomation auto;
	private int type = 0;

	public static final int PDF = 1;

	public OLEPrinter(Shell shellP, int type) {
		super(shellP);
		this.type = type;
	}

	// apertura del dialog con il file
	public void open(File file, boolean withDialog) throws OLEException {
		setText("Visualizzazione documento");
		Shell parent = this.getParent();
		this.shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.MIN | SWT.MAX);
		this.shell.setText(this.getText());

		this.shell.setSize(WIDTH, HEIGHT);
		// If anything in this block fails, the window and the file are removed before the
		// exception is rethrown, so no dialog is left open for the caller.
		try {
			loadUI();

			shell.open();

			printFile(file.getPath(), withDialog);
		} catch (OLEException | RuntimeException e) {
			// senza controllo PDF o se la stampa non parte la finestra e il file non restano
			shell.dispose();
			file.delete();
			throw e;
		}

		Display display = parent.getDisplay();

		// Only three event-loop passes run before the control is torn down. Each pass dispatches
		// one pending event, or sleeps until an event arrives.
		for (int i = 0; i < 3; i++) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		try {
			auto.dispose();
			if (!shell.isDisposed())
				shell.dispose();
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Carica l'interfaccia grafica, i bottoni, etc
	 */
	private void loadUI() throws OLEException {
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		this.shell.setLayout(layout);

		this.composite = new Composite(this.shell, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		this.composite.setLayoutData(gridData);
		layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		this.composite.setLayout(layout);
		try {
			OleFrame frame = new OleFrame(this.composite, SWT.NONE);
			if (type == PDF) {
				// Tries PDF.PdfCtrl.6 down to .1 and keeps the first one that can be created. For
				// example, if 6 fails and 5 succeeds, the first frame is disposed and frame then
				// points at the second one, which holds the control and gets the layout data
				// below.
				for (int i = 6; i > 0; i--) {
					try {
						site = new OleControlSite(frame, SWT.NONE, "PDF.PdfCtrl." + i);
						break;
					} catch (SWTException e) {
						if (frame != null)
							frame.dispose();
						frame = new OleFrame(composite, SWT.NONE);
					}
				}
			}
			// A null site here, or any other failure in this block, ends up as a new OLEException
			// with the same message.
			if (site == null)
				throw new OLEException("Errore in fase di creazione oggetto OLE");
			auto = new OleAutomation(site);
			gridData = new GridData(GridData.FILL_BOTH);
			frame.setLayoutData(gridData);
		} catch (Exception e) {
			throw new OLEException("Errore in fase di creazione oggetto OLE");
		}
	}

	protected void finalize() throws Throwable {

		if (this.shell != null && !shell.isDisposed()) {
			this.shell.dispose();
		}

		super.finalize();

	}

	public void showPdfControl() {
		site.doVerb(OLE.OLEIVERB_SHOW);
	}

	public void printFile(String file, boolean withDialog) {
		showPdfControl();
		int rgdispid[] = null;
		if (type == PDF) {
			rgdispid = auto.getIDsOfNames(new String[] { "LoadFile" });
		}

		int dispIdMember = rgdispid[0];
		Variant rgvarg[] = new Variant[1];
		rgvarg[0] = new Variant(file);
		auto.invoke(dispIdMember, rgvarg);

		// withDialog false calls PrintAll and true calls printWithDialog. Both are invoked with no
		// arguments, after LoadFile has received the path as its single argument.
		if ((type == PDF) && (!withDialog)) {
			rgdispid = auto.getIDsOfNames(new String[] { "PrintAll" });
		}
		if ((type == PDF) && (withDialog)) {
			rgdispid = auto.getIDsOfNames(new String[] { "printWithDialog" });
		}
		dispIdMember = rgdispid[0];
		auto.invoke(dispIdMember);
	}
}
