/*
 * STAND-IN of SWT OLE (org.eclipse.swt.ole.win32, Windows only), so that OLEViewer and OLEPrinter
 * compile and run on other systems. Only the members they call. There is no OLE here: a document
 * is handed to the program the desktop associates with it (Program.launch).
 */
package org.eclipse.swt.ole.win32;

import java.io.File;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;

public class OleClientSite extends Composite {
	// documento mostrato dal sito
	String document;

	OleClientSite(Composite parent, int style) {
		super(parent, style);
	}

	public OleClientSite(Composite parent, int style, File file) {
		super(parent, style);
		document = file.getAbsolutePath();
	}

	/** OPEN and SHOW hand the document to the desktop's program; 0 when it started. */
	public int doVerb(int verb) {
		if (document == null)
			return 0;
		return Program.launch(document) ? 0 : -1;
	}

	public void deactivateInPlaceClient() {
	}

	protected void checkSubclass() {
	}
}
