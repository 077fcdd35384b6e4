/*
 * Runs one SQL statement and either reports the number of rows it changed or shows the rows it
 * reads in an SWT table. The rows are read in batches of 64, and more are read on scrolling, Page
 * Down or rowDown. A right-click menu changes the working SQL: it adds or removes filters, hides
 * columns and exports the rows, and clicking a column header sorts by that column. Each change
 * rebuilds the working SQL from the shared state and then calls executeSql. The table sits in a
 * sash next to an AI chat panel, which can also open as a separate non-modal dialog. In dashboard
 * mode, a timer reruns the select at a fixed interval.
 */
package com.pelladex.intview.sql.views.table;

import com.pelladex.intview.ai.recordset.RecordsetExtractor;
import com.pelladex.intview.ai.ui.AiChatComposite;
import com.pelladex.intview.ai.ui.AiChatDialog;
import com.pelladex.intview.ai.ui.AiConfigDialog;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.events.SqlRefreshEvent;
import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.events.SqlUpdateEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.sql.AbstractSqlFilter;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.sql.views.AbstractSqlView;
import com.pelladex.intview.sql.views.ISqlViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.sql.views.excel.ExcelSqlView;
import com.pelladex.intview.video.IntViewEnvironment;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.HashedMap;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Visualizza in una tabella il risultato di una select.
 *
 */
public class TableSqlView extends AbstractSqlView implements Listener {
	/**
	 * Working copy of the SQL that is actually run. Filters, hidden columns and order by are
	 * applied to it, and it is rebuilt from intSql when filters are cleared.
	 */
	private String intSqlString = null;
	
	/**
	 * Row backgrounds for alternating rows, chosen from rowsRead. They are set once in videoSql
	 * and then reused.
	 */
	private Color even = null;
	private Color odd = null;
	/**
	 * True while intResSet is open. It lets later batch reads continue, and it tells loadResultSet
	 * and close that a result set must be closed.
	 */
	private boolean activeSelect = false;
	/**
	 * Rows appended to the table since the last fresh select. It drives both the 64-row batch
	 * limit and the row striping.
	 */
	private int rowsRead = 0;
	/**
	 * SQL as received from the token. It is never changed here and is the base for every reset of
	 * intSqlString.
	 */
	private String intSql = null;
	private List<?> intSqlParms = null;
	private List<String> intSqlParmsNames = null;
	
	/**
	 * First flag from chkSqlString. When true, column hiding and header-click sorting are not
	 * offered.
	 */
	private boolean sqlConstraints = false;
	/**
	 * Second flag from chkSqlString. It selects videoSql instead of updateSql in startSql.
	 */
	private boolean sqlSelection = false;

	private Table intTable = null;
	private ResultSet intResSet = null;
	private Listener popupListener = null;
	/**
	 * Column metadata from the current result set. Index 0 keys the filters, 1 is the header
	 * label, 2 is the order by name, 3 is a numeric type parsed for filters, and an optional 4 is
	 * a decimal pattern.
	 */
	private String[][] namLab = null;
	private NumberFormat[] formatters = null;
	/**
	 * When true, the next fresh load disposes and recreates the table columns, and the batch that
	 * follows packs them to fit. It is then cleared.
	 */
	private boolean changeColumnCount = false;
	private Timer scheduler = null;
	/**
	 * Filters applied so far, grouped by the column name at namLab index 0, so that removing one
	 * filter can rebuild the SQL from the rest.
	 */
	private Map<String, List<SqlFilter>> currentFilters = new HashedMap<String, List<SqlFilter>>();
	/**
	 * Indexes of hidden columns. Only whether the list is empty is read: it decides whether
	 * clearSqlFilters(column, filter) strips columns again.
	 */
	private List<Integer> removedColumns = new ArrayList<Integer>();
	/**
	 * Last order by clause chosen from a header, reapplied after a single filter is removed.
	 */
	private String currentOrderBy;
	/**
	 * Short localized date style used only for java.sql.Date values.
	 */
	private DateTimeFormatter dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);

	/** Pannello diviso: tabella a sinistra + assistente AI laterale a destra. */
	private SashForm splitPane = null;
	/** Composite lato destro che ospita la chat AI del resultset corrente. */
	private AiChatComposite aiChatComposite = null;
	/** Dialog non modale per la chat AI, apribile via menu. */
	private AiChatDialog aiChatDialog = null;

	/**
	 * The constructor resets every view field. The SQL itself arrives later through setSqlToken,
	 * which must be called before startSql.
	 */
	public TableSqlView(final SqlAgent agent, final ISqlViewManager viewManager,
			final AbstractSqlFilter filter) {
		super(agent, viewManager, filter);
		intSql = null;
		intSqlParms = null;
		intSqlParmsNames = null;
		intSqlString = null;
		namLab = null;
		formatters = null;
		activeSelect = false;
		changeColumnCount = false;
		even = null;
		odd = null;
		rowsRead = 0;
	}

	@Override
	public Composite startSql(final Composite video) throws IntViewException {
		try {
			// Every start begins from the original SQL, so filters or sorting from an earlier run
			// are dropped.
			intSqlString = SqlUtilities.fixNewLine(intSql);
			if (sqlSelection) {
				return videoSql(video);
			}
			return updateSql();
		} catch (IntViewException mue) {
			throw mue;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.load"), e);
		}
	}

	/**
	 * Esegue la SQL in scrittura ed informa sulle righe aggiornate.
	 * 
	 * @throws Exception
	 */
	private Composite updateSql() throws Exception {
		// Runs the statement as a write. The count it returns is formatted into the message of the
		// update event, and no composite is shown for it.
		int num = agent.executeUpdate(intSqlString, intSqlParms, intSqlParmsNames);
		fireSqlUpdateEvent(new SqlUpdateEvent(this,
				String.format(Messages.getString("text.sql.rowmgr"), Integer.toString(num))));
		return null;
	}

	/**
	 * Esegue la SQL in lettura e ne mostra il risultato in tabella.
	 * 
	 * @param video
	 * @return
	 * @throws Exception
	 */
	private Composite videoSql(final Composite video) throws Exception {
		// Forces the columns to be rebuilt and packed, because a new select may have a different
		// column set.
		changeColumnCount = true;
		if (even == null) { even = video.getDisplay().getSystemColor(SWT.COLOR_WHITE); }
		if (odd == null) {
			odd = video.getDisplay().getSystemColor(
					viewManager.isDashboardMode() ? SWT.COLOR_GRAY : SWT.COLOR_YELLOW);
		}
		// The table is built only once per view, or again after it has been disposed, and later
		// calls reuse it.
		if ((intTable == null) || (intTable.isDisposed())) {
			buildTable(video);
		}
		// Opens the result set, rebuilds the columns and shows the first batch of up to 64 rows.
		executeSql(true, false);
		// The old mouse listener is removed before the new one is added, so repeated calls do not
		// open the menu more than once per click.
		if (popupListener != null) { intTable.removeListener(SWT.MouseDown, popupListener); }
		popupListener = new Listener() {
			public void handleEvent(final Event event) {
				try {
					// A middle click shows a menu with a single item that copies the working SQL
					// to the clipboard.
					if (event.button == 2) {
						final Menu popup =
							new Menu(intTable.getShell(), SWT.POP_UP);
						MenuItem mi = VideoBuilder.buildMItem(popup, SWT.PUSH,
								Messages.getString("text.sql.copysql"), null, 0);
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(final Event event) {
								try {
									final Clipboard cb = new Clipboard(intTable.getDisplay());
									final TextTransfer textTransfer = TextTransfer.getInstance();
									cb.setContents(new String[] { intSqlString },
											new Transfer[] { textTransfer });
									cb.dispose();
								} catch (Exception e) { showErrMsgBox(e); }
							}
						});
						popup.setVisible(true);
					}
					// Only right clicks inside the table's client area go on to build the main
					// menu.
					if (event.button != 3) return;
					Rectangle r = intTable.getClientArea();
					if (!r.contains(event.x, event.y)) return;
					int idx = intTable.getSelectionIndex();
					int col = -1;
					String selVal = "";
					// The column is found by comparing the click x with the cell bounds of the
					// selected row, not of the row under the pointer. With no selection, column
					// stays -1 and only the general items are built.
					if (idx >= 0) {
						for (int i = 0; i < intTable.getColumnCount(); i++) {
							r = intTable.getItem(idx).getBounds(i);
							if ((event.x >= r.x) && (event.x <= (r.x + r.width))) {
								col = i;
								selVal = intTable.getItem(idx).getText(i);
								break;
							}
						}
					}
					final int column = col;
					final String selectedVal = selVal;
					// The control position is captured now, so the menu and the filter dialogs
					// open at the same place.
					final int[] xy = VideoBuilder.getControlPosition(intTable);
					final int cX = xy[0];
					final int cY = xy[1];
					final Menu popup =
						new Menu(intTable.getShell(), SWT.POP_UP);
					MenuItem mi = VideoBuilder.buildMItem(popup, SWT.PUSH,
							Messages.getString("text.sql.xlsexport"), null, 0);
					mi.addListener(SWT.Selection, new Listener() {
						public void handleEvent(final Event event) {
							try {
								// Export works on a new standalone token built from the current
								// working SQL and parameters, so the active filters, hidden
								// columns and sort are exported too.
								final ExcelSqlView esv = new ExcelSqlView(agent);
								esv.setSqlToken(new SqlToken(SqlTokenType.SQL_STANDALONE, null, null,
										intSqlString, intSqlParms, intSqlParmsNames));
								viewManager.getExportManager().exportRequest(null,
										ExportType.DBEXCEL, new Object[] { esv });
							} catch (Exception e) { showErrMsgBox(e); }
						}
					});
					mi = VideoBuilder.buildMItem(popup, SWT.PUSH,
							Messages.getString("text.sql.refresh"), null, 0);
					mi.addListener(SWT.Selection, new Listener() {
						public void handleEvent(final Event event) {
							try {
								refreshSql(false);
							} catch (Exception e) { showErrMsgBox(e); }
						}
					});
					mi = VideoBuilder.buildMItem(popup, SWT.PUSH,
							Messages.getString("text.sql.filtersdel"), null, 0);
					mi.addListener(SWT.Selection, new Listener() {
						public void handleEvent(final Event event) {
							try {
								clearSqlFilters();
							} catch (Exception e) { showErrMsgBox(e); }
						}
					});
					new MenuItem(popup, SWT.SEPARATOR);
					// -------- Integrazione AI: apri pannello laterale --------
					final MenuItem miAiSplit = VideoBuilder.buildMItem(popup, SWT.PUSH,
							"\uD83E\uDD16 Assistente AI (Pannello laterale)", null, 0);
					miAiSplit.addListener(SWT.Selection, new Listener() {
						public void handleEvent(final Event event) {
							try {
								toggleAiSplitPanel(true);
							} catch (Exception e) { showErrMsgBox(e); }
						}
					});
					// -------- Integrazione AI: apri dialog non-modale --------
					final MenuItem miAiDialog = VideoBuilder.buildMItem(popup, SWT.PUSH,
							"\uD83D\uDCAC Assistente AI (Finestra separata)", null, 0);
					miAiDialog.addListener(SWT.Selection, new Listener() {
						public void handleEvent(final Event event) {
							try {
								openAiDialog();
							} catch (Exception e) { showErrMsgBox(e); }
						}
					});
					// -------- Configura provider AI --------
					final MenuItem miAiCfg = VideoBuilder.buildMItem(popup, SWT.PUSH,
							"\u2699\uFE0F Assistente AI: Configura provider...", null, 0);
					miAiCfg.addListener(SWT.Selection, new Listener() {
						public void handleEvent(final Event event) {
							try {
								final AiConfigDialog dlg = new AiConfigDialog(
										intTable.getShell(), false);
								dlg.open();
							} catch (Exception e) { showErrMsgBox(e); }
						}
					});
					new MenuItem(popup, SWT.SEPARATOR);
					// The items after this need a known column, because they read namLab[column]
					// for the filter key, the type and the label.
					if (column != -1) {
						// se ho cliccato su una colonna
						if (currentFilters.containsKey(namLab[column][0]))
							// se ho dei filtri applicati a questa colonna
							for (SqlFilter sqlf : currentFilters.get(namLab[column][0])) {
								mi = VideoBuilder.buildMItem(popup, SWT.PUSH,
										Messages.getString("text.sql.filterscoldel") +
												" " + sqlf.toString(), null, 0);
								mi.addListener(SWT.Selection, new Listener() {
									public void handleEvent(final Event event) {
										try {
											clearSqlFilters(namLab[column][0], sqlf);
										} catch (Exception e) {
											showErrMsgBox(e);
										}
									}
								});
							}
						mi = VideoBuilder.buildMItem(popup, SWT.PUSH,
							Messages.getString("text.sql.copy"), null, 0);
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(final Event event) {
								try {
									final Clipboard clipboard = new Clipboard(video.getDisplay());
									clipboard.setContents(new String[] { selectedVal.trim() },
											new Transfer[] { TextTransfer.getInstance() });
									clipboard.dispose();
								} catch (Exception e) { showErrMsgBox(e); }
							}
						});
						// Hiding a column rewrites the SQL. It is offered only when the first flag
						// from chkSqlString is false.
						if (!sqlConstraints) {
							mi = VideoBuilder.buildMItem(popup, SWT.PUSH,
									Messages.getString("text.sql.colhide"), null, 0);
							mi.addListener(SWT.Selection, new Listener() {
								public void handleEvent(final Event event) {
									try {
										removeSqlColumn(namLab, column);
										// The column is recorded so that removing a single filter
										// later hides the columns again.
										removedColumns.add(column);
									} catch (Exception e) {
										showErrMsgBox(e);
									}
								}
							});
						}
						mi = VideoBuilder.buildMItem(popup, SWT.PUSH,
								Messages.getString("text.sql.newfilter"), null, 0);
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(final Event event) {
								final VideoSqlViewFilter svf = new VideoSqlViewFilter(intTable.getShell());
								final String[] fV = svf.open(cX, cY);
								try {
									if (fV != null) {
										// The filter dialog returns the filter values, or null
										// when nothing was chosen, so nothing is applied on null.
										// The column type at namLab index 3 must parse as an
										// integer.
										addSqlFilter(namLab[column][0], fV, false, namLab[column][3]);
									}
								} catch (Exception e) { showErrMsgBox(e); }
							}
						});
						mi = VideoBuilder.buildMItem(popup, SWT.PUSH,
								Messages.getString("text.sql.netfilterexcl"), null, 0);
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(final Event event) {
								final VideoSqlViewFilter svf = new VideoSqlViewFilter(intTable.getShell());
								final String[] fV = svf.open(cX, cY);
								try {
									if (fV != null) {
										addSqlFilter(namLab[column][0], fV, true, namLab[column][3]);
									}
								} catch (Exception e) { showErrMsgBox(e); }
							}
						});
						mi = VideoBuilder.buildMItem(popup, SWT.PUSH,
								Messages.getString("text.sql.newfilterval") +
									" " + selectedVal, null, 0);
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(final Event event) {
								try {
									// Filters on the exact displayed value, with "=" as the
									// operator. The text may be truncated or formatted by
									// executeSql.
									addSqlFilter(namLab[column][0], new String[] { "=", selectedVal },
											false, namLab[column][3]);
								} catch (Exception e) { showErrMsgBox(e); }
							}
						});
						mi = VideoBuilder.buildMItem(popup, SWT.PUSH,
								Messages.getString("text.sql.netfilterexcl") +
									" " + selectedVal, null, 0);
						mi.addListener(SWT.Selection, new Listener() {
							public void handleEvent(final Event event) {
								try {
									addSqlFilter(namLab[column][0], new String[] { "=", selectedVal },
											true, namLab[column][3]);
								} catch (Exception e) { showErrMsgBox(e); }
							}
						});
						// --------- Integrazione AI: contesto riga + cella ---------
						final MenuItem miAiAskRow = VideoBuilder.buildMItem(popup, SWT.PUSH,
								"\uD83E\uDD16 Chiedi all'AI su questa riga/cella", null, 0);
						miAiAskRow.addListener(SWT.Selection, new Listener() {
							public void handleEvent(final Event event) {
								try {
									// Opens the side panel first so that aiChatComposite is
									// visible. It then switches its context supplier to the
									// extractor call with true and sends a prompt built from the
									// column label and the cell value.
									toggleAiSplitPanel(true);
									if (aiChatComposite != null) {
										aiChatComposite.setContextSupplier(
												() -> RecordsetExtractor.extract(TableSqlView.this, true));
										aiChatComposite.submitPrompt(
												"Analizza la riga/cella selezionata: " +
												namLab[column][1] + " = \"" + selectedVal + "\".");
									}
								} catch (Exception e) { showErrMsgBox(e); }
							}
						});
					}
					popup.setLocation(cX, cY);
					popup.setVisible(true);
				} catch (Exception e) { showErrMsgBox(e); }
			}
		};
		intTable.addListener(SWT.MouseDown, popupListener);
		// The dashboard interval is the configured refresh time multiplied as minutes, with 5 used
		// when it is 0. For example, 0 gives 5*60*1000 = 300000 ms, and 2 gives 120000 ms.
		if (viewManager.isDashboardMode()) {
			long millis =
					(viewManager.getRefreshTime() != 0 ? viewManager.getRefreshTime() : 5) *
						60 * 1000;
			// The previous timer is cancelled so that running the select again does not stack refreshes.
			if (scheduler != null) { scheduler.cancel(); }
			scheduler = new Timer();
			scheduler.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						// Runs on the timer thread. With async true, refreshSql posts the reload
						// to the display thread, and any errors are only printed.
						refreshSql(true);
						fireSqlRefreshEvent(new SqlRefreshEvent(this,
								DateFormat.getDateTimeInstance().format(new Date())));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, millis, millis);
		}
		// buildTable always creates the sash before the table, so the sash holding both table and
		// chat is what gets placed in the view.
		return (splitPane != null ? splitPane : intTable);
	}
	
	/**
	 * Gestisce il result set della SQL al fine di eseguire letture successive.
	 *
	 * @throws Exception
	 */
	private void loadResultSet() throws Exception {
		// Any result set still open is closed before a new one is opened, so only one is held at a
		// time.
		if (activeSelect) {
			activeSelect = false;
			agent.closeSelect(intResSet);
		}
		intResSet = agent.executeSelect(intSqlString, false, viewManager.getPreSql(), intSqlParms, intSqlParmsNames);
		rowsRead = 0;
		activeSelect = true;
		// Metadata and formatters are taken from each new result set, because filters and hidden
		// columns can change the column list.
		namLab = SqlUtilities.getColumnNameAndLabel(intResSet.getMetaData(), agent.isLegacy());
		formatters = buildFormatters();
	}

	/**
	 * Builds one DecimalFormat per column that has a pattern at namLab index 4. The other entries
	 * stay null, and those columns fall back to date or string reading.
	 */
	private NumberFormat[] buildFormatters() {
		NumberFormat[] formats = new NumberFormat[namLab.length];
		for (int i = 0; i < namLab.length; i++) {
			if (namLab[i].length > 4 && namLab[i][4] != null) {
				formats[i] = new DecimalFormat(namLab[i][4]);
			}
		}
		return formats;
	}
	
	/**
	 * Svuota la tabella e, se richiesto, ne ricostruisce le colonne.
	 *
	 * @throws Exception
	 */
	private void loadTable() throws Exception {
		// Rows are always cleared and the scroll reset to the top. The columns themselves are
		// recreated only when changeColumnCount is set.
		intTable.removeAll();
		intTable.getVerticalBar().setSelection(0);
		if (!changeColumnCount)
			return;
		for (final TableColumn t : intTable.getColumns()) {
			t.dispose();
		}
		for (final String[] element : namLab) {
			final String lab = element[1];
			final String colName = element[2];
			final TableColumn t = new TableColumn(intTable, SWT.NONE);
			t.setText(lab);
			if (!sqlConstraints) {
				t.addListener(SWT.Selection, new Listener() {
					public void handleEvent(final Event event) {
						// controlla se sto cliccando su una label contenuta nel valore di order by
						final int i = intSqlString.toLowerCase().indexOf("order by");
						String descend = "";
						if (i != -1) {
							descend = intSqlString.substring(i + 8).trim().equals(colName) ? " desc" : "";
						}
						// The clause is also stored in currentOrderBy, so clearSqlFilters(column,
						// filter) can apply it again. The query is then rerun from the start.
						intSqlString = addOrderBy(intSqlString, currentOrderBy = " order by " + colName + descend);
						executeSql(true, false);		
					}
				});
			}
		}
	}

	/**
	 * Abilita il comando order by alla SQL corrente.
	 * 
	 * @param intSqlString SQL a cui applicare l'ordinamento
	 * @param orderBy clausola order by da accodare
	 * @return
	 */
	private String addOrderBy(String intSqlString, final String orderBy) {
		// Cuts the SQL at the first case-insensitive "order by" and appends the new clause. For
		// example, "select a from t order by a" plus " order by b" gives "select a from t  order
		// by b".
		int i = intSqlString.toLowerCase().indexOf("order by");
		if (i != -1) {
			intSqlString = intSqlString.substring(0, i);
		}
		return intSqlString + orderBy;
	}

	/**
	 * Esegue una nuova lettura della SQL corrente.
	 * 
	 * @param async col valore true la lettura viene accodata sul thread
	 *        dell'interfaccia, in caso di valore false viene eseguita subito.
	 * @throws Exception
	 */
	private void refreshSql(final boolean async) throws Exception {
		if (async) {
			// Async calls come from the timer thread, so the reload is posted with asyncExec to
			// the display thread that owns the table.
			intTable.getDisplay().asyncExec(() -> { executeSql(true, async); });
		} else {
			executeSql(true, async);
		}
	}

	/**
	 * Azzera i filtri presenti sulla SQL corrente e gli eventuali order by.
	 * 
	 * @throws Exception
	 */
	private void clearSqlFilters() throws Exception {
		// Goes back to the original SQL, which drops every filter, hidden column and sort at once.
		// The column rebuild is forced because hidden columns come back.
		intSqlString = SqlUtilities.fixNewLine(intSql);
		changeColumnCount = true;
		this.currentFilters.clear();
		this.removedColumns.clear();
		currentOrderBy = null;
		executeSql(true, false);
	}

	/**
	 * Rimuove un filtro specifico dalla SQL cosi come lo ha passato l'utente. Per
	 * cui applica nuovamente i filtri presenti nella lista currentFilters, rimuove
	 * tutte le colonne che erano state rimosse dall'utente in precedenza e infine
	 * applica l'eventuale order by.
	 * 
	 * @param columnName - nome colonna a cui appartiene il filtro
	 * @param filter
	 * @throws Exception
	 * @throws NumberFormatException
	 */
	private void clearSqlFilters(String columnName, SqlFilter filter) throws NumberFormatException, Exception {
		// rimuovo il filtro
		currentFilters.get(columnName).remove(filter);
		// riparto dalla SQL originale
		intSqlString = SqlUtilities.fixNewLine(intSql);
		// The columns need rebuilding only if some had been hidden, because those hidden columns
		// are stripped from the SQL again below.
		changeColumnCount = !removedColumns.isEmpty();
		// applico nuovamente i filtro rimasti
		for (SqlFilter s : currentFilters.entrySet().stream().map(p -> p.getValue()).flatMap(f -> f.stream()).collect(Collectors.toList())) {
			intSqlString = SqlUtilities.addSqlFilter(intSqlString, s.column, Integer.parseInt(s.columnType), s.filterValue, s.negationFilter, agent);
		}
		// rimuovo le colonne che l'utente aveva eliminato: namLab elenca gia' solo quelle rimaste
		if (!removedColumns.isEmpty()) {
			// Passing -1 with the current namLab lets removeSqlColumn rewrite the SQL to the
			// columns that were showing before the rebuild.
			intSqlString = SqlUtilities.removeSqlColumn(intSqlString, namLab, -1);
		}
		// applico l'eventuale order by
		if (currentOrderBy != null) {
			intSqlString = addOrderBy(intSqlString, currentOrderBy);
		}
		executeSql(true, false);

	}

	/**
	 * Aggiunge filtro e lo aggiunge alla lista.
	 * 
	 * @param columnName
	 * @param filterValue
	 * @param negationFilter
	 * @param columnType
	 * @throws Exception
	 */
	private void addSqlFilter(String columnName, String[] filterValue, boolean negationFilter, String columnType)
			throws Exception {
		// The type is parsed before the filter is recorded. If it is not numeric, the exception
		// leaves currentFilters unchanged.
		intSqlString = SqlUtilities.addSqlFilter(this.intSqlString, columnName, Integer.parseInt(columnType),
				filterValue, negationFilter, agent);
		// aggiorno la lista filtri solo se la SQL e' stata costruita
		currentFilters.computeIfAbsent(columnName, s -> new ArrayList<SqlFilter>())
				.add(new SqlFilter(columnName, filterValue, negationFilter, columnType));
		executeSql(true, false);
	}

	private void removeSqlColumn(final String[][] namLab, final int column) throws Exception {
		// Rewrites the working SQL without the column, and the forced rebuild then recreates the
		// table columns to match the new result set.
		intSqlString = SqlUtilities.removeSqlColumn(intSqlString, namLab, column);
		changeColumnCount = true;
		executeSql(true, false);
	}

	/**
	 * Metodo di base per la lettura della SQL.
	 *
	 * @param firstSql determina se eseguire la SQL dall'inizio o continuare la
	 *        lettura precedente
	 * @param async col valore true gli errori vengono solo stampati, in caso di
	 *        valore false vengono mostrati all'utente.
	 */
	private void executeSql(final boolean firstSql, final boolean async) {
		try {
			// The wait cursor goes on the active shell, if there is one. The finally block always
			// restores the arrow, even when the read fails.
			if (intTable.getDisplay().getActiveShell() != null) {
				intTable.getDisplay().getActiveShell().setCursor(
						intTable.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
			}
			if (firstSql) {
				loadResultSet();
				loadTable();
			}
			// Reads until 64 more rows are appended or the result set ends. Rows rejected by the
			// view filter do not count, because continue skips the increment. For example, with
			// rowsRead 128 the batch stops at 192.
			for (int row = rowsRead + 64;
					(rowsRead < row) && (intResSet.next());) {
				// The view filter tests the current result set row, and rows it rejects are
				// skipped without being shown.
				if (getFilter() != null && !getFilter().checkRow(intResSet)) continue;
				// Reads one value per table column, using JDBC's 1-based column index j + 1.
				final String[] values = new String[intTable.getColumnCount()];
				for (int j = 0; j < values.length; j++) {
					try {
						String v = null;
						// A number is formatted only when its column has a pattern. A
						// java.sql.Date uses the short localized date style, and everything else
						// is read as a string.
						if (formatters[j] != null && (intResSet.getObject(j + 1) instanceof Number)) {
							v = formatters[j].format(intResSet.getObject(j + 1));
						} else if (intResSet.getObject(j + 1) instanceof java.sql.Date) {
							v = ((java.sql.Date) intResSet.getObject(j + 1)).toLocalDate().format(dateFormat);
						} else {
							v = intResSet.getString(j + 1);
						}
						// Keeps only the text before the first carriage return, or else the first
						// newline, or else the first tab. For example, "ab\ncd" shows as "ab".
						int x = v.indexOf("\r");
						if (x == -1) {
							x = v.indexOf("\n");
						}
						if (x == -1) {
							x = v.indexOf("\t");
						}
						if (x != -1) {
							v = v.substring(0, x);
						}
						values[j] = v;
						if (values[j] == null) {
							values[j] = "";
						}
					} catch (Exception e) {
						values[j] = "";
					}
				}
				final TableItem tr = new TableItem(intTable, SWT.NONE);
				tr.setText(values);
				// Striping follows rowsRead, so rows keep alternating across batches. Row 0 gets
				// even, and row 1 gets odd.
				if (rowsRead % 2 == 0) {
					tr.setBackground(even);
				} else {
					tr.setBackground(odd);
				}
				rowsRead += 1;
			}
			// Columns are packed once, after the first batch that follows a column rebuild, so
			// their widths fit that batch's content.
			if (changeColumnCount) {
				changeColumnCount = false;
				for (final TableColumn t : intTable.getColumns()) {
					t.pack();
				}
			}
		} catch (Exception e) {
			// The async flag decides how errors are reported: printed for timer refreshes, and
			// shown in a dialog for user actions.
			if (async) {
				e.printStackTrace();
			} else {
				showErrMsgBox(e);
			}
		} finally {
			if (intTable.getDisplay().getActiveShell() != null) {
				intTable.getDisplay().getActiveShell()
					.setCursor(intTable.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
			}
			
		}
	}

	private void buildTable(final Composite video) throws Exception {
		// Pannello diviso orizzontale: tabella a sinistra, chat AI a destra.
		splitPane = new SashForm(video, SWT.HORIZONTAL);
		int style = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION;
		// The table is the first child of the sash and the chat panel is the second.
		// toggleAiSplitPanel's 65/35 weights follow this order.
		intTable = new Table(splitPane, style);
		intTable.setLinesVisible(true);
		intTable.setHeaderVisible(true);
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			final ScrollBar sb = VideoBuilder.getVerticalBar(intTable);
			sb.addSelectionListener(new SelectionListener() {
				private int position = 0;

				public void widgetDefaultSelected(final SelectionEvent ev) {
				}

				// On client installs, scrolling downward loads the next batch while the select is
				// still open. Scrolling up only updates the stored position.
				public void widgetSelected(final SelectionEvent ev) {
					if (activeSelect && (sb.getSelection() > position)) {
						executeSql(false, false);
					}
					position = sb.getSelection();
				}
			});
		}
		intTable.addKeyListener(new KeyListener() {
			public void keyPressed(final KeyEvent key) {
				// Page Down also loads the next batch, appended without reopening the query.
				if (activeSelect && (key.keyCode == SWT.PAGE_DOWN)) {
					executeSql(false, false);
				}
			}

			public void keyReleased(final KeyEvent key) {
			}
		});
		// Selection and double-click or Enter go to this class's handleEvent, which fires the
		// matching selection event.
		intTable.addListener(SWT.Selection, this);
		intTable.addListener(SWT.DefaultSelection, this);

		// Composite chat AI laterale.
		aiChatComposite = new AiChatComposite(splitPane, SWT.BORDER,
				() -> RecordsetExtractor.extract(TableSqlView.this, false));
		// Closing the chat only hides the panel. Detaching hides it and moves the conversation to
		// the separate dialog.
		aiChatComposite.setOnCloseCallback(v -> toggleAiSplitPanel(false));
		aiChatComposite.setOnDetachCallback(v -> {
			toggleAiSplitPanel(false);
			openAiDialog();
		});

		// Imposta tabella come controllo principale del sash (massimizza visibile).
		splitPane.setMaximizedControl(intTable);
	}

	@Override
	public boolean close() {
		try {
			// The timer is cancelled first, so no refresh is posted while the widgets are being
			// disposed.
			if (scheduler != null) {
				scheduler.cancel();
			}
			super.close();
			if (aiChatDialog != null && aiChatDialog.isOpen()) {
				aiChatDialog.close();
			}
			// Disposing the sash also disposes the table inside it. The table check after it
			// covers the case where the sash was not built.
			if (splitPane != null && !splitPane.isDisposed()) {
				splitPane.dispose();
			}
			if (intTable != null && !intTable.isDisposed()) {
				intTable.dispose();
			}
			if (agent == null) return true;
			if (!activeSelect) return true;
			// The result is whatever closing the open result set reports. With no agent or no open
			// select, close returns true, and it also returns true on any exception.
			return agent.closeSelect(intResSet);
		} catch (Exception e) { return true; }
	}

	/**
	 * Mostra il messaggio di errore.
	 */
	private void showErrMsgBox(final Exception exc) {
		// Once the table is disposed there is no shell to show a dialog on, so the error is only
		// printed.
		if (intTable.isDisposed()) {
			exc.printStackTrace();
		} else {
			final IntViewErrorMessage iwem = new IntViewErrorMessage(intTable.getShell());
			iwem.open(exc);
		}
	}

	@Override
	public void rowDown() {
		// Moves the selection down one row and loads the next batch when the move goes past the
		// loaded rows. For example, with 64 items and row 63 selected, it loads more and selects
		// row 64. If the result set is exhausted, it stays on row 63.
		if (intTable == null) return;
		int k = intTable.getItemCount();
		if (k == 0) return;
		int i = intTable.getSelectionIndex();
		if (++i >= k) {
			executeSql(false, false);
			k = intTable.getItemCount();
		}
		if (i >= k) {
			i = k - 1;
		}				
		intTable.setSelection(i);
		Event evt = new Event();
		evt.type = SWT.Selection;
		// A synthetic Selection event makes keyboard-style moves notify listeners just as a click
		// does.
		handleEvent(evt);
	}

	@Override
	public void rowUp() {
		if (intTable == null) return;
		int k = intTable.getItemCount();
		if (k == 0) return;
		int i = intTable.getSelectionIndex();
		// With no selection the index is -1, so it drops to -2 and is clamped to the first row.
		if (--i < 0) i = 0;
		intTable.setSelection(i);
		Event evt = new Event();
		evt.type = SWT.Selection;
		handleEvent(evt);
	}

	public void handleEvent(final Event event) {
		try {
			// Collects the right-trimmed text of every selected row and column. A cell that fails
			// to read becomes an empty string.
			final TableItem[] sel = intTable.getSelection();
			if (sel == null || sel.length == 0) return;
			final String[][] txt = new String[sel.length][];
			for (int i = 0; i < sel.length; i++) {
				txt[i] = new String[intTable.getColumnCount()];
				for (int j = 0; j < txt[i].length; j++) {
					try {
						txt[i][j] = SqlUtilities.rightTrim(sel[i].getText(j));
					} catch (Exception e) { txt[i][j] = ""; }
				}
			}
			// SWT.Selection fires the selection event, and any other type, such as
			// DefaultSelection, fires the default selection event.
			if (event.type == SWT.Selection) {
				fireSqlSelectionEvent(new SqlSelectionEvent(sel, txt, null));
			} else {
				fireSqlDefaultSelectionEvent(new SqlSelectionEvent(sel, txt, null));
			}
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	/**
	 * Valorizza le variabili dell'oggetto in base alla SQL da eseguire.
	 *
	 * @param sqlToken
	 * @throws SqlException
	 */
	@Override
	public void setSqlToken(final SqlToken[] sqlToken) throws SqlException {
		super.setSqlToken(sqlToken);
		// Only a single standalone token is accepted. Any other shape throws a view-type
		// SqlException.
		if (sqlToken.length == 1 && sqlToken[0].getType() == SqlTokenType.SQL_STANDALONE) {
			intSql = sqlToken[0].getSql();
			intSqlParms = sqlToken[0].getSqlParms();
			intSqlParmsNames = sqlToken[0].getSqlParmsNames();
			// controllo se è un'istruzione select o una mgr
			boolean[] flags = SqlUtilities.chkSqlString(intSql);
			sqlConstraints = flags[0];
			sqlSelection = flags[1];
		} else {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.viewtype"), null);
		}
	}

	/**
	 * Model class che rappresenta un filtro SQL aggiunto ad una colonna della
	 * tabella corrente.
	 *
	 */
	class SqlFilter {
		private final String column;
		private final String[] filterValue;
		private final boolean negationFilter;
		private final String columnType;

		SqlFilter(String column, String[] filterValue, boolean negationFilter, String columnType) {
			super();
			this.column = column;
			this.filterValue = filterValue;
			this.negationFilter = negationFilter;
			this.columnType = columnType;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Arrays.hashCode is used because the value array needs content hashing, which keeps
			// hashCode consistent with equals.
			result = prime * result + Arrays.hashCode(filterValue);
			result = prime * result + Objects.hash(column, columnType, negationFilter);
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final SqlFilter other = (SqlFilter) obj;
			if (Objects.equals(column, other.column) && Objects.equals(columnType, other.columnType) &&
					Arrays.equals(filterValue, other.filterValue) &&
					(negationFilter == other.negationFilter))
				return true;
			return false;
		}

		@Override
		public String toString() {
			// Needs at least two values, the operator and the operand. Filters built here from the
			// dialog or the "=" items are read as having this shape.
			return filterValue[0] + " " + filterValue[1].trim()
					+ (negationFilter ? " filtro negativo" : "");
		}

	}

	/**
	 * Mostra o nasconde il pannello laterale della chat AI affiancato alla
	 * tabella.
	 *
	 * @param show true per mostrare la chat, false per tornare alla sola tabella.
	 */
	public void toggleAiSplitPanel(boolean show) {
		// Does nothing before buildTable has run or after the sash has been disposed.
		if (splitPane == null || splitPane.isDisposed()) return;
		if (show) {
			// Mostra entrambi i pannelli affiancati (65/35).
			splitPane.setMaximizedControl(null);
			splitPane.setWeights(new int[] { 65, 35 });
			if (aiChatComposite != null) aiChatComposite.refreshRecordsetContext();
		} else {
			splitPane.setMaximizedControl(intTable);
		}
		splitPane.layout(true);
	}

	/**
	 * Apre la chat AI in una finestra non modale separata, riutilizzando quella
	 * già aperta sulla stessa shell.
	 */
	public void openAiDialog() {
		Shell parentShell = (intTable != null && !intTable.isDisposed()) ? intTable.getShell() : null;
		// Opens a new dialog when none is open or when the table's shell has changed, closing the
		// old one first. Otherwise the open dialog is reused.
		if (aiChatDialog == null || !aiChatDialog.isOpen() ||
				aiChatDialog.getParent() != parentShell) {
			if (aiChatDialog != null && aiChatDialog.isOpen()) aiChatDialog.close();
			aiChatDialog = new AiChatDialog(parentShell,
					() -> RecordsetExtractor.extract(TableSqlView.this, false));
		}
		aiChatDialog.openNonModal();
	}

	public Table getTable() {
		return intTable;
	}

	public String getSqlString() {
		return this.intSqlString;
	}

	/**
	 * Returns the metadata of the last loaded result set, or null before the first select.
	 */
	public String[][] getNamLab() {
		return this.namLab;
	}

}
