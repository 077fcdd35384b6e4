/*
 * Shows a modal SWT dialog that edits a PrintProperties object in place. open() builds the shell,
 * loadUI places labels, input fields and a two-button toolbar at fixed pixel positions, and the
 * event loop then runs until the shell is disposed. handleEvent checks the typed numbers against
 * the document's page count and writes them into the shared PrintProperties only when every check
 * passes. Cancel drops only the dialog's own reference, so the caller's object keeps its earlier
 * values.
 */
package com.pelladex.print;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/*
 * UI di impostazione proprieta di stampa del documento
 * 
 */

public class PrintPropertiesUI extends Dialog implements Listener {

	private static final long serialVersionUID = 1L;
	
	public static int WIDTH = 300;
	public static int HEIGHT = 400;
	
	private Label lCopies = null;
	private Label lSave = null;
	private Label lStrPage = null;
	private Label lLstPage = null;
	
	private Text tCopies = null;
	private Button tSave = null;
	private Text tStrPage = null;
	private Text tLstPage = null;
	
	private ToolItem bOk = null;
	private ToolItem bAnn = null;
	
	private ToolBar toolBar = null;
	
	private PrintProperties pr = null; 
	
	private Shell shell = null;
	
	public PrintPropertiesUI(PrintProperties pr, Shell shellParent) {
		super(shellParent);
		this.pr = pr;
	}

	/*
	 * Apre la finestra di dialogo 
	 */
	public void open() {
		
		setText("Impostazioni stampa");
		
		Shell parent = getParent();		
		// APPLICATION_MODAL blocks input to the application's other windows while this dialog is
		// open.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);		
		shell.setText(getText());
		shell.setSize(WIDTH, HEIGHT);
		
		// Caricamento componenti grafiche
		loadUI();
		
		
		// Apre e renderizza la finestra
		shell.open();
		Display display = parent.getDisplay();
		// Runs the SWT event loop, so open() does not return until OK, cancel or the window's
		// close button disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
	}
	
	/*
	 * Costruisce i componenti grafici
	 */
	private void loadUI(){
	
		// Layout nullo
		shell.setLayout(null);
		
		// Label
		lCopies = new Label(shell, 0);
		lCopies.setText("Nr.Copie");
		lSave = new Label (shell, 0);
		lSave.setText("Conserv.la Stampa");
		lStrPage = new Label (shell, 0);
		lStrPage.setText("Prima Pag. da Stamp.");
		lLstPage = new Label (shell, 0);
		lLstPage.setText("Ult. Pag. da Stamp.");
		
		lCopies.setBounds(10, 60, 130, 20);
		lSave.setBounds(10, 110, 130, 20);
		lStrPage.setBounds(10, 160, 130, 20);
		lLstPage.setBounds(10, 210, 130, 20);
		
		// Text
		tCopies = new Text(shell, 0);
		// The default of 0 copies appears as "0", which the OK check rejects until the user enters
		// a positive number.
		tCopies.setText(Integer.toString(pr.getCopies()));
		
		tSave = new Button(shell, SWT.CHECK);
		// Only the exact text "*YES" checks the box; the empty default and "*NO" leave it
		// unchecked.
		if (pr.getSave().equals("*YES"))
			tSave.setSelection(true);
		else
			tSave.setSelection(false);
		
		tStrPage = new Text(shell, 0);
		// A start page of 0 means unset and is shown as page 1.
		if (pr.getStartPage() == 0)
		    tStrPage.setText("1");
		else
			tStrPage.setText(Integer.toString(pr.getStartPage()));
		tLstPage = new Text(shell, 0);
		// An end page below 1 is replaced by the total page count, so a fresh object for a 12-page
		// document shows the range 1 to 12.
		if (pr.getEndPage() < 1)
			tLstPage.setText(Integer.toString(pr.getPages()));
		else
			tLstPage.setText(Integer.toString(pr.getEndPage()));
		
		tCopies.setBounds(150, 60, 50, 20);
		tSave.setBounds(150, 110, 80, 20);
		tStrPage.setBounds(150, 160, 50, 20);		
		tLstPage.setBounds(150, 210, 50, 20);
		
		// ToolBar		
		toolBar = new ToolBar(shell, SWT.FLAT);
		bOk = new ToolItem(toolBar, SWT.PUSH);
		bOk.setImage(new Image(getParent().getDisplay(), getImagePath("toolbarbuttongraphics/general/Save24.gif")));
		bOk.setToolTipText("Salva parametri");
		bAnn = new ToolItem(toolBar, SWT.PUSH);
		bAnn.setImage(new Image(getParent().getDisplay(), getImagePath("toolbarbuttongraphics/general/Stop24.gif")));
		bAnn.setToolTipText("Annulla");
		// SWT images hold native resources that garbage collection does not free, so both toolbar
		// icons are disposed together with the shell on every closing path.
		shell.addListener(SWT.Dispose, e -> { bOk.getImage().dispose(); bAnn.getImage().dispose(); });
		
		toolBar.setSize(100, 30);
		toolBar.setBounds(1, 1, 120, 30);
		
		// Listener
		bOk.addListener(SWT.Selection, this);
		bAnn.addListener(SWT.Selection, this);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		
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
			// Resolves the path from the classpath root; any failure, including a missing
			// resource, is printed and yields null.
			pathShell = cl.getResource(filename);
			try (InputStream in = pathShell.openStream()) {
				return new ImageData(in);
			}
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
		
		// Salvataggio
		if (evt.widget == bOk) {
			try {
				// Legge i dati 
				int copies = Integer.parseInt(tCopies.getText());
				// parseInt throws on empty or non-numeric text; the catch below shows the message,
				// and the dialog then closes without writing anything.
				int strPage = Integer.parseInt(tStrPage.getText());
				int lastPage = Integer.parseInt(tLstPage.getText());
				// Numero pagine da stampare
				int pages = pr.getPages();
				// Controlli 
				if (copies <= 0) {
					tCopies.setFocus();
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mb.setMessage("Il numero di copie \u00e8 errato");
					mb.open();	
					return;
				}
				// Controllo prima pagina
				if (strPage <= 0 || strPage > pages) {
					tStrPage.setFocus();
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mb.setMessage("Il numero di pagina \u00e8 pari a zero\no maggiore del numero di pag. del documento" + pages);
					mb.open();	
					return;
				}
				// Controllo ultima pagina
				if (lastPage <= 0 || lastPage > pages) {
					tLstPage.setFocus();
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mb.setMessage("Il numero di pagina \u00e8 pari a zero\no maggiore del numero di pag. del documento" + pages);
					mb.open();	
					return;
				}
				// Controllo prima>ultima
				if (strPage > lastPage) {
					tStrPage.setFocus();
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mb.setMessage("La prima pagina \u00e8 maggiore dell'ultima" + pages);
					mb.open();	
					return;
				}
				
				// Copia il valore nelle properties
				pr.setCopies(copies);
				pr.setStartPage(strPage);
				pr.setEndPage(lastPage);
				if (tSave.getSelection())
				     pr.setSave("*YES");
				else
					pr.setSave("*NO");
					
			} catch (Exception e) {
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				if (e.getMessage() != null)
					mb.setMessage(e.getMessage());
				else
					mb.setMessage(e.toString());
				mb.open();	
			}
			if (shell != null && ! shell.isDisposed()) {

				shell.dispose();
			
			}
		}
		
		// Annullamento modifica
		if (evt.widget == bAnn) {
			// Clears only this dialog's reference; the PrintProperties the caller passed in is
			// left unchanged.
			pr = null;
			if (shell != null && ! shell.isDisposed()) {
				shell.dispose();
			}
		}
	}
}
