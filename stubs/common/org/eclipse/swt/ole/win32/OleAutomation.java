/*
 * STAND-IN of SWT OLE (org.eclipse.swt.ole.win32, Windows only), so that OLEViewer and OLEPrinter
 * compile and run on other systems. Only the members they call. There is no OLE here: a document
 * is handed to the program the desktop associates with it (Program.launch).
 */
package org.eclipse.swt.ole.win32;

import java.util.Arrays;
import java.util.List;

public class OleAutomation {
	// metodi noti del controllo: LoadFile apre il documento, la stampa non c'e' senza OLE
	private static final List<String> METHODS = Arrays.asList("LoadFile", "PrintAll", "printWithDialog");
	private final OleClientSite site;

	public OleAutomation(OleClientSite clientSite) {
		site = clientSite;
	}

	/** The ids of the names, null when the control does not know one (as in SWT). */
	public int[] getIDsOfNames(String[] names) {
		int[] ids = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			ids[i] = METHODS.indexOf(names[i]) + 1;
			if (ids[i] == 0)
				return null;
		}
		return ids;
	}

	/** Nothing is held without OLE. */
	public void dispose() {
	}

	public Variant invoke(int dispIdMember) {
		return invoke(dispIdMember, new Variant[0]);
	}

	/** LoadFile shows the document; the other methods do nothing here and give null. */
	public Variant invoke(int dispIdMember, Variant[] rgvarg) {
		if (dispIdMember == 1 && rgvarg.length > 0) {
			site.document = rgvarg[0].getString();
			return new Variant(site.doVerb(OLE.OLEIVERB_SHOW) == 0 ? "true" : "false");
		}
		return null;
	}
}
