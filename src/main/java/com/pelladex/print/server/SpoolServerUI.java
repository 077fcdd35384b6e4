/*
 * Runs a desktop window and system-tray icon that watch a print server thread and carry out its
 * print requests. The constructor builds the SWT shell, loads the connection properties, opens the
 * SQL log and starts PrintNetServer as a daemon thread, then blocks in the SWT event loop until
 * the shell is disposed. The server reports back through printNetEvent, which moves the tray icon
 * between idle, working and error and adds a row to the log table. It also reports through
 * printPDFEvent, which prints a file either with OLEPrinter or with a configured shell command.
 * The AS400 connection is built on demand from the loaded properties whenever getAs400 finds none
 * connected.
 */
package com.pelladex.print.server;

import com.ibm.as400.access.AS400;
import com.pelladex.common.OLE.OLEPrinter;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.events.PrintNetEvent;
import com.pelladex.print.events.PrintPDFEvent;
import com.pelladex.print.interfaces.PrintEventListener;
import com.pelladex.print.interfaces.PrintPDFListener;
import com.pelladex.print.logs.SQLLog;
import com.pelladex.print.network.PrintNetServer;

import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import snoozesoft.systray4j.SysTrayMenu;
import snoozesoft.systray4j.SysTrayMenuEvent;
import snoozesoft.systray4j.SysTrayMenuIcon;
import snoozesoft.systray4j.SysTrayMenuItem;
import snoozesoft.systray4j.SysTrayMenuListener;

/**
 * @(#) SpoolServerUI.java
 * Classe per la gestione dell'interfaccia grafica principale.
 *
 */

public class SpoolServerUI implements PrintEventListener , SelectionListener, PrintPDFListener, SysTrayMenuListener
{
	private static final long serialVersionUID = 1L;
	public static int WIDTH =700;
	public static int HEIGHT = 450;
	private String asProp = null;
	private String userProp = null;
	private String pwdProp = null;
	private String printCommand = null;
	/**
	 * Stays 0 until loadProperty or propertyChanger reads the port from the property manager.
	 */
	private int serverPort = 0;

	private AS400 as400 = null;

	private Shell shell = null;
	private Display display = null;
	private PropertyManager propMgr = null;
	private Table table1 = null;

	private PrintNetServer pns = null;
	private Color colorErr = null;
	private boolean verbose = false;
	private Button isVerbose = null;

	private SQLLog sqlLog = null;
	
	private SysTrayMenu menu = null;
	/**
	 * Indexes 0, 1 and 2 mean idle, working and error, in the same order as toolTips.
	 */
	private SysTrayMenuIcon[] icons = null;
	private static String[] toolTips = new String[]{
		"Vela Print Server\nStato Inattivo",
		"Vela Print Server\nElaborazione in Corso",
		"Vela Print Server\nTrovato Errore!!!!"};

	/**
	 * Avvio dell'applicazione.
	 */
	public static void main(String[] args) {
		// The only argument checked is the first one, and only the exact word "verbose" turns on
		// verbose server logging.
		if(args.length>0 && args[0].equals("verbose"))
			new SpoolServerUI(true);
		else
			new SpoolServerUI(false);
	}

	/**
	 * Costruttore.
	 */
	public SpoolServerUI(boolean verbose)
	{
		this.verbose=verbose;
		init();
		// The constructor does not return until the window is disposed, and that happens only
		// through SWT; the exit paths call System.exit instead.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
			}
			display.dispose();
	}

	/**
	 * Carica le proprietà
	 */
	private void loadProperty(){
		try{
			// Unlike propertyChanger, a failure here only shows the message, so the fields may
			// stay null; loadAS later asks for them again.
			propMgr.loadProperty(false);
			asProp=propMgr.getSysname();
			userProp=propMgr.getUser();
			pwdProp=propMgr.getPassword();
			serverPort = propMgr.getPrintPort();
			printCommand = propMgr.getPrintString();
		}catch(Exception e){
			MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
			if(e.getMessage()!=null)
				mb.setMessage(e.getMessage());
			else
				mb.setMessage(e.toString());
			mb.open();
		}
	}

	/**
	 * inizializza l'oggetto as400, richiedendo le proprietà se non impostate
	 */
	private void loadAS(){
		try {
			// An empty password or user still passes this check; only an empty system name counts
			// as missing.
			if(asProp == null || userProp==null || pwdProp==null ||
			   asProp.equals("")){
				MessageBox mb = new MessageBox(shell,SWT.ICON_INFORMATION|SWT.OK);
				mb.setMessage("Non sono state settate in modo corretto le propriet\u00e0\n cliccare su Ok per impostarle");
				mb.open();
				propertyChanger();
			}
			// The old connection's services are closed before it is replaced, and any error from
			// that is ignored so the reconnect still happens.
			try{
				if(as400 != null)
					as400.disconnectAllServices();
			}catch(Exception e1){}
			as400=new AS400(asProp, userProp, pwdProp);
		} catch (Exception e) {
			MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
			if(e.getMessage()!=null)
				mb.setMessage(e.getMessage());
			else
				mb.setMessage(e.toString());
			mb.open();
		}
	}

    /**
     * Forzo una riconnessione all'AS400
     */
    public synchronized void reloadAS() throws Exception
    {
		// Unlike loadAS, this never prompts for properties and passes its exceptions on to the
		// caller.
		if(as400 != null)
			as400.disconnectAllServices();
		as400=new AS400(asProp, userProp, pwdProp);
    }

	/**
	 * Funzione di inizializzazione commponent di SWT
	 */
	private void loadUI(){
		colorErr = new Color(shell.getDisplay(),255, 0, 0);

		shell.setImage(new Image(display,getImagePath("images/server.gif")));

		// The PropertyManager is created here, so loadUI must run before loadProperty and loadLog,
		// which both use propMgr.
		propMgr = new PropertyManager(shell);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		shell.setLayout(layout);

        isVerbose = new Button(shell,SWT.CHECK);
        isVerbose.setText("log verbose");
        isVerbose.addSelectionListener(this);
		createTable();
		createMenu();

		shell.addShellListener(new ShellHandler());
	}

	/**
	 * initialize the system tray menu
	 */
	private void createMenu(){
		/* create the icons */

		icons = new SysTrayMenuIcon[3];
		icons[0] = new SysTrayMenuIcon("icons/serveri");
		icons[1] = new SysTrayMenuIcon("icons/serverw");
		icons[2] = new SysTrayMenuIcon("icons/servere");
		/* add listener to the icons */
		icons[0].addSysTrayMenuListener(this);
		icons[1].addSysTrayMenuListener(this);
		icons[2].addSysTrayMenuListener(this);

		SysTrayMenuItem itemExit = new SysTrayMenuItem("Uscita", "uscita");
		itemExit.addSysTrayMenuListener(this);

         /* create the menu */
        menu = new SysTrayMenu(icons[0], toolTips[0]);

		menu.addItem(itemExit);
	}

	/**
	 * Richiede e setta le proprietà tramite il PropertyManager
	 */
	private void propertyChanger(){
		try{
			// If this fails, the program cannot go on without properties, so it shows an error and
			// ends the whole process.
			propMgr.loadProperty(true);
			asProp=propMgr.getSysname();
			userProp=propMgr.getUser();
			pwdProp=propMgr.getPassword();
			serverPort = propMgr.getPrintPort();
		}catch(Exception e){
			MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
			mb.setMessage("Errore in fase di gestione propriet\u00e0! Impossibile continuare");
			mb.open();
			System.exit(0);
		}
	}

    /**
     * Metodo di chiusura pulita di tutto
     */
	public void finalize() throws Throwable
	{
		try{
			if(as400 != null)
				as400.disconnectAllServices();
		}catch(Exception e){};
		// The shell is disposed only if it still exists, so the SWT loop in the constructor can
		// end.
		if(shell!=null && !shell.isDisposed())
			shell.dispose();
		super.finalize();
	}

	/**
	 * funzione di inizializzazione component di SWT
	 */

	private void init(){
		Display.setAppName("Vela Print Server Manager");
		display = new Display();
		shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
		shell.setText("Vela Print Server Manager");
		shell.setSize(WIDTH, HEIGHT);

		// The order matters: loadUI creates propMgr, loadProperty fills in the fields, loadLog
		// needs propMgr, and loadServer starts a thread that may call back into this object at
		// once.
		loadUI();
		loadProperty();
		loadLog();
		loadServer();

		shell.open();
		// The shell is opened and then hidden straight away, so the program starts in the tray; a
		// double-click on the icon shows the window.
		shell.setVisible(false);
	}

	/**
	 * Crea un'istanza di SQLLog legato alla tabella di logging
	 */
	private void loadLog() {
		try {
			sqlLog = new SQLLog(propMgr);
		} catch (Exception e) {
			MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
			if(e.getMessage()!=null)
				mb.setMessage(e.getMessage());
			else
				mb.setMessage(e.toString());
			mb.open();
			// With no log, later code checks sqlLog for null and carries on with just the
			// on-screen table.
			sqlLog = null;
		}
	}

	/**
	 * avvia il PrintNetServer come thread daemon
	 */
	private void loadServer(){
					pns = new PrintNetServer(this,verbose);
					// As a daemon thread, the server does not keep the JVM alive after the UI
					// exits.
					pns.setDaemon(true);
					pns.start();
	}

	/**
	 * ritorna la porta del server socket
	 * @return int La porta di connessione al server socket
	 */
	public int getServerPort(){
		return serverPort;
	}

	///PRINT NET EVENT INTERFACE///

    /**
     * Aggiorna icona e tooltip della SysTray e aggiunge l'evento alla tabella dei log
     */

	public void printNetEvent(PrintNetEvent pne) {
		final String logT = pne.getSource().toString();
		// Here && binds tighter than ||. A row is an error if it starts with "Destinatario:" and
		// lacks the success text, or if it ends with "- 500".
		if(logT.startsWith("Destinatario:") && !logT.contains("Messaggio inviato correttamente") || logT.endsWith("- 500")){
			menu.setIcon(icons[2]);
			menu.setToolTip(toolTips[2]);
		}else if(!menu.getToolTip().equals(toolTips[2]) && logT.contains("Apertura connessione con host")){
			menu.setIcon(icons[1]);
			menu.setToolTip(toolTips[1]);
		}else if(!menu.getToolTip().equals(toolTips[2]) && logT.contains(" Fine connessione con host")){
			menu.setIcon(icons[0]);
			menu.setToolTip(toolTips[0]);
		}
		// The icon changes on the calling thread, but the table row must be created on the UI
		// thread. syncExec blocks the caller until the row has been added.
		display.syncExec(new Runnable()
		{
		    public void run()
		    {
				TableItem item= new TableItem(table1,SWT.NONE);
			    item.setText(logT);
			    // This repeats the error test from above, so error rows are painted with colorErr.
			    if((logT.startsWith("Destinatario:") && !logT.contains("Messaggio inviato correttamente")) || logT.endsWith("- 500"))
			    	item.setBackground(colorErr);
		    }
		});
	}

	/**
	 * Classe di gestione dell'evento di shell, in fase di chiusura si chiede
	 * conferma, si chiude il db di log e si interrompe il server
	 */
	class ShellHandler implements ShellListener{
		public void shellActivated(ShellEvent event) {}

		public void shellClosed(ShellEvent event) {
			MessageBox mb= new MessageBox(shell,SWT.ICON_QUESTION|SWT.OK|SWT.CANCEL);
			mb.setText("Conferma chiusura");
			mb.setMessage("Attenzione, chiudendo il programma verr\u00e0 perso il log degli eventi, continuare?");
			int res=mb.open();
			if(res==SWT.CANCEL){
				// Setting doit to false cancels the close and keeps the window open.
				event.doit=false;
			}
			else {
				try{
					if(sqlLog!=null)
						sqlLog.closeDB();
				}catch(Exception e){}
				try{
					// Interrupting the daemon thread and closing the log happen before the exit,
					// so both get a chance to shut down.
					if(pns!=null && pns.isAlive())
						pns.interrupt();
				}catch(Exception e2){}
				System.exit(0);
			}
		}
		public void shellDeactivated(ShellEvent event) {}
		public void shellDeiconified(ShellEvent event) {}
		public void shellIconified(ShellEvent event) {}
	}

	public AS400 getAs400() {
		// The connection is rebuilt whenever it is missing or has dropped, which may open the
		// property dialog through loadAS.
		if(as400 == null || !as400.isConnected()){
			loadAS();
		}
		return as400;
	}

	/**
	 * Carica l'imageData dal classpath
	 * @param filename : nome dell'immagine, compreso di path ed
	 * 					 estensione
	 * @return ImageData
	 */
	private ImageData getImagePath(String filename){
		try{
			URL pathShell=null;
			ClassLoader cl=SpoolServerUI.class.getClassLoader();
		    pathShell=cl.getResource(filename);
			// If the resource is not found, the exception is caught, its text is printed, and null
			// is returned in place of image data.
			return new ImageData(pathShell.openStream());
		}catch(Exception e){System.out.println(e.toString());return null;}
	}

	/**
	 * Crea la lista con i log degli eventi
	 */
	private void createTable(){
	    int style = SWT.MULTI | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;
        table1 = new Table (shell, style);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        table1.setLayoutData(gridData);
        table1.setLinesVisible (true);
        table1.setHeaderVisible (true);
        TableColumn column = new TableColumn (table1, SWT.NONE);
        // At 900 pixels the column is wider than the 700-pixel shell, so long log lines scroll
        // sideways.
        column.setWidth(900);
        column.setText ("Evento log");
	}

	/**
	 * Attiva o disattiva il log verbose del server
	 */
	public void widgetSelected(SelectionEvent event) {
		// The check box state is pushed to the running server thread, which loadServer always
		// starts before the event loop begins.
		verbose= isVerbose.getSelection();
		pns.setVerbose(verbose);
	}

	public void widgetDefaultSelected(SelectionEvent event) {}

	public void printPDFEvent(PrintPDFEvent evt) {
		final File file = (File)evt.getSource();
		// A blank or missing print command makes OLEPrinter print the file. It is built on the UI
		// thread because it needs the shell.
		if(printCommand == null || printCommand.trim().equals("")){
		    display.syncExec(new Runnable(){

		    	public void run()
		    	{
					try{
					    OLEPrinter olePrint = new OLEPrinter(shell,1);
					    olePrint.open(file,false);
					}catch(Exception e)
					{
					    e.printStackTrace();
					}
		    	}
		    });
		}else{
			try{
			String osName = System.getProperty("os.name");
			String command=null;
			if (osName.equals("Windows 95") || osName.equals("Windows 98") || osName.equals("Windows ME"))
			  command = "command.com start /C ";
			else
			  command = "cmd start /C ";
			// For a command "prn" and the file C:\a.pdf on NT-family Windows, this builds: cmd
			// start /C "prn "C:\a.pdf"".
			command=command+"\""+printCommand+" "+"\""+file.getPath()+"\"\"";
			Runtime.getRuntime().exec(command);
			}catch(Exception e){
				// il comando di stampa non parte: l'errore va all'icona, alla tabella e al log
				PrintNetEvent pne = new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) +
						" Errore comando di stampa " + printCommand + " " + file.getPath() + " " + e + " - 500");
				// The " - 500" suffix makes printNetEvent treat this as an error, setting the
				// error icon and a red table row. The same event then goes to the SQL log.
				printNetEvent(pne);
				if(sqlLog!=null)
					sqlLog.printNetEvent(pne);
			}
		}
	}

	public PropertyManager getPropMgr() {
		return propMgr;
	}

	public SQLLog getSqlLog() {
		return sqlLog;
	}

	public void menuItemSelected(SysTrayMenuEvent e)
	{
		// The tray exit ends the process at once, without the confirmation dialog or the log and
		// server shutdown done in shellClosed.
		if(e.getActionCommand().equals("uscita")){
          System.exit( 0 );
		}
	}

	public void iconLeftClicked(
     SysTrayMenuEvent e )
	{}

	public void iconLeftDoubleClicked(
     SysTrayMenuEvent e )
	{
	    // Tray callbacks do not arrive on the SWT thread, so the visibility toggle is run through
	    // syncExec.
	    display.syncExec(new Runnable(){
	    	public void run()
	    	{
	    		try{
					if(shell.isVisible())
						shell.setVisible(false);
					else
					    shell.setVisible(true);
	    		}catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    	}
	    });
	}
}
