/*
 * Shows the spooled files of an IBM i user through jt400, either in its own window or as a panel
 * inside a host application, and acts on the rows the user selects. Startup runs initShell
 * (standalone only) and then init, which builds the toolbars and menus, reads the connection
 * properties, opens the AS400 connection and fills the table from the SpoolManager. Each toolbar
 * push button and each menu item goes through a dispatcher that compares the event widget. Each
 * action reads the table's selection indices, passes them to the SpoolManager as row positions and
 * then usually reloads the list. The called flag, set only by appLoad, drops the File menu, the
 * Preferences button and the property load, which the host provides instead.
 */
package com.pelladex.print;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.OutputQueue;
import com.ibm.as400.access.SystemValue;
import com.ibm.as400.access.User;
import com.ibm.as400.access.UserList;
import com.pelladex.common.OLE.OLEViewer;
import com.pelladex.common.business.KManager;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.common.container.interfaces.VelaApps;
import com.pelladex.common.exceptions.KeyException;
import com.pelladex.pdf.enumerations.PrintDocType;
import com.pelladex.pdf.enumerations.PrintSortOrder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Applicazione per la gestione delle stampe AS/400 attraverso la libreria
 * jt400 
 *
 */

public class SpoolUI implements VelaApps{

	
	private static final long serialVersionUID = 1L;

	/**
	 * Initial shell size in pixels, read only by initShell; these fields are public static and not
	 * final, so they can be changed before the shell is built.
	 */
	public static int WIDTH = 700;
	public static int HEIGHT = 450;
	
	//dichiarazione elementi privati
	private Table table1 = null;  //  @jve:decl-index=0:visual-constraint="22,-69"
	/**
	 * Holds the spool list; it is created in loadUI, loaded by loadAS and reloadPrint, and
	 * addressed by row index by every action, so its row order must stay the same as the table's.
	 */
	private SpoolManager sm = null;
	/**
	 * Host name, user and password, copied from the PropertyManager by loadProperty and
	 * propertyChanger and used by loadAS to build the AS400; reloadPrint also uses userProp in
	 * place of "*CURRENT".
	 */
	private String asProp = null;
	private String userProp = null;
	private String pwdProp = null;
	/**
	 * Only one connection is kept: loadAS disconnects the previous one before replacing it, and
	 * appClose and finalize disconnect it.
	 */
	private AS400 as400 = null;
	/**
	 * Used in the window title, in the name given to the Display and in getAppName.
	 */
	private static final String version = "2.3.2";
	private ToolBar toolBar = null;
	private ToolBar toolBar1 = null;
	/**
	 * Drop-down item whose text names the user whose spools are listed; reloadPrint reads this
	 * text, and "*CURRENT" stands for the login user.
	 */
	private ToolItem cbUtenti = null;//  @jve:decl-index=0:visual-constraint="247,394"
	/**
	 * Becomes non-null once the server user list has been added to menuUtenti; ComboHandler uses
	 * it as the "already loaded" flag.
	 */
	private UserList asUsers = null;
	private ToolItem bPref = null;
	private ToolItem bShow = null;
	private ToolItem bDel = null;
	private ToolItem bHold = null;
	private ToolItem bQueue = null;
	private ToolItem bReload = null;
	private ToolItem bReply = null;
	private ToolItem bProp = null;
	private ToolItem bPDF = null, bXLS = null, bXLSant = null, bDOC = null, bDOCant = null, bTif = null, bTifant = null;
	private Menu menuUtenti = null;
	/**
	 * Created lazily by chgQueue for the current connection and set back to null by loadAS
	 * whenever it connects again.
	 */
	private QueueManager qmgr = null;
	private Shell shell = null;
	private Display display = null;
	private PopupHandler popupHandler = null;
	/**
	 * Background colours for even and odd table rows, created in loadUI and disposed with father.
	 */
	private Color colorPari = null, colorDispari = null;
	/**
	 * Normal and wait cursors set on the shell around server calls; every path that sets cWait
	 * restores cNormal.
	 */
	private Cursor cNormal = null, cWait = null;
	private PropertyManager propMgr = null;
	/**
	 * Created on the first preview and reused for all later previews.
	 */
	private OLEViewer oleView = null;
	
	//menu 
	private MenuItem file1 = null,file2 = null, file3 = null, file4 = null,file5 = null;
	private Menu filemenu1 = null,filemenu2 = null,filemenu3 = null,filemenu4 = null,filemenu5 = null;
	
	/**
	 * Menu items that ActionMenuHandler tells apart by object identity; actionItem0 and
	 * actionItem15 are created only in standalone mode, so in hosted mode they stay null and their
	 * branches never match.
	 */
	private MenuItem actionItem0 = null, actionItem1 = null, actionItem2 = null, actionItem3 = null, actionItem4 = null, actionItem5 = null, actionItem6 = null,actionItem7 = null,actionItem8 = null,actionItem9 = null,actionItem10 = null,actionItem11 = null;
	private MenuItem actionItem12 = null, actionItem13 = null, actionItem14 = null, actionItem15 = null,actionItem16 = null,actionItem17 = null,actionItem18 = null,actionItem19 = null,actionItem20 = null,actionItem21 = null;
	private MenuItem actionItem22 = null, actionItem23 = null, actionItem24 = null, actionItem25 = null, actionItem26 = null;
	
	
	//composite padre
	private Composite father = null;
	
	//flag: true se caricata da un'applicazione contenitore
	private boolean called = false;
	
	/**
	 * Standalone entry: the constructor builds the window and runs the event loop itself, so main
	 * returns only after the shell has been disposed.
	 */
	public static void main(String[] args) {
		
		new SpoolUI(true); //chiamata diretta
		
	}
	
	/**
	 * Costruttore
	 */
	public SpoolUI(boolean directCall) {
		
		// With false, nothing is built; a host then calls appLoad to create the panel inside its
		// own composite.
		if(directCall){
			called=false;
			initShell();
			init();
			father.layout();	//ridisegna subito il composite!!
			shell.open();
			// SWT event loop: events are dispatched until the shell is disposed, and the thread
			// sleeps while the queue is empty. The display is disposed only after the loop ends.
			while (!shell.isDisposed()) {
			    if (!display.readAndDispatch()) display.sleep();
			}
			display.dispose();
		}
		
	}

	
	private void initShell(){
		
		// The application name is set before the Display is created so that the new display takes
		// it.
		Display.setAppName("Vela Print Manager V."+version);
		 display = new Display();
		 shell = new Shell( display, SWT.SHELL_TRIM);
		 shell.setText("Vela Print Manager V."+version);
		 shell.setSize(WIDTH, HEIGHT);
		 shell.addShellListener(new ShellHandler());//gestore eventi
		 shell.setImage(new Image(display, getImagePath("images/pdf.gif")));
		 Menu menu = new Menu (shell, SWT.BAR);   //menu bar
		 shell.setMenuBar(menu);
		 // In standalone mode the PropertyManager is bound to this shell; in hosted mode appLoad
		 // receives the host's manager instead.
		 propMgr = new PropertyManager(shell);  //manager propriete'
		 GridLayout layout = new GridLayout(1,false);
		 layout.marginWidth = 4;
		 shell.setLayout(layout);
		 // composite padre da passare eventualmente alle altre applicazioni
		 father = new Composite(shell, SWT.NONE);
		 layout = new GridLayout(1,false);
		 father.setLayout(layout);
		 // father fills the whole shell and is the parent of the toolbars and the table, so the
		 // same widget tree works when appLoad creates father in a host composite.
		 GridData gd = new GridData(GridData.FILL_BOTH);
		 gd.grabExcessHorizontalSpace = true; 
		 gd.grabExcessVerticalSpace = true;
		 father.setLayoutData(gd);
		
	}
	
	/**
	 * The order matters: loadUI creates bPDF and sm, which loadProperty and loadAS use; loadAS
	 * creates as400, which reloadPrint needs to read the spools.
	 */
	private void init(){
		  loadUI();	//carico l'interfaccia utente
		  loadProperty();  //carico le proprieta
		  loadAS(); //imposto la connessione all'AS
		  reloadPrint(); //carico la lista stampe nella table
	}
		
	
	/**
	 * Effettua il caricamento delle proprieta'
	 * 
	 */
	private void loadProperty(){
		try{
			bPDF.setEnabled(true);
			// In hosted mode the host has already loaded its properties, so only standalone mode
			// loads them here.
			if(!called)propMgr.loadProperty(false);
			asProp=propMgr.getSysname();   //carico le property di classe
			userProp=propMgr.getUser();
			pwdProp=propMgr.getPassword();
		}catch(Exception e){
			   // A failure is only reported; loadAS then finds null or empty fields and asks for
			   // them through propertyChanger.
			   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
			   if(e.getMessage()!=null) mb.setMessage(e.getMessage());
			   else mb.setMessage(e.toString());
			   mb.open();
		}
	}
	
	
	/**
	 * Carica i settaggi con il server
	 *
	 */
	private void loadAS(){
			try {
				// A null host, user or password, or an empty host name, opens the property editor
				// before connecting; an empty user or password is not caught by this check.
				if(asProp == null || userProp == null || pwdProp == null || asProp.equals("")){
					MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_INFORMATION|SWT.OK);
					mb.setMessage("Non sono state settate in modo corretto le proprietà\n cliccare su Ok per impostarle");
					mb.open();
					propertyChanger();
				}
				
				// The old connection is closed before the field is replaced, so a reload or
				// restart does not leave it open.
				if(as400!=null) as400.disconnectAllServices();
				as400 = new AS400(asProp, userProp, pwdProp); // accedo alle user property	
				qmgr = null; // il QueueManager della connessione precedente non vale piu'
				// This first load always uses the login user. init and appRestart call reloadPrint
				// next, and reloadPrint applies the user chosen in cbUtenti.
				sm.setUser(userProp);
				sm.loadSpools(as400);
				
				//chiave
				SystemValue sv = new SystemValue(as400,"QSRLNBR");
				// The configured print key is checked against a string built from the system value
				// QSRLNBR read over the new connection. A KeyException is handled below.
				KManager.kCheck(propMgr.getKeyPrint(),""+"S"+sv.getValue().toString().trim(),1);
				
			} catch(KeyException ke){
					// A failed key check ends the whole JVM with System.exit, which also closes
					// any host application.
					MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setMessage("Chiave scaduta o non valida! Impossibile continuare");
					mb.open();
					System.exit(0);
			}catch (Exception e) {
				   // Other failures are only shown; as400 keeps whatever was last assigned to it,
				   // so later actions may still run against it.
				   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
				   if(e.getMessage()!=null) mb.setMessage(e.getMessage());
				   else mb.setMessage(e.toString());
				   mb.open();
			}
	}
	
	
	/**
	 * Carica l'interfaccia utente
	 *
	 */
	private void loadUI(){
			// Only the cursors are guarded against re-creation; the handler, toolbars, colours and
			// SpoolManager are created anew on each call.
			popupHandler = new PopupHandler();
			// In hosted mode nothing is added here; the host passes its own menu bar to setMenu.
			if(!called)loadMenu(father.getShell().getMenuBar());
			loadToolBar();
			if(cNormal==null) cNormal = new Cursor(father.getShell().getDisplay(), SWT.NONE);
			if(cWait==null) cWait = new Cursor(father.getShell().getDisplay(), SWT.CURSOR_WAIT);
			// Row 0 gets white (255,255,255), row 1 gets (244,243,171), row 2 gets white again,
			// and so on, as chosen in loadTable.
			colorPari = new Color(father.getShell().getDisplay(), 255,255,255);
			colorDispari = new Color(father.getShell().getDisplay(), 244,243,171);
			// When father is disposed, either with the standalone shell or when a host removes the
			// panel, this releases the colours, cursors and every toolbar item image.
			father.addListener(SWT.Dispose, e -> {
				colorPari.dispose(); colorDispari.dispose(); cNormal.dispose(); cWait.dispose();
				for(ToolItem ti : toolBar.getItems()) if(ti.getImage()!=null) ti.getImage().dispose();
				for(ToolItem ti : toolBar1.getItems()) if(ti.getImage()!=null) ti.getImage().dispose();
			});
			// sm is created before loadEvents and before any table exists; the table is built on
			// the first loadTable.
			sm = new SpoolManager();
			loadEvents();
	}
	
	
	/**
	 * Carica la ToolBar applicazione
	 *
	 */
	private void loadToolBar(){
			// father has a one-column grid, so the two toolbars stack in rows, and createTable
			// later adds the table under them.
			toolBar = new ToolBar(father, SWT.FLAT);
			toolBar1 = new ToolBar(father, SWT.FLAT);
			// bPref exists only in standalone mode; loadEvents checks the same flag before
			// attaching its listener.
			if(!called){
				bPref = new ToolItem(toolBar, SWT.PUSH);
				bPref.setImage(new Image(father.getDisplay(),getImagePath("toolbarbuttongraphics/general/Preferences24.gif")));
				bPref.setToolTipText("Proprietà");
			}
			bShow = new ToolItem(toolBar, SWT.PUSH);
			bShow.setImage(new Image(father.getDisplay(),getImagePath("images/acrobatant.gif")));
			bShow.setToolTipText("Visualizza");
			bXLSant = new ToolItem(toolBar, SWT.PUSH);
			bXLSant.setImage(new Image(father.getDisplay(),getImagePath("images/excelant.gif")));
			bXLSant.setToolTipText("Anteprima excel");
			bDOCant = new ToolItem(toolBar, SWT.PUSH);
			bDOCant.setImage(new Image(father.getDisplay(),getImagePath("images/wordant.gif")));
			bDOCant.setToolTipText("Anteprima word");
			bTifant = new ToolItem(toolBar, SWT.PUSH);
			bTifant.setImage(new Image(father.getDisplay(),getImagePath("images/tiffant.gif")));
			bTifant.setToolTipText("Anteprima immagini Tiff");
			bDel = new ToolItem(toolBar, SWT.PUSH);
			bDel.setImage(new Image(father.getDisplay(),getImagePath("toolbarbuttongraphics/general/Delete24.gif")));
			bDel.setToolTipText("Elimina");
			bHold = new ToolItem(toolBar, SWT.PUSH);
			bHold.setImage(new Image(father.getDisplay(),getImagePath("toolbarbuttongraphics/general/Properties24.gif")));
			bHold.setToolTipText("Congela/Rilascia");
			bQueue = new ToolItem(toolBar, SWT.PUSH);
			bQueue.setImage(new Image(father.getDisplay(),getImagePath("toolbarbuttongraphics/general/Print24.gif")));
			bQueue.setToolTipText("Cambia coda di stampa");
			bReload = new ToolItem(toolBar, SWT.PUSH);
			bReload.setImage(new Image(father.getDisplay(),getImagePath("toolbarbuttongraphics/general/Refresh24.gif")));
			bReload.setToolTipText("Aggiorna");
			bReply = new ToolItem(toolBar, SWT.PUSH);
			bReply.setImage(new Image(father.getDisplay(),getImagePath("toolbarbuttongraphics/general/Help24.gif")));
			bReply.setToolTipText("Rispondi al messaggio");
			bPDF = new ToolItem(toolBar, SWT.PUSH);
			bPDF.setImage(new Image(father.getDisplay(),getImagePath("images/acrobat.gif")));
			bPDF.setToolTipText("Conversione in PDF");
			bXLS = new ToolItem(toolBar, SWT.PUSH);
			bXLS.setImage(new Image(father.getDisplay(),getImagePath("images/excel.gif")));
			bXLS.setToolTipText("Conversione in formato Excel");
			bDOC = new ToolItem(toolBar, SWT.PUSH);
			bDOC.setImage(new Image(father.getDisplay(),getImagePath("images/word.gif")));
			bDOC.setToolTipText("Conversione in formato Word");
			bTif = new ToolItem(toolBar, SWT.PUSH);
			bTif.setImage(new Image(father.getDisplay(),getImagePath("images/bmp.gif")));
			bTif.setToolTipText("Conversione in formato Tiff");
			bProp = new ToolItem(toolBar, SWT.PUSH);
			bProp.setImage(new Image(father.getDisplay(),getImagePath("toolbarbuttongraphics/general/PageSetup24.gif")));
			bProp.setToolTipText("Proprietà della stampa");
			// A DROP_DOWN item raises Selection both for its body and for its arrow; ComboHandler
			// acts only on the arrow (detail SWT.ARROW).
			cbUtenti = new ToolItem(toolBar1, SWT.DROP_DOWN);   //bottone con menu
			cbUtenti.setText("*CURRENT");
			// The pop-up starts with "*CURRENT" only; ComboHandler adds the server's users after
			// it the first time the arrow is clicked.
			menuUtenti = new Menu(father.getShell(), SWT.POP_UP); //pop-up menu
			MenuItem mnuItem = new MenuItem(menuUtenti, SWT.PUSH);
			mnuItem.setText("*CURRENT");
			mnuItem.addSelectionListener(popupHandler);
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.grabExcessHorizontalSpace = true;
			// Only the main toolbar stretches across the width; toolBar1 keeps its natural size.
			toolBar.setLayoutData(gridData);
	}
	
	
	/**
	 * Carica il menu applicativo
	 *
	 */
	private void loadMenu(Menu menu){
			// One handler serves all the items and tells them apart by comparing the widget with
			// the actionItem fields.
			ActionMenuHandler actionMenuHandler = new ActionMenuHandler();
			
			//menu  File
			if(!called){
				// The File menu, with the properties editor and exit, exists only in standalone
				// mode; a host provides its own.
				file1 =  new MenuItem (menu, SWT.CASCADE);
				file1.setText("File");
				filemenu1= new Menu(menu.getShell(),SWT.DROP_DOWN);
				file1.setMenu(filemenu1);
				actionItem0 = new MenuItem(filemenu1, SWT.PUSH);
				actionItem0.setText("&Proprieta'"+"\tAlt+F1");
				actionItem0.setAccelerator(SWT.ALT | SWT.F1);
				actionItem0.addSelectionListener(actionMenuHandler);
				actionItem15 = new MenuItem(filemenu1, SWT.PUSH);
				actionItem15.setText("&Esci"+"\tALT+F4");
				actionItem15.setAccelerator(SWT.ALT | SWT.F4);
				actionItem15.addSelectionListener(actionMenuHandler);
			}
			
			//menu  Anteprima
			file2 =  new MenuItem (menu, SWT.CASCADE);
			file2.setText("Anteprima");
			filemenu2= new Menu(menu.getShell(),SWT.DROP_DOWN);
			file2.setMenu(filemenu2);
			actionItem1 = new MenuItem(filemenu2, SWT.PUSH);
			actionItem1.setText("&Anteprima PDF"+"\tAlt+p");
			// The text after the tab is only the shortcut label shown in the menu; setAccelerator
			// is what binds the key.
			actionItem1.setAccelerator(SWT.ALT | 'p');
			actionItem1.addSelectionListener(actionMenuHandler);
			actionItem2 = new MenuItem(filemenu2, SWT.PUSH);
			actionItem2.setText("&Anteprima Excel"+"\tAlt+e");
			actionItem2.setAccelerator(SWT.ALT | 'e');
			actionItem2.addSelectionListener(actionMenuHandler);
			actionItem3 = new MenuItem(filemenu2, SWT.PUSH);
			actionItem3.setText("&Anteprima Word"+"\tAlt+w");
			actionItem3.setAccelerator(SWT.ALT | 'w');
			actionItem3.addSelectionListener(actionMenuHandler);
			actionItem4 = new MenuItem(filemenu2, SWT.PUSH);
			actionItem4.setText("&Anteprima Tif"+"\tAlt+t");
			actionItem4.setAccelerator(SWT.ALT | 't');
			actionItem4.addSelectionListener(actionMenuHandler);
			
			//menu  Conversione
			file3 =  new MenuItem (menu, SWT.CASCADE);
			file3.setText("Conversione");
			filemenu3= new Menu(menu.getShell(),SWT.DROP_DOWN);
			file3.setMenu(filemenu3);
			actionItem10 = new MenuItem(filemenu3, SWT.PUSH);
			actionItem10.setText("&Conversione in PDF"+"\tCtrl+p");
			actionItem10.setAccelerator(SWT.CTRL | 'p');
			actionItem10.addSelectionListener(actionMenuHandler);
			actionItem11 = new MenuItem(filemenu3, SWT.PUSH);
			actionItem11.setText("&Conversione in formato Excel"+"\tCtrl+e");
			actionItem11.setAccelerator(SWT.CTRL | 'e');
			actionItem11.addSelectionListener(actionMenuHandler);
			actionItem12 = new MenuItem(filemenu3, SWT.PUSH);
			actionItem12.setText("&Conversione in formato Word"+"\tCtrl+w");
			actionItem12.setAccelerator(SWT.CTRL | 'w');
			actionItem12.addSelectionListener(actionMenuHandler);
			actionItem13 = new MenuItem(filemenu3, SWT.PUSH);
			actionItem13.setText("&Conversione in formato Tif"+"\tCtrl+t");
			actionItem13.setAccelerator(SWT.CTRL | 't');
			actionItem13.addSelectionListener(actionMenuHandler);
			
			//menu modifica
			file4 =  new MenuItem (menu, SWT.CASCADE);
			file4.setText("Modifica");
			filemenu4= new Menu(menu.getShell(),SWT.DROP_DOWN);
			file4.setMenu(filemenu4);
			actionItem5 = new MenuItem(filemenu4, SWT.PUSH);
			actionItem5.setText("&Elimina"+"\tCanc");
			// Delete is bound with no modifier, so pressing it while the window has focus asks to
			// remove the selected spools.
			actionItem5.setAccelerator(SWT.DEL);
			actionItem5.addSelectionListener(actionMenuHandler);
			actionItem8 = new MenuItem(filemenu4, SWT.PUSH);
			actionItem8.setText("&Aggiorna"+"\tF5");
			actionItem8.setAccelerator(SWT.F5);
			actionItem8.addSelectionListener(actionMenuHandler);
			actionItem6 = new MenuItem(filemenu4, SWT.PUSH);
			actionItem6.setText("&Congela/Rilascia"+"\tCtrl+h");
			actionItem6.setAccelerator(SWT.CTRL | 'h');
			actionItem6.addSelectionListener(actionMenuHandler);
			actionItem7 = new MenuItem(filemenu4, SWT.PUSH);
			actionItem7.setText("&Cambia coda di stampa"+"\tCtrl+q");
			actionItem7.setAccelerator(SWT.CTRL | 'q');
			actionItem7.addSelectionListener(actionMenuHandler);
			actionItem9 = new MenuItem(filemenu4, SWT.PUSH);
			actionItem9.setText("&Rispondi Al messaggio"+"\tCtrl+m");
			actionItem9.setAccelerator(SWT.CTRL | 'm');
			actionItem9.addSelectionListener(actionMenuHandler);
			actionItem14 = new MenuItem(filemenu4, SWT.PUSH);
			actionItem14.setText("&Proprieta' della stampa"+"\tAlt+r");
			actionItem14.setAccelerator(SWT.ALT | 'r');
			actionItem14.addSelectionListener(actionMenuHandler);
			
			//menu ordinamento
			file5 =  new MenuItem (menu, SWT.CASCADE);
			file5.setText("Ordina");
			filemenu5= new Menu(menu.getShell(),SWT.DROP_DOWN);
			file5.setMenu(filemenu5);
			// The sort entries follow the table columns in order: Ctrl+1 to Ctrl+9 sort columns 0
			// to 8, and Ctrl+Alt+1 and Ctrl+Alt+2 sort columns 9 and 10, as ActionSortHandler does
			// for header clicks.
			actionItem16 = new MenuItem(filemenu5, SWT.PUSH);
			actionItem16.setText("&Printer file"+"\tCtrl+1");
			actionItem16.setAccelerator(SWT.CTRL | '1'); 
			actionItem16.addSelectionListener(actionMenuHandler);
			actionItem17 = new MenuItem(filemenu5, SWT.PUSH);
			actionItem17.setText("&Lavoro"+"\tCtrl+2");
			actionItem17.setAccelerator(SWT.CTRL | '2'); 
			actionItem17.addSelectionListener(actionMenuHandler);		
			actionItem18 = new MenuItem(filemenu5, SWT.PUSH);
			actionItem18.setText("&Nr.Lavoro"+"\tCtrl+3");
			actionItem18.setAccelerator(SWT.CTRL | '3'); 
			actionItem18.addSelectionListener(actionMenuHandler);
			actionItem19 = new MenuItem(filemenu5, SWT.PUSH);
			actionItem19.setText("&Utente"+"\tCtrl+4");
			actionItem19.setAccelerator(SWT.CTRL | '4'); 
			actionItem19.addSelectionListener(actionMenuHandler);
			actionItem20 = new MenuItem(filemenu5, SWT.PUSH);
			actionItem20.setText("&Data Creaz."+"\tCtrl+5");
			actionItem20.setAccelerator(SWT.CTRL | '5'); 
			actionItem20.addSelectionListener(actionMenuHandler);
			actionItem21 = new MenuItem(filemenu5, SWT.PUSH);
			actionItem21.setText("&Cong"+"\tCtrl+6");
			actionItem21.setAccelerator(SWT.CTRL | '6'); 
			actionItem21.addSelectionListener(actionMenuHandler);
			actionItem22 = new MenuItem(filemenu5, SWT.PUSH);
			actionItem22.setText("&Coda"+"\tCtrl+7");
			actionItem22.setAccelerator(SWT.CTRL | '7'); 
			actionItem22.addSelectionListener(actionMenuHandler);
			actionItem23 = new MenuItem(filemenu5, SWT.PUSH);
			actionItem23.setText("&Nr.Stampa"+"\tCtrl+8");
			actionItem23.setAccelerator(SWT.CTRL | '8'); 
			actionItem23.addSelectionListener(actionMenuHandler);
			actionItem24 = new MenuItem(filemenu5, SWT.PUSH);
			actionItem24.setText("&Dati Utente"+"\tCtrl+9");
			actionItem24.setAccelerator(SWT.CTRL | '9'); 
			actionItem24.addSelectionListener(actionMenuHandler);
			actionItem25 = new MenuItem(filemenu5, SWT.PUSH);
			actionItem25.setText("&Nr Pagina"+"\tCtrl+Alt+1");
			actionItem25.setAccelerator(SWT.CTRL | SWT.ALT | '1'); 
			actionItem25.addSelectionListener(actionMenuHandler);
			actionItem26 = new MenuItem(filemenu5, SWT.PUSH);
			actionItem26.setText("&Messaggio"+"\tCtrl+alt+2");
			actionItem26.setAccelerator(SWT.CTRL | SWT.ALT | '2'); 
			actionItem26.addSelectionListener(actionMenuHandler);
	}
	
	/**
	 * Carica gli eventi sull'interfaccia utente
	 *
	 */
	private void loadEvents(){
			// One ActionHandler serves every push button; the user drop-down has its own handler
			// because only its arrow opens the pop-up.
			ActionHandler actionHandler = new ActionHandler();
			ComboHandler comboHandler = new ComboHandler();
			cbUtenti.addListener(SWT.Selection, comboHandler);
			if(!called)bPref.addListener(SWT.Selection, actionHandler);
			bShow.addListener(SWT.Selection, actionHandler);
			bXLSant.addListener(SWT.Selection, actionHandler);
			bDOCant.addListener(SWT.Selection, actionHandler);
			bTifant.addListener(SWT.Selection, actionHandler);
			bDel.addListener(SWT.Selection, actionHandler);
			bHold.addListener(SWT.Selection, actionHandler);
			bQueue.addListener(SWT.Selection, actionHandler);
			bReload.addListener(SWT.Selection, actionHandler);
			bReply.addListener(SWT.Selection, actionHandler);
			bProp.addListener(SWT.Selection, actionHandler);
			bPDF.addListener(SWT.Selection, actionHandler);
			bXLS.addListener(SWT.Selection, actionHandler);
			bDOC.addListener(SWT.Selection, actionHandler);
			bTif.addListener(SWT.Selection, actionHandler);
	}
	
	/**
	 * Carica la table riempiendola con i dati
	 *
	 */
	private void loadTable(){
			// The table is created on the first call, once sm knows its column count. The rows are
			// appended in sm's order, so table index i is row i of sm, which every action relies
			// on.
			if(table1 == null) createTable();
			for(int i=0;i<sm.getRowCount(); i++){
				TableItem item = new TableItem (table1, SWT.NONE);
				if(i%2 == 0) item.setBackground(colorPari);
				else item.setBackground(colorDispari);
				// Each row is a new array sized to sm's column count, so a row always has as many
				// cells as the table has columns.
				String[] trans = new String[sm.getColumnCount()];
				for(int j=0;j<sm.getColumnCount(); j++){
					// A cell whose value throws, for example a null value calling toString,
					// becomes an empty string and does not stop the row.
					try{
						trans[j]=sm.getValueAt(i,j).toString();
					}catch(Exception e){
						trans[j]="";
					}
				}
				item.setText(trans);
			}
	}
	
	
	
	private void createTable(){
			// MULTI lets the actions loop over several selected rows; FULL_SELECTION lets a click
			// on any cell select the whole row.
			int style = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION;
			table1 = new Table(father, style);
			GridData gridData = new GridData(GridData.FILL_BOTH);
			table1.setLayoutData(gridData);
			table1.setLinesVisible(true);
			table1.setHeaderVisible(true);
			for (int i=0; i<sm.getColumnCount(); i++) {
				TableColumn column = new TableColumn(table1, SWT.NONE);
				
				if(i==10)column.setWidth(175);//messaggio di risposta
				else if (i==5)column.setWidth(40); //Congelato?
				 else column.setWidth(75);
				column.setText(sm.getColumnName(i));
				// Each column gets its own handler; the handler finds which column was clicked by
				// comparing the widget with table1's columns.
				ActionSortHandler actionSortHandler = new ActionSortHandler();
				column.addSelectionListener(actionSortHandler);
			}
	}
	
	
	/**
	 * Effettua il caricamento del file di proprieta'
	 * 
	 */
	private void propertyChanger(){
			// Unlike loadProperty, this passes true and stops the program on any failure. It only
			// refreshes the three connection fields; loadAS is what builds a connection from them.
			try{
				bPDF.setEnabled(true);
				propMgr.loadProperty(true);
				asProp=propMgr.getSysname();   //carico le property di classe
				userProp=propMgr.getUser();
				pwdProp=propMgr.getPassword();
			}catch(Exception e){
				   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
				   mb.setMessage("Errore in fase di gestione proprietà! Impossibile continuare");
				   mb.open();
				   System.exit(0);
			}
	}
	
	/**
	 * When the object is finalized, the connection is closed, with errors ignored, and in
	 * standalone mode the shell is disposed if it is still open.
	 */
	public void finalize() throws Throwable{
		try{		
			if(as400!=null)as400.disconnectAllServices();
		}catch(Exception e){
			
		}
		if(!called && shell!=null && !shell.isDisposed())shell.dispose();
		super.finalize();
	}
	
	
	/**
	 * Metodo di ricaricamento dal server della lista delle stampe
	 *
	 */
	private void reloadPrint(){
			try{
				// The user to list comes from the drop-down text; "*CURRENT" is replaced by the
				// login user from the properties.
				String utente = cbUtenti.getText();
				if(utente.equals("*CURRENT"))sm.setUser(userProp);
				else sm.setUser(utente);
				// The wait cursor is set here and set back to normal on both the success and the
				// error path.
				father.getShell().setCursor(cWait);
				sm.loadSpools(as400);
				if(table1!=null){
					// The old rows must be removed first, because loadTable only appends.
					table1.removeAll();
				}
				loadTable();
				father.getShell().setCursor(cNormal);			
			}catch(Exception e){
				father.getShell().setCursor(cNormal);
				MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
				if(e.getMessage()!=null) mb.setMessage(e.getMessage());
				else mb.setMessage(e.toString());
				mb.open();
			}
	}
	
	/**
	 * Metodo di visualizzazione della stampa
	 *
	 */
	private void showPrint(){
			// Selection indices are row positions in sm, valid because loadTable and sortTable
			// fill the table in sm's order.
			int[] rowc = table1.getSelectionIndices();
			if(rowc.length==0){
				   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_WARNING | SWT.OK);
				   mb.setMessage("Selezionare almeno una stampa");
				   mb.open();
				   return;
			}
			File fileTemp=null;
			try{
				// java.io.tmpdir may or may not end with a separator, so one is added in every
				// case.
				String tempDir = System.getProperty("java.io.tmpdir") + File.separator;
				for(int i=0;i<rowc.length;i++){
					// The file name is the temp directory plus the current milliseconds plus
					// "velaPDF.pdf". With tmpdir "/tmp" and 12345 ms the name is
					// "/tmp/12345velaPDF.pdf". It is built anew for each selected row.
					fileTemp = new File(tempDir+new Date().getTime()+"velaPDF.pdf");
					// Any file already at that name is deleted first so the download starts from
					// nothing.
					if(fileTemp.exists())fileTemp.delete();
					sm.getPcSpoolFile(rowc[i], as400, fileTemp, PrintDocType.PDF,null,null,false,propMgr,father.getShell());
					// One viewer is kept and reused for every preview; it is built with argument
					// 2.
					if(oleView==null){
						oleView = new OLEViewer(father.getShell(), 2);
					}
					// If the shared viewer cannot open the file, a new viewer built with argument
					// 1 is tried once, and its own failure goes to the outer catch.
					try{
						oleView.open(fileTemp);
					}catch(Exception e){
						OLEViewer oleVPDF = new OLEViewer(father.getShell(), 1);
						oleVPDF.open(fileTemp);
					}
					// The preview file is kept while the viewer may still read it and deleted only
					// when the JVM exits.
					if(fileTemp!=null && fileTemp.exists()) fileTemp.deleteOnExit();
				}
			}catch(Exception ex){
				  MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
				  if(ex.getMessage()!=null) mb.setMessage(ex.getMessage());
				  else mb.setMessage(ex.toString());
				  mb.open();
			}
			// The selection is cleared on both success and failure, so the next action starts with
			// nothing selected.
			table1.deselectAll();
	}
	
	/**
	 * Metodo di rimozione della stampa
	 *
	 */
	private void delPrint(){
			int[] rowc = table1.getSelectionIndices();
			if(rowc.length==0){
				   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_WARNING | SWT.OK);
				   mb.setMessage("Selezionare almeno una stampa");
				   mb.open();
				   return;
			}
			// The deletion runs only if the user answers OK; Cancel or closing the box returns
			// without touching the spools.
			MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
			mb.setText("Conferma rimozione stampe");
			mb.setMessage("Si è sicuri di voler rimuovere\nle stampe selezionate?");
			int ans = mb.open();
			if(ans!=SWT.OK)return;
			// Each row is tried on its own; a failure shows a message and the loop moves on to the
			// next row.
			for(int i=0;i<rowc.length;i++){
				try{
					sm.delSpoolFile(rowc[i]);
				}catch(Exception e){
					   mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
					   if(e.getMessage()!=null) mb.setMessage(e.getMessage());
					   else mb.setMessage(e.toString());
					   mb.open();
				}
			}
			// The list is read again from the server so the table shows the new state.
			reloadPrint();
	}
	
	
	/**
	 * Metodo di congelamento della stampa
	 *
	 */
	private void hldPrint(){
			int[] rowc = table1.getSelectionIndices();
			if(rowc.length==0){
				   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_WARNING | SWT.OK);
				   mb.setMessage("Selezionare almeno una stampa");
				   mb.open();
				   return;
			}
			// hldSpoolFile is called for every selected row, and a row that fails only shows its
			// own message.
			for(int i=0;i<rowc.length;i++){
				try{
					sm.hldSpoolFile(rowc[i]);
				}catch(Exception e){
					   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
					   if(e.getMessage()!=null) mb.setMessage(e.getMessage());
					   else mb.setMessage(e.toString());
					   mb.open();
				}
			}
			// The reload shows the new hold state in the table.
			reloadPrint();
	}
	
	
	/**
	 * Metodo di cambiamento della coda di stampa
	 *
	 */
	private void chgQueue(){
			int[] rowc = table1.getSelectionIndices();
			if(rowc.length==0){
				   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_WARNING | SWT.OK);
				   mb.setMessage("Selezionare almeno una stampa");
				   mb.open();
				   return;
			}
			try{
				// The QueueManager is created once for each connection (loadAS drops it when it
				// connects again) and reused on later calls.
				if(qmgr == null) qmgr = new QueueManager(as400);
				OutputQueue outq = null;
				QueueManagerUI qmgui = new QueueManagerUI(qmgr, father.getShell());
				// The dialog returns the chosen queue, or null when it is cancelled; a cancel
				// returns at once, so the list is not reloaded.
				outq = qmgui.open();
				if(outq==null) return;//cancellato
				for(int i=0;i<rowc.length;i++){
					// Every selected spool is moved to the same queue; if one move throws, the
					// rows after it are not moved.
					sm.getSpoolFile(rowc[i]).move(outq);
				}
			}catch(Exception e){
				   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
				   if(e.getMessage()!=null) mb.setMessage(e.getMessage());
				   else mb.setMessage(e.toString());
				   mb.open();
			}	
			reloadPrint();
	}
	
	
	/**
	 * Metodo di visualizzazione della stampa in formato microsoft
	 * 
	 * @param PrintDocType tipo	
	 *
	 */
	private void showMicrosoft(PrintDocType tipo){
			int[] rowc = table1.getSelectionIndices();
			if(rowc.length==0){
				   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_WARNING | SWT.OK);
				   mb.setMessage("Selezionare almeno una stampa");
				   mb.open();
				   return;
			}
			boolean pattern = false;
			// Only Excel asks whether to keep just the detail lines; the answer goes to
			// getPcSpoolFile as pattern.
			if(tipo == PrintDocType.XLS){ //excel
				   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				   mb.setMessage("Convertire solo le righe di dettaglio?");
				   if(mb.open()==SWT.YES) pattern = true;
			}
			File fileTemp=null;
			try{
				String tempDir = System.getProperty("java.io.tmpdir") + File.separator;
				for(int i=0;i<rowc.length;i++){
					// The current milliseconds keep the temp names apart: with 12345 ms the Excel
					// file is "12345velaPDF.xls", Word uses ".rtf" and Tiff uses ".tif".
					String curtime = Long.toString(new Date().getTime());
					if(tipo == PrintDocType.XLS)fileTemp = new File(tempDir+curtime+"velaPDF.xls");
					else if(tipo == PrintDocType.DOC)fileTemp = new File(tempDir+curtime+"velaPDF.rtf");
					else if(tipo == PrintDocType.TIF)fileTemp = new File(tempDir+curtime+"velaPDF.tif");
					if(fileTemp.exists())fileTemp.delete();
					// The conversion can give back several files; only the first is opened, and
					// all of them are set to be deleted when the JVM exits.
					File[] f = sm.getPcSpoolFile(rowc[i], as400, fileTemp, tipo,null,null,pattern,propMgr,father.getShell());
					// The same viewer field as in showPrint, so the PDF and Office previews share
					// one viewer.
					if(oleView==null){
						oleView = new OLEViewer(father.getShell(), 2);
					}
					oleView.open(f[0]);
					for(int i1=0; i1<f.length;i1++){
						if(f[i1] != null && f[i1].exists()) f[i1].deleteOnExit();
					}
				}
			}catch(Exception ex){
				  MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
				  if(ex.getMessage()!=null) mb.setMessage(ex.getMessage());
				  else mb.setMessage(ex.toString());
				  mb.open();
			}
			table1.deselectAll();
	}
	
	
	/**
	 * Metodo di risposta al messaggio di risposta
	 * 
	 *
	 */
	private void replyMsg(){
			// Each selected spool is handled in turn: its message is read, shown in a reply
			// dialog, and answered only if the dialog returns text.
			int[] rowc = table1.getSelectionIndices();
			if(rowc.length==0){
				   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_WARNING | SWT.OK);
				   mb.setMessage("Selezionare almeno una stampa");
				   mb.open();
				   return;
			}
			for(int i=0;i<rowc.length;i++){
				try{
					AS400Message msg = sm.getSpoolFile(rowc[i]).getMessage();
					PrintMessaggeUI pmui = new PrintMessaggeUI(father.getShell());
					String ans = pmui.open(msg.getText());
					// A null answer means the dialog was dismissed, so no reply is sent for that
					// row.
					if(ans!=null) sm.rplySpoolFileMsg(rowc[i], ans);
				}catch(Exception e){
					   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
					   if(e.getMessage()!=null) mb.setMessage(e.getMessage());
					   else mb.setMessage(e.toString());
					   mb.open();
				}
			}
			// The reload shows the spools with their messages answered.
			reloadPrint();
	}
	
	
	/**
	 * Metodo cambiamento proprieta della stampa
	 * 
	 *
	 */
	private void chgProp(){
			int[] rowc = table1.getSelectionIndices();
			if(rowc.length==0){
				   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_WARNING | SWT.OK);
				   mb.setMessage("Selezionare almeno una stampa");
				   mb.open();
				   return;
			}
			for(int i=0;i<rowc.length;i++){
				try{
					// The properties object is edited in place by the dialog and then written back
					// for the same row.
					PrintProperties ppr = sm.getPrintProperties(rowc[i]);
					PrintPropertiesUI ppUI = new PrintPropertiesUI(ppr, father.getShell());
					ppUI.open();
					if(ppr!=null)sm.setPrintProperties(rowc[i],ppr);
				}catch(Exception e){
					   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
					   if(e.getMessage()!=null) mb.setMessage(e.getMessage());
					   else mb.setMessage(e.toString());
					   mb.open();
				}
			}
			// The selection is cleared without reloading, so the columns keep the values read
			// before the change.
			table1.deselectAll();
	}
	
	
	/**
	 * Metodo conversione in file
	 * 
	 * @param PrintDocType type
	 *
	 */
	private void cvtFile(PrintDocType type){
		// Each selected row gets its own save dialog, so converting three rows asks for three file
		// names.
		int[] rowc = table1.getSelectionIndices();
		if(rowc.length==0){
			   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_WARNING | SWT.OK);
			   mb.setMessage("Selezionare almeno una stampa");
			   mb.open();
			   return;
		}
		for(int i=0;i<rowc.length;i++){
			try{
				FileDialog fd = new FileDialog(father.getShell(),SWT.SAVE);
				fd.setText("File da generare");
				String extension="";
				// The extension comes from the document type: PDF gives "pdf", TIF gives "tif",
				// XLS gives "xls" and DOC gives "rtf"; other types leave it empty.
				switch(type){
					case PDF:
						extension="pdf";
						break;
					case TIF:
						extension="tif";
						break;
					case XLS:
						extension="xls";
						break;
					case DOC:
						extension="rtf";
						break;
					default: 							
						break;
				}
				// The name field starts as a mask such as "*.pdf", and the filter limits the list
				// to the same extension.
				fd.setFileName("*."+extension);
				String[] ext={extension};
				fd.setFilterExtensions(ext);
				String fileSelect = fd.open();
				
				// Cancelling any save dialog ends the loop, so the rows after it are not
				// converted.
				if(fileSelect==null) break;
				
				File file = new File(fileSelect);
				// The lower-cased name is tested against the extension: "C:\out\Report.PDF" is
				// kept as it is, while "C:\out\report" becomes "C:\out\report.pdf".
				if(!fileSelect.toLowerCase().endsWith(extension))file = new File(fileSelect+"."+extension);
				if(file.exists()){
					MessageBox mb = new MessageBox(father.getShell(),  SWT.ICON_QUESTION |  SWT.YES | SWT.NO);
					mb.setMessage("Il file esiste già, sovrascriverlo?");
					// Declining to overwrite skips only this row; the loop goes on with the next
					// selected spool.
					if(mb.open()!=SWT.YES)continue;
				}
				
				boolean pattern = false;
				// The detail-lines question is asked again for every Excel row, so each file can
				// get its own answer.
				if(type == PrintDocType.XLS){ //excel
					   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					   mb.setMessage("Convertire solo le righe di dettaglio?");
					   if(mb.open()==SWT.YES) pattern = true;
				}
				// The wait cursor covers only the server download and conversion, not the dialogs
				// before it.
				father.getShell().setCursor(cWait);
				sm.getPcSpoolFile(rowc[i], as400,file, type, null, null,pattern,propMgr,father.getShell());
				father.getShell().setCursor(cNormal);
			}catch(Exception e){
				father.getShell().setCursor(cNormal);
				   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
				   if(e.getMessage()!=null) mb.setMessage(e.getMessage());
				   else mb.setMessage(e.toString());
				   mb.open();
			}
		}
		table1.deselectAll();
	}
	
	
	
	/*
	 * Carica un'immagine dalle risorse del classpath (null in caso di errore)
	 * 
	 */
	private ImageData getImagePath(String filename){
		// The image is loaded through the class loader, so the path is relative to the classpath
		// root. Any failure, such as a missing resource, prints the error and returns null.
		try{
			URL pathShell=null;    //@jve:decl-index=0:
			ClassLoader cl = SpoolUI.class.getClassLoader();
			pathShell =  cl.getResource(filename);
			// try-with-resources closes the stream once ImageData has read it.
			try (InputStream in = pathShell.openStream()) {
				return new ImageData(in);
			}
		}catch(Exception e){
			System.out.println(e.toString());
			return null;
		}
	}
	
	
	
	/*
	 * Metodo di ordinamento per ordine di stampa 
	 * 
	 * @param PrintSortOrder pos
	 */
	private void sortTable(PrintSortOrder pos){
		// The list is sorted in sm and the table is rebuilt from it, so table indices stay in line
		// with sm's rows without another server call.
		sm.sort(pos);
		table1.removeAll();
		loadTable();
	}
	
	/** 
	 * Chiusura applicazione (nulla)
	 * 
	 * (non-Javadoc)
	 * @see com.pelladex.common.container.interfaces.VelaApps#appClose()
	 */
	public boolean appClose() {
		// Closing always succeeds. The connection is closed here; colours, cursors and images
		// when the host disposes the composite.
		try{
			if(as400!=null)as400.disconnectAllServices();
		}catch(Exception e){
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelladex.common.container.interfaces.VelaApps#appLoad(org.eclipse.swt.widgets.Composite, com.pelladex.common.business.PropertyManager)
	 */
	public Composite appLoad(Composite composite, PropertyManager props) {
		//caricata da un'applicazione contenitore
		father = new Composite(composite, SWT.NONE);
		// In hosted mode father is created inside the host composite and fills it; initShell is
		// never run.
		GridData gd = new GridData(GridData.FILL_BOTH);
		father.setLayoutData(gd);
		GridLayout layout = new GridLayout(1,false);
		father.setLayout(layout);
		propMgr = props;
		// called must be true before init, so that loadUI, loadToolBar, loadEvents and
		// loadProperty take their hosted paths.
		called=true;
		init();
		return father;
	}

	/**
	 * The host can swap the properties: they are read again, the connection is rebuilt and the
	 * list reloaded. The result is true even when these steps fail, since each step shows its own
	 * errors.
	 */
	public boolean appRestart(PropertyManager props) {
		propMgr = props;
		//ricarico la propriets
		loadProperty();
		loadAS();
		reloadPrint();
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelladex.common.container.interfaces.VelaApps#getAppName()
	 */
	public String getAppName() {
		// Name shown by the host, built from the same version string as the window title.
		return "V.P.M. "+version;
	}

	/**
	 * Lets the host place the Anteprima, Conversione, Modifica and Ordina menus in its own bar;
	 * called is already true by then, so the File menu is left out.
	 */
	public boolean setMenu(Menu menu) {
		loadMenu(menu);
		return true;
	}
		
	
	//------------------------------------------------------------------
	//-----------------------CLASSI INTERNE-----------------------------
	//------------------------------------------------------------------
	/*
	 * Gestione dei Sort direttamente dalle colonne
	 * 
	 */
	public  class ActionSortHandler implements SelectionListener {
		public ActionSortHandler() {
			super();
		}

		public void widgetSelected(SelectionEvent e) {
					// Column i maps to the sort order of the matching "Ordina" menu entry, from
					// printEN for column 0 to messageEN for column 10; a click on any other widget
					// does nothing.
					if(e.widget == table1.getColumn(0)) sortTable(PrintSortOrder.printEN);
					else if(e.widget == table1.getColumn(1))sortTable(PrintSortOrder.jobEN);
					else if(e.widget == table1.getColumn(2))sortTable(PrintSortOrder.jobNumberEN);
					else if(e.widget == table1.getColumn(3))sortTable(PrintSortOrder.userEN);
					else if(e.widget == table1.getColumn(4))sortTable(PrintSortOrder.dateEN);
					else if(e.widget == table1.getColumn(5))sortTable(PrintSortOrder.holdEN);
					else if(e.widget == table1.getColumn(6))sortTable(PrintSortOrder.queueEN);
					else if(e.widget == table1.getColumn(7))sortTable(PrintSortOrder.printNumberEN);
					else if(e.widget == table1.getColumn(8))sortTable(PrintSortOrder.dataEN);
					else if(e.widget == table1.getColumn(9))sortTable(PrintSortOrder.pageEN);
					else if(e.widget == table1.getColumn(10))sortTable(PrintSortOrder.messageEN);
		}

		public void widgetDefaultSelected(SelectionEvent e) {}
	}//fine classe ActionSortHandler
	
	
	
	/*
	 * Gestore Actions
	 * 
	 */
	class ActionHandler implements Listener {
		public void handleEvent(Event event){
			              // The widget is compared by identity with each button field. In hosted
			              // mode bPref is null, so the first test never matches.
			              if(event.widget==bPref)propertyChanger();
			              else if(event.widget==bShow)showPrint();
			              else if(event.widget==bXLSant)showMicrosoft(PrintDocType.XLS);
			              else if(event.widget==bDOCant)showMicrosoft(PrintDocType.DOC);
			              else if(event.widget==bTifant)showMicrosoft(PrintDocType.TIF);
			              else if(event.widget==bDel)delPrint();
			              else if(event.widget==bHold)hldPrint();
			              else if(event.widget==bQueue)chgQueue();
			              else if(event.widget==bReload)reloadPrint();
			              else if(event.widget==bReply)replyMsg();
			              else if(event.widget==bProp)chgProp();
			              else if(event.widget==bPDF)cvtFile(PrintDocType.PDF);
			              else if(event.widget==bXLS)cvtFile(PrintDocType.XLS);
			              else if(event.widget==bDOC)cvtFile(PrintDocType.DOC);
			              else if(event.widget==bTif)cvtFile(PrintDocType.TIF);
		}
	}//fine classe ActionHandler
	
	
	/*
	 * Gestore Actions dei menu
	 * 
	 */
	class ActionMenuHandler implements SelectionListener {
				
		public ActionMenuHandler(){}
		
		public void widgetSelected(SelectionEvent event){
			// Each branch matches the toolbar button with the same action, so both paths run the
			// same method.
			if(event.widget==actionItem0)propertyChanger();                         
		    else if(event.widget==actionItem1)showPrint();
		    else if(event.widget==actionItem2)showMicrosoft(PrintDocType.XLS);
		    else if(event.widget==actionItem3)showMicrosoft(PrintDocType.DOC);
		    else if(event.widget==actionItem4)showMicrosoft(PrintDocType.TIF);
		    else if(event.widget==actionItem5)delPrint();
		    else if(event.widget==actionItem6)hldPrint();
		    else if(event.widget==actionItem7)chgQueue();
		    else if(event.widget==actionItem8)reloadPrint();
		    else if(event.widget==actionItem9)replyMsg();
		    else if(event.widget==actionItem10)cvtFile(PrintDocType.PDF);
		    else if(event.widget==actionItem11)cvtFile(PrintDocType.XLS);
		    else if(event.widget==actionItem12)cvtFile(PrintDocType.DOC);
		    else if(event.widget==actionItem13)cvtFile(PrintDocType.TIF);
		    else if(event.widget==actionItem14)chgProp();
		    else if(event.widget==actionItem15){
		    	// Exit from the menu ends the JVM at once, without the confirmation that
		    	// ShellHandler asks when the window is closed.
		    	System.exit(0);
		    }else if(event.widget==actionItem16)sortTable(PrintSortOrder.printEN);
		    else if(event.widget==actionItem17)sortTable(PrintSortOrder.jobEN);
		    else if(event.widget==actionItem18)sortTable(PrintSortOrder.jobNumberEN);
		    else if(event.widget==actionItem19)sortTable(PrintSortOrder.userEN);
		    else if(event.widget==actionItem20)sortTable(PrintSortOrder.dateEN);
		    else if(event.widget==actionItem21)sortTable(PrintSortOrder.holdEN);
		    else if(event.widget==actionItem22)sortTable(PrintSortOrder.queueEN);
		    else if(event.widget==actionItem23)sortTable(PrintSortOrder.printNumberEN);
		    else if(event.widget==actionItem24)sortTable(PrintSortOrder.dataEN);
		    else if(event.widget==actionItem25)sortTable(PrintSortOrder.pageEN);
		    else if(event.widget==actionItem26)sortTable(PrintSortOrder.messageEN);
		}
		public void widgetDefaultSelected(SelectionEvent e) {}
	}//fine classe ActionMenuHandler
	
	
	
	/*
	 * Gestore ComboItem 
	 * 
	 */
	class ComboHandler implements Listener  {
		public void handleEvent(Event event){
			  // Only a click on the arrow opens the menu; a click on the item's body has no
			  // effect.
			  if(event.detail==SWT.ARROW){
			    // The user list is fetched from the server once, on the first arrow click, and
			    // appended after "*CURRENT". Later clicks reuse the menu, or ask again after a failure.
			    if(asUsers==null) loadMenu();
			    // The menu is placed under the item: its bounds are relative to the toolbar, so
			    // the bottom-left corner is turned into display coordinates.
			    Rectangle rect = cbUtenti.getBounds();
			    Point pt = new Point(rect.x, rect.y + rect.height);
			    pt =  toolBar.toDisplay(pt);
			    menuUtenti.setLocation(pt.x, pt.y);
			    menuUtenti.setVisible(true);
			  }
		}
		
		private void loadMenu(){
			   // With no connection there is no list to read, and asUsers stays null so the next
			   // click tries again.
			   if(as400==null)return;
			   try{
				  // Each user on the server becomes a menu item sharing popupHandler, which shows
				  // that user's spools when chosen.
				  asUsers = new UserList(as400);
				  Enumeration<User> enume = asUsers.getUsers();
				  while(enume.hasMoreElements()){
					 User u = enume.nextElement();
					 MenuItem mnuItem = new MenuItem(menuUtenti, SWT.PUSH);
					 mnuItem.setText(u.getName());
					 mnuItem.addSelectionListener(popupHandler);
				  }
			   }catch(Exception e){
				   // the list is asked again at the next click
				   asUsers = null;
				   MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
				   if(e.getMessage()!=null) mb.setMessage(e.getMessage());
				   else mb.setMessage(e.toString());
				   mb.open();
			   }
		}
	}//fine classe ComboHandler
	
	
	/*
	 * Gestore Popup Menu
	 * 
	 */
	class PopupHandler implements SelectionListener {
		public void widgetDefaultSelected(SelectionEvent e){}
		public void widgetSelected(SelectionEvent e){
			// The wait cursor is set before the reload, and reloadPrint sets it back to normal
			// whether it succeeds or fails.
			father.getShell().setCursor(cWait);
			MenuItem mi = (MenuItem) e.widget;
			// The chosen name becomes the drop-down text, which reloadPrint reads to pick the
			// user.
			cbUtenti.setText(mi.getText());
			reloadPrint();
		}
	}//fine classe PopupHandler
 
	
	/*
	 * Gestore di shell
	 * 
	 */
	class ShellHandler implements ShellListener  {
		public void shellActivated(ShellEvent arg0) {}
		public void shellClosed(ShellEvent arg0) {
			// Closing the window asks for confirmation; Cancel sets doit to false so the shell
			// stays open, and OK ends the JVM.
			MessageBox mb = new MessageBox(father.getShell(),  SWT.ICON_QUESTION |  SWT.OK | SWT.CANCEL);
			mb.setText("Conferma chiusura");
			mb.setMessage("Sei sicuro di voler uscire?");
			int res = mb.open();
			if(res==SWT.CANCEL) {
				arg0.doit=false;
				return;
			}
			System.exit(0);
		}
		public void shellDeactivated(ShellEvent arg0) {}
		public void shellDeiconified(ShellEvent arg0) {}
		public void shellIconified(ShellEvent arg0) {}
	}//fine classe ShellHandler
	
}  //  @jve:decl-index=0:visual-constraint="5,-7"
