/*
 * Shows a modal SWT preview of the rows to convert to Excel and lets the user choose a type for
 * each column. The constructor takes the column count from the first row; open then builds the
 * window through loadUI, loadTable and createTable and runs the event loop until the shell is
 * disposed. Each column's chosen type lives only in its header text: clicking a header cycles it,
 * and Ok maps the headers back to the letters 'T', 'D', 'S' and 'G' and stores them, with the save
 * checkbox, in eParms.
 */
package com.pelladex.print.exports;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Assistant per esportazione da PDF a Excel
 */
public class ExcelParserUI extends Dialog {
    public static final int WIDTH = 600;
    public static final int HEIGHT = 400;

    /**
     * Shell di dialogo
     */
    private Shell shell = null;
    /**
     * Composite per esposizione elementi
     */
    private Composite composite = null;
    /**
     * Bottone conferma elaborazione
     */
    private Button bOk = null;
    /**
     * Bottone annullamento processo
     */
    private Button bCancel = null;
    /**
     * Bottone se salvare le assegnazioni colonne
     */
    private Button bSave = null;
    /**
     * Colore sfondo righe pari
     */
    private Color colorPari = null;
    /**
     * Colore sfondo righe dispari
     */
    private Color colorDispari = null;
    /**
     * Tabella visualizzazione tipolofie default colonne tabella
     */
    private Table table = null;
    /**
     * Testo prevalore assegnato alla colonna
     */
    private static final String GENERICA = "Generica";
    /**
     * Testo prevalore assegnato alla colonna
     */
    private static final String TESTO = "Testo";
    /**
     * Testo prevalore assegnato alla colonna
     */
    private static final String DATA = "Data";
    /**
     * Testo prevalore assegnato alla colonna
     */
    private static final String SALTA = "Salta";
    /**
     * Righe da elaborare
     */
    private Vector<Vector<String>> rows = null;
    /**
     * Numero colonne tabella
     */
    private int columnNumber = 0;
    /**
     * Tipologie colonne ('T', 'D', 'S', 'G')
     */
    private char[] columnType = null;

    /**
     * Parametri di conversione correnti
     */
    private final ExcelConversionParms eParms;

    /**
     * Esito conferma
     */
    private boolean ok = false;

    /**
     * Costruttore
     * @param rows righe da elaborare
     */
    public ExcelParserUI(Vector<Vector<String>> rows, Shell sShell, ExcelConversionParms eParms) {
        super(sShell);
        this.eParms = eParms;

        this.rows = rows;
        // With no rows columnNumber stays 0, and open then returns false without showing anything;
        // later rows are cut or padded to this first-row width.
        if (rows.size() > 0) {
            columnNumber = rows.elementAt(0).size();
        }
    }

    /**
     * Dialog
     * @return true se confermato
     */
    public boolean open() {
        // Nothing to preview, so no window is built and the result is "not confirmed".
        if (columnNumber == 0)
            return false;

        setText("Anteprima conversione in formato excel");
        Shell parent = getParent();
        shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
        shell.setText(getText());
        shell.setSize(WIDTH, HEIGHT);

        loadUI();

        shell.open();
        Display display = parent.getDisplay();
        // Returns only once the shell is disposed, by Ok, Cancel or closing the window; ok stays
        // false unless Ok was pressed.
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
                display.sleep();
        }
        return ok;
    }

    /**
     * Caricamento interfaccia
     */
    private void loadUI() {

        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 4;
        shell.setLayout(layout);

        composite = new Composite(shell, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData);
        layout = new GridLayout(1, false);
        layout.marginWidth = 2;
        composite.setLayout(layout);

        // Alternating row backgrounds used by loadTable: white for even rows, a pale yellow for
        // odd ones.
        colorPari = new Color(shell.getDisplay(), 255, 255, 255);
        colorDispari = new Color(shell.getDisplay(), 244, 243, 171);

        loadTable();

        ButtonHandler bh = new ButtonHandler();
        Composite bComp = new Composite(shell, SWT.NONE);
        // A null layout lets setBounds place the buttons absolutely: Ok at x 10, Cancel at 110,
        // the checkbox at 220, all 10 pixels from the top.
        bComp.setLayout(null);
        bOk = new Button(bComp, SWT.PUSH);
        bOk.setText("Ok");
        bOk.setToolTipText("Conferma ed elaborazione");
        bOk.addListener(SWT.Selection, bh);
        bOk.setBounds(10, 10, 100, 30);

        bCancel = new Button(bComp, SWT.PUSH);
        bCancel.setText("Cancel");
        bCancel.setToolTipText("Annullamento elaborazione");
        bCancel.addListener(SWT.Selection, bh);
        bCancel.setBounds(110, 10, 100, 30);

        bSave = new Button(bComp, SWT.CHECK);
        bSave.setText("Salva Parametri");
        bSave.setToolTipText("Salvare i parametri di conversione");
        bSave.setBounds(220, 10, 150, 30);
        // The checkbox starts from the stored save preference, so an earlier choice is offered
        // again.
        bSave.setSelection(eParms.isSave());

        bOk.setFocus();
    }

    /**
     * Caricamento tabella
     */
    private void loadTable() {
        // The table and its headers are created only once, before any row is added.
        if (table == null)
            createTable();

        for (int i = 0; i < rows.size(); ++i) {
            TableItem item = new TableItem(table, SWT.NONE);
            // Row 0 gets colorPari, row 1 colorDispari, row 2 colorPari again.
            if (i % 2 == 0) {
                item.setBackground(colorPari);
            } else {
                item.setBackground(colorDispari);
            }
            // Sized to the first-row width: with columnNumber 3 and a row of 2 cells, trans[2]
            // stays null; extra cells beyond 3 are ignored.
            String[] trans = new String[columnNumber];
            for (int j = 0; j < columnNumber && j < rows.elementAt(i).size(); ++j) {
                trans[j] = rows.elementAt(i).elementAt(j);
            }
            item.setText(trans);
        }
    }

    /**
     * Creazione tabella
     */
    private void createTable() {
        ColumnListener colList = new ColumnListener();
        int style = SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION;
        table = new Table(composite, style);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.heightHint = 300;
        table.setLayoutData(gridData);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        for (int i = 0; i < columnNumber; ++i) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setWidth(100);
            // Every column starts as saved in eParms (Generica when not saved); the header text is
            // the column's type and is read back when Ok is pressed.
            column.setText(getTypeText(i));
            column.addSelectionListener(colList);
        }
    }

    /**
     * Testo della tipologia salvata per la colonna
     */
    private String getTypeText(int i) {
        char[] saved = eParms.getColumnType();
        // A missing or shorter saved array falls back to 'G'; for example, saved {'T','D'} gives
        // column 2 the text Generica, and any letter other than T, D or S also shows as Generica.
        char type = (saved != null && i < saved.length) ? saved[i] : 'G';
        return type == 'T' ? TESTO : type == 'D' ? DATA : type == 'S' ? SALTA : GENERICA;
    }

    /**
     * Handler per la gestione dei bottoni
     */
    class ButtonHandler implements Listener {
        @Override
        public void handleEvent(Event event) {
            if (event.widget == bOk) {
                // A fresh array each time, so the stored types always match the headers as they
                // are at the moment Ok is pressed.
                columnType = new char[columnNumber];
                TableColumn[] tc = table.getColumns();
                // Any header text other than Testo, Data or Salta becomes 'G'; columns beyond the
                // table's actual columns keep the default char value.
                for (int i = 0; i < columnNumber && i < tc.length; ++i) {
                    if (tc[i].getText().equals(TESTO)) {
                        columnType[i] = 'T';
                    } else if (tc[i].getText().equals(DATA)) {
                        columnType[i] = 'D';
                    } else if (tc[i].getText().equals(SALTA)) {
                        columnType[i] = 'S';
                    } else {
                        columnType[i] = 'G';
                    }
                }
                // Only the Ok path changes ok and eParms; Cancel or closing leaves the earlier
                // parameters untouched.
                ok = true;
                eParms.setColumnType(columnType);
                eParms.setSave(bSave.getSelection());
            }
            try {
                // Disposing the shell is what ends the event loop in open, for both buttons.
                shell.dispose();
            } catch (Throwable e) {
                // DO NOTHING
            }
        }
    }

    /**
     * Finalizzatore
     */
    @Override
    protected void finalize() throws Throwable {
        // Disposes a shell still open when the dialog object is finalized.
        if (shell != null && !shell.isDisposed())
            shell.dispose();
        super.finalize();
    }

    /**
     * Handler per la gestione dei click sulle colonne
     */
    class ColumnListener implements SelectionListener {
        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Cycles Generica, Testo, Data, Salta and back: a click on Data gives Salta, a further
            // click gives Generica.
            if (((TableColumn) e.widget).getText().equals(GENERICA)) {
                ((TableColumn) e.widget).setText(TESTO);
            } else if (((TableColumn) e.widget).getText().equals(TESTO)) {
                ((TableColumn) e.widget).setText(DATA);
            } else if (((TableColumn) e.widget).getText().equals(DATA)) {
                ((TableColumn) e.widget).setText(SALTA);
            } else {
                // da salta torna generico
                ((TableColumn) e.widget).setText(GENERICA);
            }
        }
    }

}
