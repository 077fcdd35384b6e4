/*
 * STAND-IN of SWT OLE (org.eclipse.swt.ole.win32, Windows only), so that OLEViewer and OLEPrinter
 * compile and run on other systems. Only the members they call. There is no OLE here: a document
 * is handed to the program the desktop associates with it (Program.launch).
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.widgets.Composite;

public class OleControlSite extends OleClientSite {

	/** The control (e.g. PDF.PdfCtrl.6) is the desktop's viewer; it shows what LoadFile gives it. */
	public OleControlSite(Composite parent, int style, String progId) {
		super(parent, style);
	}
}
