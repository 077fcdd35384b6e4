/*
 * Shows a modal SWT dialog listing the output queue names supplied by QueueManager and returns the
 * OutputQueue the user picks. open() builds the shell, loadUI fills the combo and toolbar, and the
 * event loop runs until OK, cancel or the close button disposes the shell; open() then returns the
 * queue field. The combo's selection index is handed back to QueueManager.getQueue, so the item
 * order is what links a displayed name to a queue.
 */
package com.pelladex.print;

import com.ibm.as400.access.OutputQueue;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/*
 * UI di selezione della coda di stampa
 * 
 */

public class QueueManagerUI extends Dialog implements Listener {

	private static final long serialVersionUID = 1L;
	
	public static int WIDTH = 250;
	public static int HEIGHT = 100;
	
	private Label lQueue = null;
	private Combo cbQueue = null;

	private QueueManager qm = null;
	
	private ToolBar toolBar = null;
	private ToolItem bOk = null;
	private ToolItem bAnn = null;
	
	private Shell shell = null;

	/**
	 * Stays null unless OK is pressed and getQueue returns without throwing; open() returns this
	 * value.
	 */
	private OutputQueue queue = null;
	
	public QueueManagerUI(QueueManager qm, Shell shellParent) {
		super(shellParent);
		this.qm = qm;
	}

	/*
	 * Apre la finestra di dialogo e restituisce la coda scelta 
	 */
	public OutputQueue open() {
		
		setText("Impostazioni coda di stampa");
		
		Shell parent = getParent();		
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);		
		shell.setText(getText());
		shell.setSize(WIDTH, HEIGHT);
		
		// Caricamento componenti grafiche
		loadUI();
		
		
		// Apre e renderizza la finestra
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return queue;
		
	}
	
	/*
	 * Costruisce i componenti grafici
	 */
	private void loadUI(){

		// Label
		lQueue = new Label(shell, 0);
		lQueue.setText("Coda di stampa");
		lQueue.setBounds(10, 40, 90, 20);
		
		try {
			// An exception from getQueueList is shown, leaving the combo with no items.
			cbQueue = new Combo(shell, 0);
			cbQueue.setItems(qm.getQueueList());
		
		}catch (Exception e) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
			mb.open();
		}
		// Placed outside the try, so the combo is still positioned when the queue list failed to
		// load.
		cbQueue.setBounds(100, 40, 120, 20);
		
		// ToolBar		
		toolBar = new ToolBar(shell, SWT.FLAT);
		bOk = new ToolItem(toolBar, SWT.PUSH);
		bOk.setImage(new Image(getParent().getDisplay(), getImagePath("toolbarbuttongraphics/general/Save24.gif")));
		bOk.setToolTipText("Salva parametri");
		bAnn = new ToolItem(toolBar, SWT.PUSH);
		bAnn.setImage(new Image(getParent().getDisplay(), getImagePath("toolbarbuttongraphics/general/Stop24.gif")));
		bAnn.setToolTipText("Annulla");
		// Frees the native icon images when the shell is disposed, whichever button or window
		// control closes it.
		shell.addListener(SWT.Dispose, e -> { bOk.getImage().dispose(); bAnn.getImage().dispose(); });
		
		toolBar.setSize(100, 30);
		toolBar.setBounds(1, 1, 120, 30);
		
		// Listener
		bOk.addListener(SWT.Selection, this);
		bAnn.addListener(SWT.Selection, this);
	}
	
	/*
	 * Handle events (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	public void handleEvent(Event evt) {
		
		// Salvataggio
		if (evt.widget == bOk) {
			try {
				
				// getSelectionIndex returns -1 when no item is selected, and that value is passed
				// to getQueue unchanged.
				int pos = cbQueue.getSelectionIndex();
				queue = qm.getQueue(pos);
				
			} catch (Exception e) {
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				if (e.getMessage() != null)
					mb.setMessage(e.getMessage());
				else
					mb.setMessage(e.toString());
				mb.open();	
			}
			// The shell also closes after a failed lookup, so that path leaves queue null and
			// open() returns null.
			shell.dispose();
		}
		
		// Annullamento modifica
		if (evt.widget == bAnn) 
			shell.dispose();
		
	}
	
	/*
	 *  (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		
		// Disposes the shell if the dialog object is collected while its window is still open.
		if (shell != null && ! shell.isDisposed()) {

			shell.dispose();
		
		}
		super.finalize();
	}
	
	/*
	 * Carica l'icona
	 */
	private ImageData getImagePath(String filename) {
		try {
			URL pathShell = null;
			ClassLoader cl = PrintPropertiesUI.class.getClassLoader();
			// Resolves the icon from the classpath root; a missing resource or read error is
			// printed and null is returned.
			pathShell = cl.getResource(filename);
			try (InputStream in = pathShell.openStream()) {
				return new ImageData(in);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return null;
	}

}
