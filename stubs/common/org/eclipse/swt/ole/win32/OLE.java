/*
 * STAND-IN of SWT OLE (org.eclipse.swt.ole.win32, Windows only), so that OLEViewer and OLEPrinter
 * compile and run on other systems. Only the members they call. There is no OLE here: a document
 * is handed to the program the desktop associates with it (Program.launch).
 */
package org.eclipse.swt.ole.win32;

public class OLE {
	public static final int OLEIVERB_SHOW = -1;
	public static final int OLEIVERB_OPEN = -2;
}
