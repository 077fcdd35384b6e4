/*
 * Standalone program showing a caller's side of TableSqlView. It builds a SqlAgent from system
 * properties and opens the connection. It supplies an ISqlViewManager with dashboard mode off and
 * an export manager that starts an ExcelSqlView. It runs one standalone SQL token in a shell. The
 * view, the connection and the display are released after the event loop ends.
 */
package com.pelladex.intview.example;

import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.views.ISqlExportManager;
import com.pelladex.intview.sql.views.ISqlViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.sql.views.excel.ExcelSqlView;
import com.pelladex.intview.sql.views.table.TableSqlView;

import java.util.Properties;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Esempio: la parte del chiamante di una TableSqlView (gestore della vista ed esportazione in
 * Excel) in una finestra. Il server si sceglie con le proprieta' di sistema sql.type (mysql o
 * postgresql), sql.server, sql.port, sql.database, sql.user, sql.password; la SQL e' il primo
 * argomento.
 */
public class TableSqlViewExample {

	public static void main(final String[] args) throws Exception {
		final Properties props = System.getProperties();
		// Any sql.type other than "postgresql", including none, selects MySqlAgent.
		final SqlAgent agent = SqlServerType.POSTGRESQL.getServerName().equals(props.getProperty("sql.type"))
				? new PostgreSqlAgent() : new MySqlAgent();
		agent.loadProperties(props);
		agent.openConnection(true);
		// Without an argument, the query lists the columns from information_schema.
		final String sql = args.length > 0 ? args[0]
				: "select table_schema, table_name, column_name, data_type, ordinal_position"
						+ " from information_schema.columns";
		final Display display = new Display();
		final Shell shell = new Shell(display);
		shell.setText("IntView - " + sql);
		shell.setLayout(new FillLayout());
		// Ignores source and type and casts the first parameter to ExcelSqlView, starting it on
		// this shell.
		final ISqlExportManager exports = (source, type, parms) -> ((ExcelSqlView) parms[0]).startSql(shell);
		final ISqlViewManager manager = new ISqlViewManager() {
			// No dashboard, refresh time 0 and no pre-SQL.
			public boolean isDashboardMode() { return false; }
			public int getRefreshTime() { return 0; }
			public String getPreSql() { return null; }
			public ISqlExportManager getExportManager() { return exports; }
		};
		final TableSqlView view = new TableSqlView(agent, manager, null);
		// Update results are printed to standard output.
		view.addSqlUpdateListener(e -> System.out.println(e.getMessage()));
		view.setSqlToken(new SqlToken[] { new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, sql, null, null) });
		// The window opens only when startSql returns non-null; otherwise cleanup runs at once.
		if (view.startSql(shell) != null) {
			shell.setSize(1100, 650);
			shell.open();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) display.sleep();
			}
		}
		// Released in order: view, connection, display.
		view.close();
		agent.closeConnection();
		display.dispose();
	}
}
