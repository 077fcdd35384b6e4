/*
 * STAND-IN of SWT OLE (org.eclipse.swt.ole.win32, Windows only), so that OLEViewer and OLEPrinter
 * compile and run on other systems. Only the members they call. There is no OLE here: a document
 * is handed to the program the desktop associates with it (Program.launch).
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.widgets.Composite;

public class OleFrame extends Composite {

	public OleFrame(Composite parent, int style) {
		super(parent, style);
	}

	protected void checkSubclass() {
	}
}
