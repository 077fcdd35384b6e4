/*
 * Modal dialog that shows a spool file message and reads the reply. open builds a shell on the
 * parent and fills it with fixed-position widgets through loadUI. It then runs the event loop
 * until the shell is disposed. handleEvent is registered on both toolbar buttons: it stores the
 * reply text for the send button and disposes the shell for either button. That ends the loop, so
 * open returns the reply, or null when cancelled.
 */
package com.pelladex.print;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/*
 * UI di risposta al messaggio dello spool file
 * 
 */

public class PrintMessaggeUI extends Dialog implements Listener {

	/**
	 * Public static size of the dialog shell; the widget bounds in loadUI are fixed pixels that
	 * fit these values.
	 */
	public static int WIDTH = 350;
	public static int HEIGHT = 250;
	
	private Label lMsg = null;
	private Label lReply = null;
	private Text tMsg = null;
	private Text tReply = null;
	
	private ToolBar toolBar = null;
	private ToolItem bOk = null;
	private ToolItem bAnn = null;
	
	private Shell shell = null;
	
	// risposta digitata, null se annullato
	private String reply = null;
	
	public PrintMessaggeUI(Shell shellParent) {
		super(shellParent);
	}

	/*
	 * Apre la finestra di dialogo e restituisce la risposta (null se annullata)
	 */
	public String open(String messageText) {
		
		setText("Risposta al messaggio");
		
		Shell parent = getParent();		
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);		
		shell.setText(getText());
		shell.setSize(WIDTH, HEIGHT);
		
		// Caricamento componenti grafiche
		loadUI(messageText);
		
		// Apre e renderizza la finestra
		shell.open();
		Display display = parent.getDisplay();
		// Blocks the caller until handleEvent, or closing the window, disposes the shell; closing
		// from the title bar leaves reply unchanged.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return reply;
	}
	
	/*
	 * Costruisce i componenti grafici
	 */
	private void loadUI(String messageText){
	
		// Layout nullo
		shell.setLayout(null);
		
		// Label
		lMsg = new Label(shell, 0);
		lMsg.setText("Messaggio");
		lReply = new Label(shell, 0);
		lReply.setText("Risposta");
		lMsg.setBounds(10, 45, 100, 20);
		lReply.setBounds(10, 160, 100, 20);
		
		// Text
		tMsg = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);
		// A null message shows an empty box, because SWT Text.setText rejects null.
		tMsg.setText(messageText == null ? "" : messageText);
		tMsg.setBounds(10, 65, 320, 80);
		tReply = new Text(shell, SWT.BORDER);
		tReply.setBounds(110, 160, 100, 20);
		
		// ToolBar		
		toolBar = new ToolBar(shell, SWT.FLAT);
		bOk = new ToolItem(toolBar, SWT.PUSH);
		// The icons come from the class path through getImagePath.
		bOk.setImage(new Image(getParent().getDisplay(), getImagePath("toolbarbuttongraphics/general/Save24.gif")));
		bOk.setToolTipText("Invia risposta");
		bAnn = new ToolItem(toolBar, SWT.PUSH);
		bAnn.setImage(new Image(getParent().getDisplay(), getImagePath("toolbarbuttongraphics/general/Stop24.gif")));
		bAnn.setToolTipText("Annulla");
		
		toolBar.setSize(100, 30);
		toolBar.setBounds(1, 1, 120, 30);
		
		// Listener
		bOk.addListener(SWT.Selection, this);
		bAnn.addListener(SWT.Selection, this);
		// Focus goes to the reply field so the user can type at once.
		tReply.setFocus();
	}
	
	/*
	 * Carica l'icona
	 */
	private ImageData getImagePath(String filename) {
		// Returns null when the resource cannot be found or read; the error is only printed.
		try {
			URL pathShell = null;
			ClassLoader cl = PrintMessaggeUI.class.getClassLoader();
			pathShell = cl.getResource(filename);
			return new ImageData(pathShell.openStream());
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return null;
	}

	/*
	 * Handle events (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	public void handleEvent(Event evt) {
		
		// Invio risposta
		if (evt.widget == bOk) 
			reply = tReply.getText();
		
		// Chiusura (risposta nulla se annullata)
		if (evt.widget == bOk || evt.widget == bAnn) {
			if (shell != null && ! shell.isDisposed()) {
				shell.dispose();
			}
		}
	}
}
