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
import org.eclipse.swt.widgets.Widget;

/**
 * Modal preview of the sampled rows. Clicking a column header marks that column as text or general
 * before the export.
 */
public class ExcelParserUI extends Dialog
{
	//attributi
	public static final int WIDTH = 600;
	public static final int HEIGHT = 400;
	
	private Shell shell = null;
    private Composite composite = null;
    private Button bOk = null;
    private Button bCancel = null;
    private Color colorPari = null;
    private Color colorDispari = null;
    private Table table = null;
    private static final String GENERICA = "Generica";
    private static final String TESTO = "Testo";
    private Vector<Vector<String>> rows = null;
    private int columnNumber = 0;
    private char[] columnType = null;
    
	/**
	 * The column count comes from the first row only.
	 */
	public ExcelParserUI(Vector<Vector<String>> data, Shell parentShell)
	{
		super(parentShell);
		rows = data;
		if( data.size() > 0)
			columnNumber = data.elementAt(0).size();		
	}	
	
	public char[] open()
	{
		// With no rows nothing is shown and null is returned, which the caller treats as a cancel.
		if( columnNumber == 0 )
			return null;
		setText("Anteprima conversione in formato excel");
		Shell parent = getParent();
		shell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setSize(WIDTH, HEIGHT);
		loadUI();
		shell.open();
	    Display display = parent.getDisplay ();
	    // Blocks until a button disposes the shell.
	    while (!shell.isDisposed())
	      if(!display.readAndDispatch()) display.sleep();
	    // Set only by OK; Cancel leaves it null.
	    return columnType;
	}
	
	private void loadUI()
	{
		//Shell
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		shell.setLayout(layout);
		
		composite = new Composite(shell,SWT.NONE);
		//primo livello
		GridData gridData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gridData);
		layout = new GridLayout(1, false);
		layout.marginWidth = 2;
		composite.setLayout(layout);
		
		//colori per riga 
		colorPari = new Color(shell.getDisplay(), 255, 255, 255);
		colorDispari = new Color(shell.getDisplay(), 244, 243, 171);
		
		loadTable();
		
		//pulsanti 
		ButtonHandler bh = new ButtonHandler();
		Composite bComp = new Composite(shell,SWT.NONE);
		// No layout is set, so the buttons are placed with fixed bounds.
		bComp.setLayout(null);
		bOk = new Button(bComp,SWT.PUSH);
		bOk.setText("Ok");
		bOk.setToolTipText("Conferma ed elaborazione");
		bOk.addListener(SWT.Selection,bh);
		bOk.setBounds(10,10,100,30);
		
		bCancel = new Button(bComp,SWT.PUSH);
		bCancel.setText("Cancel");
		bCancel.setToolTipText("Annullamento elaborazione");
		bCancel.addListener(SWT.Selection,bh);
		bCancel.setBounds(110,10,100,30);
		
		bOk.setFocus();
	}
	
	private void loadTable()
	{
		if ( table == null )
			createTable();
		//carico tutte le righe nella tabella (il vector di vector)
		for( int i = 0; i < rows.size(); i++)
		{
			TableItem item = new TableItem(table,SWT.NONE);
			if ( i%2 == 0)
				item.setBackground(colorPari);
			else
				item.setBackground(colorDispari);

			// Rows longer than columnNumber are cut; shorter rows leave trailing slots null.
			String[] trans = new String[columnNumber];
			for(int j = 0; j < columnNumber && j < rows.elementAt(i).size();j++)
			{
				trans[j] = rows.elementAt(i).elementAt(j);
			}
			item.setText(trans);
		}
	}
	
	private void createTable()
    {
		ColumnListener colList = new ColumnListener();
        int style = SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION;
        table = new Table(composite, style);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.heightHint = 300;
        table.setLayoutData(gridData);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        //creo le colonne
        for(int i =0; i < columnNumber; i++)
        {
        	TableColumn column = new TableColumn(table,SWT.NONE);
        	column.setWidth(100);
        	// The header text doubles as the column type. ColumnListener toggles it and
        	// ButtonHandler reads it back on OK.
        	column.setText(GENERICA);
        	column.addSelectionListener(colList);
        }
    }
	
	/**
	 * Disposes the shell if it is still open when this dialog is collected.
	 */
	protected void finalize() throws Throwable
	{
		if ( shell != null )
			if ( !shell.isDisposed() )
				shell.dispose();
		super.finalize();
	}
	
	//classe interna usata per la gestione dei pulsanti
	class ButtonHandler implements Listener 
	{
		public void handleEvent(Event event) 
	    {
			// 'T' marks a text column and anything else is written as 'G'; ExcelParser only checks
			// for 'T'.
			if( event.widget == bOk )
			{
				//domando indietro il type di ogni colonna
				columnType = new char[columnNumber];
				TableColumn[] tc = table.getColumns();
				for (int i = 0; i < columnNumber && i < tc.length; i++)
				{
					if ( tc[i].getText().equals(TESTO))
						columnType[i] = 'T';
					else
						columnType[i] = 'G';
				}
			}
	    	Widget widget = event.widget;
	    	try
	    	{
	    		// Both buttons close the dialog, which ends the loop in open.
	    		shell.dispose();
	    	}catch(Throwable e){}
	    }
	}
	
	//classe interna x la gestione del click sui nomi delle colonne
	class ColumnListener implements SelectionListener
	{
		public void widgetDefaultSelected(SelectionEvent e)
		{
		}
		public void widgetSelected(SelectionEvent e)
		{
			// Each click flips the header between GENERICA and TESTO.
			if(((TableColumn)e.widget).getText().equals(GENERICA))
				((TableColumn)e.widget).setText(TESTO);
			else
				((TableColumn)e.widget).setText(GENERICA);
		}
	}
}
