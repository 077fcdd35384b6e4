package com.pelladex.common.OLE;

import com.pelladex.common.exceptions.OLEException;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Il seguente componente e' una finestra di dialog per la visualizzazione di file esterni con il
 * sistema ole multitipo sia di avere sottoprocessi per la lettura. Il tipo puo' essere OLE oppure
 * PDF. Nel caso del tipo OLE, file di tipo word, excel, bitmap, etc, viene visualizzato sul
 * componente ole desiderato, nel caso del PDF viene utilizzato il componente pdfctrl installato di
 * default nel sistema.
 */
public class OLEViewer extends Dialog {

	// Dimensioni di default della finestra di dialog per la visualizzazione
	public static final int WIDTH = 800;
	public static final int HEIGHT = 600;

	private Shell shell = null;
	private Composite composite = null;
	private OleControlSite site = null;
	private OleClientSite client = null;
	private OleAutomation auto = null;
	private OleFrame frame = null;

	private int type = 0;

	// costanti per la gestione del tipo di file
	public static final int PDF = 1;
	public static final int OLE = 2;

	/**
	 * Costruttore della classe con uno shell di parent ed il tipo di file OLE.
	 * 
	 * @param shellP
	 *            Shell della interfaccia grafica di partenza.
	 * @param type
	 *            Tipo della Ole.
	 */
	public OLEViewer(Shell shellP, int type) {
		// richiamo del costruttore della classe base di swt
		super(shellP);
		this.type = type;
	}

	/**
	 * Apertura del file da visualizzare, passato come File property.
	 * 
	 * @param file
	 *            File property da visualizzare.
	 */
	public void open(File file) throws OLEException {
		// verifica se il file e' di tipo ole, nel caso non visualizzo il file
		// perche' lo apro con il programma di default del pc che la gestisce
		if (type == OLE) {
			// For OLE the file goes first to the program associated with it; quoting keeps paths
			// with spaces whole. The embedded viewer is used only if launch returns false or
			// throws.
			try {
				if (Program.launch("\"" + file.getCanonicalPath() + "\""))
					return;
			} catch (Exception e) {
			}
		}

		// verifica se lo shell e' null oppure disposta, in tal caso
		// ricostruisco l'interfaccia grafica
		if (this.shell == null || this.shell.isDisposed()) {
			setText("Visualizzazione documento");
			this.shell = new Shell(this.getParent(), SWT.DIALOG_TRIM | SWT.MIN | SWT.MAX);
			this.shell.setText(this.getText());
			// The shell is kept tiny and minimized because OLEIVERB_OPEN shows the document in its
			// own window, not inside the shell.
			if (type == OLE) {
				this.shell.setSize(50, 50);
				this.shell.setMinimized(true);
			} else
				this.shell.setSize(WIDTH, HEIGHT);
			loadUI();

			shell.open();
			loadFile(file);
		} else {
			if (type == OLE)
				this.shell.setMinimized(true);
			// The shell is reused: loadUI first disposes the previous controls, and shell.open is
			// skipped because the shell is already open.
			loadUI();

			loadFile(file);
		}

		Display display = this.getParent().getDisplay();

		// Blocks until the shell is disposed, so open behaves like a modal call.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Carica l'interfaccia grafica, i bottoni, etc
	 */
	private void loadUI() throws OLEException {
		// Old controls are released before new ones are built, so a reused shell holds only one
		// viewer.
		closeUI();
		this.shell.setLayout(new FillLayout());
		this.composite = new Composite(this.shell, SWT.NONE);
		this.composite.setLayout(new FillLayout());
		try {
			this.frame = new OleFrame(this.composite, SWT.NONE);
			if (type == PDF) {
				// Same fallback as the printer: ProgIDs ending in 6 down to 1, with a new frame
				// after each failure.
				for (int i = 6; i > 0; i--) {
					try {
						this.site = new OleControlSite(this.frame, SWT.NONE, "PDF.PdfCtrl." + i);
						break;
					} catch (SWTException e) {
						if (this.frame != null)
							this.frame.dispose();
						this.frame = new OleFrame(this.composite, SWT.NONE);
					}
				}
			}
			// Only PDF needs the automation object now; for OLE the client site is created in
			// loadFile from the file itself.
			if (type == PDF) {
				if (this.site == null)
					throw new OLEException("Errore in fase di creazione oggetto OLE");
				this.auto = new OleAutomation(this.site);
			}
		} catch (Exception e) {
			throw new OLEException("Errore in fase di creazione oggetto OLE");
		}
	}

	/**
	 * In-place clients are deactivated before disposal, and sites are disposed before their frame
	 * and the frame before the composite. Each step catches its own exception so that one failure
	 * does not stop the rest.
	 */
	private void closeUI() {

		try {
			if (this.site != null)
				this.site.deactivateInPlaceClient();
		} catch (Exception e) {
		}
		try {
			if (this.client != null)
				this.client.deactivateInPlaceClient();
		} catch (Exception e) {
		}
		try {
			if (this.auto != null)
				this.auto.dispose();
		} catch (Exception e) {
		}
		try {
			if (this.site != null)
				this.site.dispose();
		} catch (Exception e) {
		}
		try {
			if (this.client != null)
				this.client.dispose();
		} catch (Exception e) {
		}
		try {
			if (this.frame != null)
				this.frame.dispose();
		} catch (Exception e) {
		}
		try {
			if (this.composite != null)
				this.composite.dispose();
		} catch (Exception e) {
		}
	}

	protected void finalize() throws Throwable {

		this.closeUI();
		if (this.shell != null && !shell.isDisposed()) {
			this.shell.dispose();
		}

		super.finalize();

	}

	/**
	 * Apre il documento all'interno della interfaccia grafica.
	 */
	private void showPDFControl() {
		this.site.doVerb(org.eclipse.swt.ole.win32.OLE.OLEIVERB_SHOW);
	}

	private void showOLEControl() {
		this.client.doVerb(org.eclipse.swt.ole.win32.OLE.OLEIVERB_OPEN);
	}

	public void loadFile(File file) {

		if (type == PDF) {
			showPDFControl();
			int rgdispid[] = auto.getIDsOfNames(new String[] { "LoadFile" });
			int dispIdMember = rgdispid[0];
			Variant rgvarg[] = new Variant[1];
			rgvarg[0] = new Variant(file.getPath());
			auto.invoke(dispIdMember, rgvarg);
		} else if (type == OLE) {
			// auto is replaced by the automation of the new client site.
			if (auto != null)
				auto.dispose();
			client = new OleClientSite(this.frame, SWT.NONE, file);
			auto = new OleAutomation(client);
			showOLEControl();
		}
	}
}
