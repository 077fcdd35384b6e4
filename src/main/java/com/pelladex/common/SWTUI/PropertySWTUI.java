/*
 * Shows a modal SWT dialog that lets the user edit a caller-supplied Properties object across six
 * pages picked from a tree. open() builds the shell, loadUI() creates the widgets and fills them
 * from the properties, and then an event loop blocks until the shell is disposed. widgetSelected()
 * is the single listener for the toolbar, the two "Cerca" buttons and the tree. Either save button
 * copies every field back into the same Properties instance and closes the dialog. "Salva con
 * nome" first asks for a file under the user's .vela directory; open() then returns that file's
 * name, and null in every other case.
 */
package com.pelladex.common.SWTUI;

import com.pelladex.common.business.PropertyManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Acts as its own SelectionListener, so every widget event lands in widgetSelected(), which tells
 * the sources apart by comparing getSource() against the widget fields.
 */
public class PropertySWTUI extends Dialog implements SelectionListener{
	/**
	 * Used only for the shell size; the pages start at x 170 and are 300 wide, ending at 470,
	 * which fits inside this width.
	 */
	public static int WIDTH=487;
	public static int HEIGHT=385;
	private Label lDescription=null;
	private Label lSysNam=null;
	private Label lUser=null;
	private Label lPwd=null;
	private Label lCurlib=null;
	private Label lJDBCConnectionString=null;
	private Label lRDBMSType=null;
	private Label lKey=null;
	private Label lKeyPrint=null;
	private Label lPort=null;
	private Label lPrintPort=null;
	private Label lViewPort=null;
	private Label lViewPort1=null;
	private Label lRepository=null;
	private Label lViewServer=null;
	private Label lViewServer1=null;
	private Label lSavePort=null;
	private Label lSavePath=null;
	private Label lSaveStart=null;
	private Label lSaveEnd=null;
	private Label lSaveDays=null;
	private Label lPrintString=null;
	private Label lMailTimeout=null;
	private Label lServer=null;
	private Label lServerPort=null;
	private Text tDescription=null;
	private Text tSysNam=null;
	private Text tUser=null;
	private Text tPwd=null;
	private Text tCurlib=null;
	private Text tJDBCConnectionString=null;
	private Button bRDBMSType=null;
	private Button bRDBMSType1=null;
	private Button bRDBMSType2=null;
	private Text tKey=null;
	private Text tKeyPrint=null;
	private Text tPort=null;
	private Text tPrintPort=null;
	private Text tMailTimeout=null;
	private Text tViewPort=null;
	private Text tViewPort1=null;
	private Text tRepository=null;
	private Text tViewServer=null;
	private Text tViewServer1=null;
	private Text tSavePort=null;
	private Text tSavePath=null;
	private Text tSaveStart=null;
	private Text tSaveEnd=null;
	private Text tSaveDays=null;
	private Text tPrintString=null;
	private Text tServer=null;
	private Text tServerPort=null;
	private Button bShare=null;
	private Button bFind=null;
	private Button bFind1=null;
	private ToolItem bOk=null;
	private ToolItem bSave=null;
	private ToolBar  toolBar=null;
	/**
	 * The caller's Properties, kept by reference: loadUI() reads it, and the save path in
	 * widgetSelected() overwrites its keys in place, so the caller sees the edits without any
	 * copy.
	 */
	private Properties pr=null;
	private Shell shell=null;
	private Tree tree=null;
	private TreeItem item0=null;
	private TreeItem item1=null;
	private TreeItem item2=null;
	private TreeItem item3=null;
	private TreeItem item4=null;
	private TreeItem item5=null;
	private Composite comp0=null;
	private Composite comp1=null;
	private Composite comp2=null;
	private Composite comp3=null;
	private Composite comp4=null;
	private Composite comp5=null;
	/**
	 * Stays null unless a "Salva con nome" completes; then it holds only the file name
	 * (File.getName()), without the directory.
	 */
	private String newFile=null;
	/**
	 * Only stores the arguments; no widget exists until open() is called.
	 */
	public PropertySWTUI(Properties pr,Shell shlParent) {
		super(shlParent);
		this.pr = pr;
		}
	/**
	 * The title is set before the shell is created because shell.setText(getText()) copies it.
	 * loadUI() needs the shell, so it must run after the shell is created. Returns newFile once
	 * the shell is disposed, either by a save or by closing the window.
	 */
	public String open() {
		setText("Proprietà");
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setSize(WIDTH, HEIGHT);
		loadUI();
		shell.open();
		Display display = parent.getDisplay();
		// Standard SWT modal loop: dispatches events and sleeps when idle, ending only when
		// widgetSelected() or the window frame disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
			}
		return newFile;
		}
	private void loadUI() {
	
		toolBar= new ToolBar(shell,SWT.FLAT);
		bOk= new ToolItem(toolBar,SWT.PUSH);
		bOk.setToolTipText("Salva parametri");
		bOk.addSelectionListener(this);
		// Both toolbar images are read from the classpath through getImagePath(), not from the
		// file system.
		bOk.setImage(new Image(shell.getDisplay(),getImagePath("images/save.gif")));
		bSave= new ToolItem(toolBar,SWT.PUSH);
		bSave.setToolTipText("Salva con nome");
		bSave.addSelectionListener(this);
		bSave.setImage(new Image(shell.getDisplay(),getImagePath("images/saveAs.gif")));
		// SWT images hold native resources that the garbage collector does not free, so the two
		// toolbar images are disposed explicitly when the shell goes away.
		shell.addListener(SWT.Dispose, e -> { bOk.getImage().dispose(); bSave.getImage().dispose(); });
		toolBar.setBounds(10,5,80,40);
		// The item texts set below double as page keys: widgetSelected() compares them literally,
		// so renaming an item means changing the matching string there too.
		tree= new Tree(shell,SWT.MULTI|SWT.BORDER );
		tree.setSize(150,300);tree.setLocation(10,45);
		item0 = new TreeItem (tree, 0);
		item0.setText("Generale");
		item1 = new TreeItem (tree, 0);
		item1.setText("Extender");
		item2 = new TreeItem (tree, 0);
		item2.setText("Print");
		item3 = new TreeItem (tree, 0);
		item3.setText("IntView");
		item4 = new TreeItem (tree, 0);
		item4.setText("Save");
		item5 = new TreeItem (tree, 0);
		item5.setText("Server");
		tree.setSelection(item0);
		
		// All six pages share the same bounds. Only the page of the selected item is visible: at
		// the start "Generale", then the one set on a tree selection.
		comp0 = new Composite(shell, SWT.BORDER);comp0.setBounds(170,45,300,300);
		comp1 = new Composite(shell, SWT.BORDER);comp1.setBounds(170,45,300,300);
		comp2 = new Composite(shell, SWT.BORDER);comp2.setBounds(170,45,300,300);
		comp3 = new Composite(shell, SWT.BORDER);comp3.setBounds(170,45,300,300);
		comp4 = new Composite(shell, SWT.BORDER);comp4.setBounds(170,45,300,300);
		comp5 = new Composite(shell, SWT.BORDER);comp5.setBounds(170,45,300,300);
		comp1.setVisible(false);comp2.setVisible(false);comp3.setVisible(false);comp4.setVisible(false);comp5.setVisible(false);
		
		// A label's page is decided only by its parent composite, so the order of creation here
		// doesn't matter, but the parent must match the field's page.
		lDescription= new Label(comp0,SWT.NULL);
		lSysNam= new Label(comp0,SWT.NULL);
		lUser= new Label(comp0,SWT.NULL);
		lPwd= new Label(comp0,SWT.NULL);
		lJDBCConnectionString= new Label(comp0,SWT.NULL);
		lRDBMSType= new Label(comp0,SWT.NULL);
		
		lCurlib= new Label(comp1,SWT.NULL);
		lKey= new Label(comp1,SWT.NULL);
		
		lKeyPrint= new Label(comp2,SWT.NULL);
		
		lPort= new Label(comp1,SWT.NULL);
		lPrintPort= new Label(comp2,SWT.NULL);
		lPrintString= new Label(comp2,SWT.NULL);
		lMailTimeout= new Label(comp2,SWT.NULL);
		lRepository= new Label(comp3,SWT.NULL);
		lViewServer= new Label(comp3,SWT.NULL);
		lViewPort= new Label(comp3,SWT.NULL);
		lViewServer1= new Label(comp3,SWT.NULL);
		lViewPort1= new Label(comp3,SWT.NULL);
		lSavePort= new Label(comp4,SWT.NULL);
		lSavePath= new Label(comp4,SWT.NULL);
		lSaveDays= new Label(comp4,SWT.NULL);
		lSaveStart= new Label(comp4,SWT.NULL);
		lSaveEnd= new Label(comp4,SWT.NULL);
		lServer= new Label(comp5,SWT.NULL);
		lServerPort= new Label(comp5,SWT.NULL);
		
		lDescription.setText("Descrizione");
		lSysNam.setText("Nome sistema");
		lUser.setText("Utente");
		lPwd.setText("Password");
		lCurlib.setText("Libreria dati");
		lJDBCConnectionString.setText("Conn.JDBC (Opz)");
		lRDBMSType.setText("Tipo di DB");
		lKey.setText("Nr.licenza");
		lKeyPrint.setText("Nr.licenza");
		lPort.setText("Nr.porta cond.");
		lMailTimeout.setText("Timeout invio mail");
		lPrintPort.setText("Nr.porta server");
		lPrintString.setText("Cmd stampa PDF");
		lRepository.setText("Path repository");
		lViewServer.setText("Server Repos.");
		lViewPort.setText("Nr.porta repos.");
		lViewServer1.setText("Server signon");
		lViewPort1.setText("Nr.porta signon");
		lSavePort.setText("Nr.porta server");
		lSavePath.setText("Path files salv.");
		lSaveDays.setText("Nr. gg cons.salv.");
		lSaveStart.setText("Cmd preprocesso");
		lSaveEnd.setText("Cmd postprocesso");
		lServer.setText("Indirizzo server");
		lServerPort.setText("Nr. Porta");
		
		// Bounds are relative to each label's composite, so every page reuses the same rows at y
		// 10, 50, 90, 130, 170 and 210, 40 pixels apart.
		lDescription.setBounds(10,10,90,20);
		lSysNam.setBounds(10,50,90,20);
		lUser.setBounds(10,90,90,20);
		lPwd.setBounds(10,130,90,20);
		lJDBCConnectionString.setBounds(10,170,90,20);
		lRDBMSType.setBounds(10,210,90,20);
		lCurlib.setBounds(10,10,90,20);
		lKey.setBounds(10,50,90,20);
		lPort.setBounds(10,90,90,20);
		lKeyPrint.setBounds(10,10,90,20);
		lPrintPort.setBounds(10,50,90,20);
		lPrintString.setBounds(10,90,90,20);
		lMailTimeout.setBounds(10,130,90,20);
		lRepository.setBounds(10,10,90,20);
		lViewServer.setBounds(10,50,90,20);
		lViewPort.setBounds(10,90,90,20);
		lViewServer1.setBounds(10,130,90,20);
		lViewPort1.setBounds(10,170,90,20);
		lSavePort.setBounds(10,10,90,20);
		lSavePath.setBounds(10,50,90,20);
		lSaveDays.setBounds(10,90,90,20);
		lSaveStart.setBounds(10,130,90,20);
		lSaveEnd.setBounds(10,170,90,20);
		
		lServer.setBounds(10,10,90,20);
		lServerPort.setBounds(10,50,90,20);
		
		
		
		
		tDescription=new Text (comp0,SWT.NONE);
		tSysNam=new Text (comp0,SWT.NONE);
		tUser=new Text (comp0,SWT.NONE);
		tPwd=new Text (comp0,SWT.PASSWORD);
		tJDBCConnectionString=new Text (comp0,SWT.NONE);
		tCurlib=new Text (comp1,SWT.NONE);
		tKey=new Text (comp1,SWT.NONE);
		tKeyPrint=new Text (comp2,SWT.NONE);
		tPort=new Text (comp1,SWT.NONE);
		tPrintPort=new Text (comp2,SWT.NONE);
		tPrintString=new Text (comp2,SWT.NONE);
		tMailTimeout=new Text (comp2,SWT.NONE);
		tRepository=new Text (comp3,SWT.NONE);
		tViewServer=new Text (comp3,SWT.NONE);
		tViewPort=new Text (comp3,SWT.NONE);
		tViewServer1=new Text (comp3,SWT.NONE);
		tViewPort1=new Text (comp3,SWT.NONE);
		bShare=new Button (comp1,SWT.CHECK );
		tSavePort=new Text (comp4,SWT.NONE);
		tSavePath=new Text (comp4,SWT.NONE);
		tSaveDays=new Text (comp4,SWT.NONE);
		tSaveStart=new Text (comp4,SWT.NONE);
		tSaveEnd=new Text (comp4,SWT.NONE);
		tServer=new Text (comp5,SWT.NONE);
		tServerPort=new Text (comp5,SWT.NONE);
		bRDBMSType=new Button (comp0,SWT.RADIO);bRDBMSType.setText("HSQLDB");
		bRDBMSType1=new Button (comp0,SWT.RADIO);bRDBMSType1.setText("H2DB");
		bRDBMSType2=new Button (comp0,SWT.RADIO);bRDBMSType2.setText("DB2");
		bShare.setText("Condivisione attiva");
		bShare.setToolTipText("Attivare la condivisione dei query con gli altri utenti");
		
		// Limits apply only to typing in the UI; the values loaded from pr below are set
		// programmatically.
		tUser.setTextLimit(10);
		tPwd.setTextLimit(10);
		tCurlib.setTextLimit(10);
		tSysNam.setTextLimit(50);
		tPort.setTextLimit(5);
		tMailTimeout.setTextLimit(5);
		tPrintPort.setTextLimit(5);
		tViewPort.setTextLimit(5);
		tViewPort1.setTextLimit(5);
		tSavePort.setTextLimit(5);
		tSaveDays.setTextLimit(5);
		tServerPort.setTextLimit(5);

		// SWT's Text.setText rejects null, so every key read here must be present in pr; a missing
		// key makes the whole dialog fail to build.
		tDescription.setText(pr.getProperty("file.description"));
		tSysNam.setText(pr.getProperty("Iseries.name"));
		tUser.setText(pr.getProperty("Iseries.user"));
		tPwd.setText(pr.getProperty("Iseries.password"));
		tJDBCConnectionString.setText(pr.getProperty("JDBC.connectionString"));
		tCurlib.setText(pr.getProperty("Iseries.curlib"));
		tKey.setText(pr.getProperty("serial.number"));
		tKeyPrint.setText(pr.getProperty("serialPrint.number"));
		tPort.setText(pr.getProperty("port.number"));
		tPrintPort.setText(pr.getProperty("printPort.number"));
		tPrintString.setText(pr.getProperty("printString.command"));
		tMailTimeout.setText(pr.getProperty("mail.timeout"));
		tViewPort.setText(pr.getProperty("viewPort.number"));
		tViewPort1.setText(pr.getProperty("viewPort1.number"));
		tRepository.setText(pr.getProperty("repositoryView.path"));
		tViewServer.setText(pr.getProperty("viewServer.name"));
		tViewServer1.setText(pr.getProperty("viewServer1.name"));
		tSavePort.setText(pr.getProperty("savePort.number"));
		tSaveDays.setText(pr.getProperty("saveDays.number"));
		tSavePath.setText(pr.getProperty("savePath.path"));
		tSaveStart.setText(pr.getProperty("saveStart.command"));
		tSaveEnd.setText(pr.getProperty("saveEnd.command"));
		// The Boolean(String) constructor yields true only for "true" in any case, so a missing or
		// other value leaves the box unchecked.
		bShare.setSelection(new Boolean (pr.getProperty("server.share")));
		tServer.setText(pr.getProperty("vela.server"));
		tServerPort.setText(pr.getProperty("vela.serverPort"));
		// RDBMS.type must parse as an int, otherwise construction throws NumberFormatException. A
		// number that matches none of the three PropertyManager constants leaves every radio
		// button unselected.
		switch (new Integer(pr.getProperty("RDBMS.type")).intValue()){
			case PropertyManager.HSQLDB:
				bRDBMSType.setSelection(true);
			break;
			case PropertyManager.H2DB:
				bRDBMSType1.setSelection(true);
			break;
			case PropertyManager.DB2:
				bRDBMSType2.setSelection(true);
			break;
		}
		// Masks the password in addition to the SWT.PASSWORD style used when the field was
		// created.
		tPwd.setEchoChar('*');
		
		tDescription.setBounds(100,10,150,20);
		tSysNam.setBounds(100,50,120,20);
		tUser.setBounds(100,90,80,20);
		tPwd.setBounds(100,130,80,20);
		tJDBCConnectionString.setBounds(100,170,140,20);
		bRDBMSType.setBounds(100,210,140,20);
		bRDBMSType1.setBounds(100,230,140,20);
		bRDBMSType2.setBounds(100,250,140,20);
		
		tCurlib.setBounds(100,10,80,20);
		tKey.setBounds(100,50,120,20);
		tPort.setBounds(100,90,40,20);
		
		tKeyPrint.setBounds(100,10,120,20);
		tPrintPort.setBounds(100,50,40,20);
		tPrintString.setBounds(100,90,120,20);
		tMailTimeout.setBounds(100,130,40,20);
		
		tRepository.setBounds(100,10,100,20);
		tViewServer.setBounds(100,50,100,20);
		tViewPort.setBounds(100,90,40,20);
		tViewServer1.setBounds(100,130,100,20);
		tViewPort1.setBounds(100,170,40,20);
		
		tSavePort.setBounds(100,10,40,20);
		tSavePath.setBounds(100,50,100,20);
		tSaveDays.setBounds(100,90,40,20);
		tSaveStart.setBounds(100,130,120,20);
		tSaveEnd.setBounds(100,170,120,20);
		// bShare sits on the Extender page (comp1), on row 130 under tPort, not on the Save page
		// whose fields surround it here.
		bShare.setBounds(100,130,120,20);
		
		tServer.setBounds(100,10,100,20);
		tServerPort.setBounds(100,50,40,20);
		
		// Each "Cerca" button is placed at x 210, to the right of the field it fills: tRepository
		// on row 10 of comp3, tSavePath on row 50 of comp4.
		bFind= new Button(comp3,SWT.PUSH);
		bFind.setText("Cerca");
		bFind.addSelectionListener(this);
		bFind.setBounds(210,10,40,20);
		bFind1= new Button(comp4,SWT.PUSH);
		bFind1.setText("Cerca");
		bFind1.addSelectionListener(this);
		bFind1.setBounds(210,50,40,20);
		
		// Tree events share widgetSelected() with the buttons and switch pages there.
		tree.addSelectionListener(this);
		
		
		
		}
	
	/**
	 * Handles every source in sequence; each branch checks its own source, so at most one branch
	 * does work per event.
	 */
	public void widgetSelected(SelectionEvent arg0) {
		if(arg0.getSource()==bOk||arg0.getSource()==bSave){
			// Example: with user.home "/home/u", pathDir is "/home/u/.vela/". After the dialog
			// closes, getFilterPath() gives the folder the user ended in, and a separator is
			// appended so it can be compared to pathDir as a string. A different folder shows an
			// error and returns, leaving pr unchanged and the dialog open.
			if(arg0.getSource()==bSave){
				String path = null;
				String homeDir = System.getProperty("user.home");
				String pathDir=homeDir+File.separator+".vela"+File.separator;
				String [] filterExtensions = { "*.properties", "*.*"};
				FileDialog fileDialog = new FileDialog(shell,SWT.SAVE);
				fileDialog.setText("Salva file di properties");
				fileDialog.setFilterPath(pathDir);
				fileDialog.setFilterExtensions(filterExtensions);
				path = fileDialog.open();
				if(path == null){
					return;
					}
				String newFilePath=fileDialog.getFilterPath()+File.separator;
				if(!newFilePath.equals(pathDir)){
					MessageBox mb = new MessageBox(shell,SWT.OK|SWT.ICON_ERROR);
					mb.setMessage("Non si può salvare il file in una directory diversa da: "+pathDir);
					mb.open();
					return;
					}
				try {
					File file=new File(path);
					// Cancelling the overwrite prompt returns before any property is touched.
					// Confirming deletes the existing file, and only then is newFile set.
					if(file.exists()){
						MessageBox mb = new MessageBox(shell,SWT.OK|SWT.CANCEL|SWT.ICON_QUESTION);					
						mb.setMessage("Il file esiste già, sovrascriverlo?");
						int i=mb.open();
						if(i!=SWT.OK)return;

						file.delete();
						}
					// memorizza nome del file salvato
					newFile=file.getName();
					}
				catch(Exception err){
					return;
					}
				}
			//aggiorna properties
			pr.setProperty("file.description",tDescription.getText());
			pr.setProperty("Iseries.name",tSysNam.getText());
			pr.setProperty("Iseries.user",tUser.getText());
			pr.setProperty("Iseries.curlib",tCurlib.getText());
			pr.setProperty("Iseries.password",tPwd.getText());
			pr.setProperty("serial.number",tKey.getText());
			pr.setProperty("port.number",tPort.getText());
			pr.setProperty("serialPrint.number",tKeyPrint.getText());
			pr.setProperty("printPort.number",tPrintPort.getText());
			pr.setProperty("mail.timeout",tMailTimeout.getText());
			pr.setProperty("viewPort.number",tViewPort.getText());
			pr.setProperty("viewPort1.number",tViewPort1.getText());
			pr.setProperty("repositoryView.path",tRepository.getText());
			pr.setProperty("viewServer.name",tViewServer.getText());
			pr.setProperty("viewServer1.name",tViewServer1.getText());
			pr.setProperty("savePath.path",tSavePath.getText());
			pr.setProperty("savePort.number",tSavePort.getText());
			pr.setProperty("saveDays.number",tSaveDays.getText());
			pr.setProperty("saveStart.command",tSaveStart.getText());
			pr.setProperty("printString.command",tPrintString.getText());
			pr.setProperty("saveEnd.command",tSaveEnd.getText());
			pr.setProperty("vela.server",tServer.getText());
			pr.setProperty("vela.serverPort",tServerPort.getText());
			pr.setProperty("server.share",new Boolean(bShare.getSelection()).toString());
			pr.setProperty("JDBC.connectionString",tJDBCConnectionString.getText());
			// If no radio button is selected, RDBMS.type keeps whatever value pr already had.
			if(bRDBMSType.getSelection()){
				pr.setProperty("RDBMS.type",String.valueOf(PropertyManager.HSQLDB));
			}else if (bRDBMSType1.getSelection()){
			   pr.setProperty("RDBMS.type",String.valueOf(PropertyManager.H2DB));
			}else if (bRDBMSType2.getSelection()){
				pr.setProperty("RDBMS.type",String.valueOf(PropertyManager.DB2));
			}
			// Disposing the shell ends the loop in open(), which then returns newFile.
			if(!shell.isDisposed())
				shell.dispose();
			}
		// Picks the local repository folder and writes it to tRepository only after confirming it
		// exists and is a directory; any failure is reported in a message box.
		if(arg0.getSource()==bFind){
			// Cerca repository video locale
			DirectoryDialog fd=new DirectoryDialog(shell,SWT.OPEN);
			fd.setText("Repository locale video");
			// DirectoryDialog.open() returns null when the user cancels, which leaves the field as
			// it was.
			String fileSelect=fd.open();
			if(fileSelect==null)return;
			try{
				File trans=new File(fileSelect);
				if(!trans.exists()){
					MessageBox mb = new MessageBox(shell,SWT.OK|SWT.ICON_ERROR);					
					mb.setMessage("Directory inesistente");
					mb.open();
					return;
					}
				if(!trans.isDirectory()){
					MessageBox mb = new MessageBox(shell,SWT.OK|SWT.ICON_ERROR);					
					mb.setMessage("Non si tratta di una directory");
					mb.open();
					return;
					}
				
				tRepository.setText(fileSelect);
				}catch (Exception e){
					MessageBox mb = new MessageBox(shell,SWT.OK|SWT.ICON_ERROR);					
					mb.setMessage(e.toString());
					mb.open();
					
					}
			}
		// Same checks as the bFind branch, but the chosen folder goes into tSavePath on the Save
		// page.
		if(arg0.getSource()==bFind1){
			// Cerca path files salvataggio
			DirectoryDialog fd=new DirectoryDialog(shell,SWT.OPEN);
			fd.setText("path files salvataggio");
			String fileSelect=fd.open();
			if(fileSelect==null)return;
			try{
				File trans=new File(fileSelect);
				if(!trans.exists()){
					MessageBox mb = new MessageBox(shell,SWT.OK|SWT.ICON_ERROR);					
					mb.setMessage("Directory inesistente");
					mb.open();
					return;
					}
				if(!trans.isDirectory()){
					MessageBox mb = new MessageBox(shell,SWT.OK|SWT.ICON_ERROR);					
					mb.setMessage("Non si tratta di una directory");
					mb.open();
					return;
					}
				
				tSavePath.setText(fileSelect);
				}catch (Exception e){
					MessageBox mb = new MessageBox(shell,SWT.OK|SWT.ICON_ERROR);					
					mb.setMessage(e.toString());
					mb.open();
					
					}
			}
		// The tree allows multiple selection, so only the first selected item decides the page.
		// With no item selected the page shown stays; otherwise every page is hidden first so
		// that exactly one stays visible.
		if (arg0.getSource()==tree){
			// A click that leaves no item selected is ignored, which keeps the current page rather
			// than hiding them all.
			TreeItem t[]=tree.getSelection();
			if(t.length==0)return;
			comp0.setVisible(false);
			comp1.setVisible(false);
			comp2.setVisible(false);
			comp3.setVisible(false);
			comp4.setVisible(false);
			comp5.setVisible(false);
			if(t[0].getText().equals("Generale"))
				comp0.setVisible(true);
			else if(t[0].getText().equals("Extender"))
				comp1.setVisible(true);
			else if(t[0].getText().equals("Print"))
				comp2.setVisible(true);
			else if(t[0].getText().equals("IntView"))
				comp3.setVisible(true);
			else if(t[0].getText().equals("Save"))
				comp4.setVisible(true);
			else if(t[0].getText().equals("Server"))
				comp5.setVisible(true);
			}
		}
	/**
	 * Default selection, such as Enter or a double click on a tree item, is deliberately a no-op;
	 * page switching relies on widgetSelected() alone.
	 */
	public void widgetDefaultSelected(SelectionEvent arg0) {
	
		}
	/**
	 * Resolves the name against this class's class loader, so it must be a classpath-relative
	 * resource path such as "images/save.gif". If the resource is absent, getResource returns null
	 * and the resulting exception is caught, printed and turned into a null result. The
	 * try-with-resources closes the stream once the ImageData is decoded.
	 */
	private ImageData getImagePath(String filename) {
		try {
			URL pathShell=null;
			ClassLoader cl = PropertySWTUI.class.getClassLoader();
			pathShell=cl.getResource(filename); 
			try (InputStream in = pathShell.openStream()) {
				return new ImageData(in);
				}
			}
		catch(Exception e){
			System.out.println(e.toString());
			return null;
			}
		}
	
	/**
	 * If the dialog is collected while its shell is still open, the shell is disposed here before
	 * the superclass finalizer runs.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(shell!=null&&!shell.isDisposed())
			shell.dispose();
		super.finalize();
		}
 
	}
