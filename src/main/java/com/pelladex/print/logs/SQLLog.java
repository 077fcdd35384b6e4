/*
 * Records each print network event as a row in PRINTLOG, with the current date and time, a
 * one-letter type and the event text, which LogUI later reads. The constructor opens the
 * connection, creates the table if it is absent and prepares the insert, in that order, because
 * the later steps need the connection and the tipoConn value that loadDB sets. printNetEvent is
 * synchronized because all callers share one connection and one prepared statement. printNetEvent
 * reopens the connection periodically or after a failed insert. closeDB releases both and shuts
 * down an embedded file database.
 */
package com.pelladex.print.logs;

import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.events.PrintNetEvent;
import com.pelladex.print.interfaces.PrintEventListener;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;

public class SQLLog implements PrintEventListener
{
  private PropertyManager props = null;
  private Connection connection = null;
  /**
   * Reusable insert; it is recreated each time the connection is reopened, because a prepared
   * statement belongs to its connection.
   */
  private PreparedStatement pst = null;
  private String connString = null;
  private static boolean load = false;
  /**
   * Number of events since the last loadDB; loadDB resets it to 0.
   */
  private int numOfUpdate = 0;
  /**
   * Shared with LogUI so that writer and viewer use the same table name.
   */
  public static final String LOGTABLE = "PRINTLOG";
  private int tipoConn = 0;

  public SQLLog(PropertyManager props) throws Exception
  {
    this.props = props;
    loadDB();
    creaTab();
    prepareStatement();
  }

  /**
   * Checks the metadata for an existing table named PRINTLOG and returns if one is found, so
   * repeated startups do not try to recreate it.
   */
  private void creaTab() throws Exception
  {
    DatabaseMetaData md = connection.getMetaData();
    String[] type = { "TABLE" };
    ResultSet rs = md.getTables(null, null, LOGTABLE, type);
    if(rs.next())
    {
      rs.close();
      return;
    }
    try
    {
      rs.close();
    }
    catch(Exception e)
    {}
    Statement st = connection.createStatement();
    StringBuffer sb = new StringBuffer();
    // The HSQLDB and H2 layout adds an identity column. The DB2 layout has no id, places the table
    // in QGPL and uses not-null defaults.
    if(tipoConn == PropertyManager.HSQLDB || tipoConn == PropertyManager.H2DB)
    {
      sb.append("CREATE CACHED TABLE ");
      sb.append(LOGTABLE);
      sb.append(" (");
      sb.append("id INTEGER IDENTITY, ");
      sb.append("data DATE, ");
      sb.append("ora TIME, ");
      sb.append("tipo CHARACTER, ");
      sb.append("testo VARCHAR)");
    }
    else if(tipoConn == PropertyManager.DB2)
    {
      sb.append("CREATE TABLE QGPL.");
      sb.append(LOGTABLE);
      sb.append(" (");
      sb.append("data DATE not null with default, ");
      sb.append("ora TIME not null with default, ");
      sb.append("tipo CHARACTER not null with default, ");
      sb.append("testo VARCHAR (1024) not null with default)");
    }
    st.executeUpdate(sb.toString());
    st.close();
  }

  /**
   * Unlike LogUI.loadDB, this one always closes any open connection and reconnects, so it serves
   * both for the first connection and for recovery.
   */
  private void loadDB() throws Exception
  {
    numOfUpdate = 0;
    tipoConn = props.getRDBMSType();
    if(connection != null && !connection.isClosed())
      try
      {
        connection.close();
      }
      catch(Exception e1)
      {}
    connection = null;
    connString = props.getJDBCConnectionString();
    if(tipoConn == PropertyManager.HSQLDB)
    {
      if(!load)
      {
        Class.forName("org.hsqldb.jdbcDriver");
        load = true;
      }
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
      if(connString == null || connString.equals(""))
        connString = "jdbc:as400://" + props.getSysname() + ";user=" + props.getUser() + ";password="
            + props.getPassword();
    }
    connection = DriverManager.getConnection(connString);
  }

  private void prepareStatement() throws Exception
  {
    StringBuffer sb = new StringBuffer();
    if(tipoConn == PropertyManager.DB2)
      sb.append("INSERT INTO QGPL." + LOGTABLE + " (data, ora, tipo, testo)");
    else
      sb.append("INSERT INTO " + LOGTABLE + " (data, ora, tipo, testo)");
    sb.append(" VALUES(?, ?, ?, ?)");
    pst = connection.prepareStatement(sb.toString());
  }

  /**
   * Chooses the type from the text: a "Destinatario:" line without the success phrase is E, any
   * other "Destinatario:" line is M, text ending in "- 500" is O and anything else is I.
   */
  public synchronized void printNetEvent(PrintNetEvent pne)
  {
    Date datasql = new Date(new java.util.Date().getTime());
    Time timesql = new Time(new java.util.Date().getTime());
    String logT = pne.getSource().toString();
    String tipo = "I";
    if(logT.startsWith("Destinatario:") && !logT.contains("Messaggio inviato correttamente"))
      tipo = "E";
    else if(logT.startsWith("Destinatario:"))
      tipo = "M";
    else if(logT.endsWith("- 500"))
      tipo = "O";
    // Riapre periodicamente la connessione
    if(numOfUpdate++ > 250)
    {
      // The check uses the counter's value before the increment, so loadDB resets it to 0 and the
      // 252nd event afterwards reconnects. Reconnect errors are swallowed, and the insert loop
      // below retries if the statement is unusable.
      try
      {
        try
        {
          if(!pst.isClosed())
            pst.close();
        }
        catch(Exception e)
        {}
        loadDB();
        prepareStatement();
      }
      catch(Exception e)
      {}
    }
    // Two attempts at most. A failed insert reconnects and re-prepares the statement before the
    // second try. If the second try also fails, the event is dropped without notice.
    for(int i = 0; i < 2; i++)
    {
      try
      {
        pst.clearParameters();
        pst.setDate(1, datasql);
        // The time is bound as its HH:mm:ss string, not as a Time value.
        pst.setObject(2, timesql.toString());
        pst.setObject(3, tipo);
        pst.setObject(4, logT);
        pst.executeUpdate();
        break;
      }
      catch(Exception e)
      {
        try
        {
          loadDB();
          prepareStatement();
        }
        catch(Exception e1)
        {}
      }
    }
  }

  /**
   * Closes the statement, then sends SHUTDOWN for HSQLDB or H2 file URLs, and finally closes the
   * connection; every error is ignored.
   */
  public void closeDB()
  {
    try
    {
      if(pst != null)
        pst.close();
    }
    catch(Exception e)
    {}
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
  }

  protected void finalize() throws Throwable
  {
    closeDB();
    super.finalize();
  }
}
