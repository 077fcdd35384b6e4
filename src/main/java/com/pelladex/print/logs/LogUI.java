/*
 * Runs a desktop SWT window that reads the PRINTLOG rows written by SQLLog and lists their text,
 * one table row per log entry. init builds the display and shell, and loadUI lays out the toolbar,
 * the two date fields and the table, then wires the handlers. The constructor then runs the event
 * loop until the window closes. Four check items choose which one-letter log types ('I', 'O', 'M',
 * 'E') go into the query, and the date fields bound it by date. A single JDBC connection is opened
 * lazily by loadDB and shared by loadTable and clearDB; shellClosed shuts it down before the
 * process exits.
 */
package com.pelladex.print.logs;

import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.server.SpoolServerUI;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class LogUI implements SelectionListener
{
  private static final long serialVersionUID = 1L;

  /**
   * Initial shell size in pixels; init creates the shell without SWT.RESIZE, so the user cannot
   * drag the window to another size.
   */
  public static int WIDTH = 700, HEIGHT = 450;

  private Shell shell = null;
  private Display display = null;
  private PropertyManager propMgr = null;
  /**
   * Single-column result table; every loadTable call empties it and refills it from the database.
   */
  private Table table1 = null;
  /**
   * Red background for rows whose type is O or E; created once in loadUI.
   */
  private Color colorErr = null;
  private ToolBar toolBar = null;
  /**
   * The four check items map to log types as follows: bInfo to 'I', bErr to 'O', bMail to 'M' and
   * bMailE to 'E'.
   */
  private ToolItem bInfo = null;
  private ToolItem bErr = null;
  private ToolItem bMail = null;
  private ToolItem bMailE = null;
  private ToolItem bPref = null;
  private ToolItem bClear = null;
  private ToolItem bRicar = null;
  private Label label0 = null;
  private Label label1 = null;
  /**
   * text0 and text1 hold the lower and upper date bounds in dd/MM/yyyy form; an empty field means
   * no bound on that side.
   */
  private Text text0 = null;
  private Text text1 = null;
  /**
   * The date-field validation and the query builder share this formatter, so both accept the same
   * dd/MM/yyyy input.
   */
  private SimpleDateFormat df = null;
  /**
   * Opened on first use by loadDB and then reused as long as it stays open; it is closed only in
   * shellClosed or finalize.
   */
  private Connection connection = null;
  private static boolean load = false;
  /**
   * Kept after loadDB so that shellClosed can tell whether the URL points at an embedded file
   * database that needs SHUTDOWN.
   */
  private String connString = null;

  public static void main(String[] args)
  {
    new LogUI();
  }

  /**
   * Blocks the calling thread: after init it dispatches SWT events until the shell is disposed,
   * then frees the display.
   */
  public LogUI()
  {
    init();
    // Loop principale
    while(!shell.isDisposed())
    {
      if(!display.readAndDispatch())
        display.sleep();
    }
    display.dispose();
  }

  /**
   * Called at startup; a failure only shows the error text (or the exception's toString when it
   * has no message) and the window stays usable.
   */
  private void loadProperty()
  {
    try
    {
      propMgr.loadProperty(false);
    }
    catch(Exception e)
    {
      MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      if(e.getMessage() != null)
        mb.setMessage(e.getMessage());
      else mb.setMessage(e.toString());
      mb.open();
    }
  }

  /**
   * Must run before loadProperty because it creates propMgr. The loadTable call near its end runs
   * while no check item is selected yet, so it only empties the table and returns before any
   * database access.
   */
  private void loadUI()
  {
    colorErr = new Color(shell.getDisplay(), 255, 0, 0);
    shell.setImage(new Image(display, getImagePath("images/server.gif")));

    propMgr = new PropertyManager(shell);
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 1;
    shell.setLayout(gridLayout);
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 4;
    shell.setLayout(layout);
    toolBar = new ToolBar(shell, SWT.FLAT);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.grabExcessHorizontalSpace = true;
    toolBar.setLayoutData(gridData);
    bInfo = new ToolItem(toolBar, SWT.CHECK);
    bInfo.setText("Info");
    bInfo.setToolTipText("Includere i messaggi informativi");
    bErr = new ToolItem(toolBar, SWT.CHECK);
    bErr.setText("ErrC");
    bErr.setToolTipText("Includere i messaggi di errore di comunicazione");
    bMail = new ToolItem(toolBar, SWT.CHECK);
    bMail.setText("Mail");
    bMail.setToolTipText("Includere le e-mail inviate correttemente");
    bMailE = new ToolItem(toolBar, SWT.CHECK);
    bMailE.setText("ErrM");
    bMailE.setToolTipText("Includere le mail in errore");
    bClear = new ToolItem(toolBar, SWT.PUSH);
    bClear.setText("Puliz");
    bClear.setToolTipText("Pulizia DB log");
    bRicar = new ToolItem(toolBar, SWT.PUSH);
    bRicar.setText("Ricarica");
    bRicar.setToolTipText("Ricarica i dati a video");
    bPref = new ToolItem(toolBar, SWT.PUSH);
    bPref.setImage(new Image(display, getImagePath("toolbarbuttongraphics/general/Preferences24.gif")));    
    bPref.setToolTipText("Proprietà");
    // Two-column grid that pairs each date label with its text field.
    Composite gridComp0 = new Composite(shell, SWT.NONE);
    GridLayout layout0 = new GridLayout(2, false);
    gridComp0.setLayout(layout0);
    label0 = new Label(gridComp0, SWT.NONE);
    label0.setText("Data da:");
    text0 = new Text(gridComp0, SWT.BORDER);
    text0.setText("");
    label1 = new Label(gridComp0, SWT.NONE);
    label1.setText("Data a:");
    text1 = new Text(gridComp0, SWT.BORDER);
    text1.setText("");
    GridData data = new GridData();
    data.widthHint = 60;
    label0.setLayoutData(data);
    data = new GridData();
    data.widthHint = 60;
    label1.setLayoutData(data);
    data = new GridData();
    data.widthHint = 60;
    text0.setLayoutData(data);
    // Ten characters is exactly the length of a full dd/MM/yyyy date.
    text0.setTextLimit(10);    
    data = new GridData();
    data.widthHint = 60;
    text1.setLayoutData(data);
    text1.setTextLimit(10);
    createTable();
    loadTable();
    loadEvents();
  }

  /**
   * One ActionHandler serves every toolbar item and tells them apart by event.widget; both date
   * fields share one focus handler that validates on focus loss.
   */
  private void loadEvents()
  {
    shell.addShellListener(new ShellHandler());
    ActionHandler actionHandler = new ActionHandler();
    bPref.addListener(SWT.Selection, actionHandler);
    bInfo.addListener(SWT.Selection, actionHandler);
    bErr.addListener(SWT.Selection, actionHandler);
    bMail.addListener(SWT.Selection, actionHandler);
    bMailE.addListener(SWT.Selection, actionHandler);
    bClear.addListener(SWT.Selection, actionHandler);
    bRicar.addListener(SWT.Selection, actionHandler);
    DateFieldHandler dateFieldHandler = new DateFieldHandler();
    text0.addFocusListener(dateFieldHandler);
    text1.addFocusListener(dateFieldHandler);
  }

  // EVENTI
  class ShellHandler implements ShellListener
  {
    public void shellActivated(ShellEvent event)
    {
    }

    /**
     * For an HSQLDB or H2 file URL, a SHUTDOWN statement is sent before close so the embedded
     * database closes its files. Any error is ignored, and the process always exits.
     */
    public void shellClosed(ShellEvent event)
    {
      try
      {
        if(connection != null && !connection.isClosed())
        {
          if(connString.startsWith("jdbc:hsqldb:file") || connString.startsWith("jdbc:h2:file"))
          {
            Statement stm = connection.createStatement();
            stm.execute("SHUTDOWN");
          }
          connection.close();
        }
      }
      catch(Exception e)
      {}
      System.exit(0);
    }

    public void shellDeactivated(ShellEvent event)
    {
    }

    public void shellDeiconified(ShellEvent event)
    {
    }

    public void shellIconified(ShellEvent event)
    {
    }
  }

  /**
   * Unlike loadProperty, a failure here shows a fixed message and ends the process.
   */
  private void propertyChanger()
  {
    try
    {
      propMgr.loadProperty(true);
    }
    catch(Exception e)
    {
      MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      mb.setMessage("Errore in fase di gestione proprietà! Impossibile continuare");
      mb.open();
      System.exit(0);
    }
  }

  /**
   * Last-chance cleanup: closes the connection if it is still open and disposes the shell if it
   * still exists, swallowing connection errors.
   */
  public void finalize() throws Throwable
  {
    try
    {
      if(connection != null && !connection.isClosed())
        connection.close();
    }
    catch(Exception e)
    {}
    if(shell != null && !shell.isDisposed())
      shell.dispose();
    super.finalize();
  }

  /**
   * The order matters: the display must exist before the shell, loadUI creates propMgr before
   * loadProperty uses it, and the shell opens only after its contents are built.
   */
  private void init()
  {
    df = new SimpleDateFormat("dd/MM/yyyy");
    Display.setAppName("Vela Print Log Viewer");
    display = new Display();
    shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
    shell.setText("Vela Print Log Viewer");
    shell.setSize(WIDTH, HEIGHT);
    loadUI();
    loadProperty();
    shell.open();
  }

  class ActionHandler implements Listener
  {
    /**
     * Toggling any filter or pressing reload re-runs the query at once. The properties button
     * opens the property editor. Clearing asks for confirmation first.
     */
    public void handleEvent(Event event)
    {
      if(event.widget == bPref)
      {
        propertyChanger();
        return;
      }
      if(event.widget == bInfo || event.widget == bErr
          || event.widget == bMail || event.widget == bMailE
          || event.widget == bRicar)
      {
        loadTable();
        return;
      }
      if(event.widget == bClear)
      {
        // Only an OK answer deletes the rows; Cancel or closing the box leaves the table
        // untouched.
        MessageBox mb = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
        mb.setText("Conferma pulizia DB");
        mb.setMessage("Si è sicuri di voler rimuovere\ni record di Log?");
        int ans = mb.open();
        if(ans != SWT.OK)
          return;
        clearDB();
        loadTable();
        return;
      }
    }
  }

  class DateFieldHandler implements FocusListener
  {
    public void focusGained(FocusEvent event)
    {
      return;
    }

    /**
     * An empty field triggers nothing, so clearing a date takes effect only at the next reload or
     * toggle.
     */
    public void focusLost(FocusEvent event)
    {
      String data = ((Text)event.widget).getText();
      // compareTo("") is positive for any non-empty string, so this test means "field not empty".
      if(data.compareTo("") > 0)
      {
        try
        {
          df.parse(data);
        }
        catch(ParseException e)
        {
          // An unparsable date is reported, then the field is cleared and refocused, and the table
          // is not reloaded.
          MessageBox mb1 = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
          mb1.setText("Errore");
          mb1.setMessage("Data errata!\nLa data deve essere nel formato:\ngg/mm/aaaa");
          mb1.open();
          ((Text)event.widget).setText("");
          ((Text)event.widget).setFocus();
          return;
        }
        loadTable();
      }
    }
  }

  /**
   * Builds the SELECT from the current toggles and dates, runs it on the shared connection and
   * adds one TableItem per row in date and time order. Any failure, including an unreachable
   * database, ends in an error box and leaves the table empty.
   */
  private void loadTable()
  {
    try
    {
      table1.removeAll();
      // With no type selected the table stays empty and the database is not contacted.
      if(!bInfo.getSelection() && !bErr.getSelection() && !bMail.getSelection()
          && !bMailE.getSelection())
        return;
      loadDB();
      // prima is true until the first value is written, so commas go only between values. For
      // example, with Info and ErrM selected, this part becomes tipo in('I' ,'E').
      boolean prima = true;
      StringBuffer sql = new StringBuffer();
      sql.append("select tipo, testo from ");
      // On DB2 the table lives in the QGPL library, which is where SQLLog creates it.
      if(propMgr.getRDBMSType() == PropertyManager.DB2)
        sql.append("QGPL.");
      sql.append(SQLLog.LOGTABLE);
      sql.append(" where tipo in(");
      if(bInfo.getSelection())
      {
        if(!prima)
          sql.append(" ,");
        else
          prima = false;
        sql.append("'I'");
      }
      if(bErr.getSelection())
      {
        if(!prima)
          sql.append(" ,");
        else
          prima = false;
        sql.append("'O'");
      }
      if(bMail.getSelection())
      {
        if(!prima)
          sql.append(" ,");
        else
          prima = false;
        sql.append("'M'");
      }
      if(bMailE.getSelection())
      {
        if(!prima)
          sql.append(" ,");
        else
          prima = false;
        sql.append("'E'");
      }
      sql.append(") ");
      try
      {
        // Each bound is converted through java.sql.Date, whose toString gives yyyy-mm-dd, and both
        // bounds are inclusive. If either parse fails, the catch skips any remaining date
        // condition and the query runs without it.
        if(text0.getText().length() > 0)
          sql.append("AND data>='" + new Date(df.parse(text0.getText()).getTime()).toString()
              + "' ");
        if(text1.getText().length() > 0)
          sql.append("AND data<='" + new Date(df.parse(text1.getText()).getTime()).toString()
              + "' ");
      }
      catch(ParseException e)
      {}
      sql.append("order by data, ora");
      // try-with-resources closes the statement and result set even when reading fails; the
      // connection itself stays open for later calls.
      try(Statement statem = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
          ResultSet rs = statem.executeQuery(sql.toString()))
      {
        while(rs.next())
        {
          String type = rs.getString(1);
          String line = rs.getString(2);
          TableItem item = new TableItem(table1, SWT.NONE);
          item.setText(line);
          // Communication errors (O) and mail errors (E) are shown in red; the type letter itself
          // is not displayed.
          if(type.equals("O") || type.equals("E"))
            item.setBackground(colorErr);
        }
      }
    }
    catch(Exception e)
    {
      MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      if(e.getMessage() == null)
        mb.setMessage(e.toString());
      else mb.setMessage(e.getMessage());
      mb.open();
    }
  }

  /**
   * Deletes every row of the log table, with no filter. The caller asks for confirmation
   * beforehand and reloads the table afterwards.
   */
  private void clearDB()
  {
    try
    {
      loadDB();
      StringBuffer sql = new StringBuffer();
      sql.append("delete from ");
      if(propMgr.getRDBMSType() == PropertyManager.DB2)
        sql.append("QGPL.");
      sql.append(SQLLog.LOGTABLE);
      Statement statem = connection.createStatement();
      statem.execute(sql.toString());
      statem.close();
    }
    catch(Exception e)
    {
      MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      if(e.getMessage() == null)
        mb.setMessage(e.toString());
      else
        mb.setMessage(e.getMessage());
      mb.open();
    }
  }

  /**
   * Returns at once while the shared connection is open; otherwise it picks the JDBC driver from
   * the configured RDBMS type and connects. Errors propagate to loadTable or clearDB, which report
   * them.
   */
  private void loadDB() throws Exception
  {
    if(connection != null && !connection.isClosed())
      return;
    int tipoConn = propMgr.getRDBMSType();
    if(connection != null && !connection.isClosed())
      try
      {
        connection.close();
      }
      catch(Exception e1)
      {}
    connection = null;
    connString = propMgr.getJDBCConnectionString();
    if(tipoConn == PropertyManager.HSQLDB)
    {
      if(!load)
      {
        Class.forName("org.hsqldb.jdbcDriver");
        load = true;
      }
      // An empty or missing connection string falls back to a file database named localdb in the
      // .vela folder of the user's home directory, using the user sa with an empty password.
      if(connString == null || connString.equals(""))
        connString = "jdbc:hsqldb:file:" + System.getProperty("user.home") + File.separator + ".vela"
        + File.separator + "localdb" + ";user=sa;password=";
    }
    else if(tipoConn == PropertyManager.H2DB)
    {
      if(!load)
      {
        Class.forName("org.h2.Driver");
        load = true;
      }
      if(connString == null || connString.equals(""))
        connString = "jdbc:h2:file:" + System.getProperty("user.home") + File.separator + ".vela"
            + File.separator + "localdbh2" + ";user=sa;password=";
    }
    else if(tipoConn == PropertyManager.DB2)
    {
      if(!load)
      {
        Class.forName("com.ibm.as400.access.AS400JDBCDriver");
        load = true;
      }
      // The DB2 default is built from the system name, user and password held by the property
      // manager.
      if(connString == null || connString.equals(""))
        connString = "jdbc:as400://" + propMgr.getSysname() + ";user=" + propMgr.getUser() + ";password="
            + propMgr.getPassword();
    }
    connection = DriverManager.getConnection(connString);
  }

  /**
   * Places the table under the date fields; it grabs both the spare width and the spare height of
   * the shell.
   */
  private void createTable()
  {
    int style = SWT.MULTI | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL
        | SWT.BORDER;
    table1 = new Table(shell, style);
    GridData gridData = new GridData(GridData.VERTICAL_ALIGN_FILL
        | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
    table1.setLayoutData(gridData);
    table1.setLinesVisible(true);
    table1.setHeaderVisible(true);
    TableColumn column = new TableColumn(table1, SWT.NONE);
    // The column is wider than the 700-pixel shell, so long log lines scroll horizontally instead
    // of being cut short.
    column.setWidth(900);
    column.setText("Evento log");
  }

  /**
   * Loads an image resource through SpoolServerUI's class loader. It prints the exception and
   * returns null when the resource is missing or unreadable.
   */
  private ImageData getImagePath(String filename)
  {
    try
    {
      URL pathShell = null;
      ClassLoader cl = SpoolServerUI.class.getClassLoader();
      pathShell = cl.getResource(filename);
      return new ImageData(pathShell.openStream());
    }
    catch(Exception e)
    {
      System.out.println(e.toString());
      return null;
    }
  }

  @Override
  public void widgetDefaultSelected(SelectionEvent arg0)
  {
  }

  @Override
  public void widgetSelected(SelectionEvent e)
  {
  }
}
