package com.pelladex.print.exports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.swt.widgets.Shell;

/**
 * Converts a text file whose fields are separated by '!' into a single-sheet XLS workbook with a
 * sheet named "Dati".
 */
public class ExcelParser 
{
	//attributi
	private int inizio = 0;
	/**
	 * Counts how often each row pattern occurs among the first 100 lines; lMaxPattern holds the
	 * highest count reached.
	 */
	private LinkedHashMap<String,Integer> lPattern = null;
	private int lMaxPattern = 0;
	private char[] columnType = null;
	//stile delle celle data, creato una volta per foglio
	private HSSFCellStyle dateStyle = null;
	//formati accettati per le colonne data ('D'); "yy" legge anche l'anno a quattro cifre
	private static final String[] DATE_FORMATS = {"dd/MM/yy", "dd.MM.yy", "dd-MM-yy", "yyyy-MM-dd"};
	
	public void parse(File file,File xlsFile,boolean rtvPattern, int rowLen, int lenFile,Shell padre) throws Exception
	{
		// Reset so that column types chosen in an earlier call do not apply to this file.
		columnType = null;
		dateStyle = null;
		//parametri di conversione salvati (tipologia colonne), se presenti
		ExcelConversionParms eParms = new ExcelConversionParms();
		if (rtvPattern)
		{
			rtvPattern(file,lenFile);
			if(padre !=null)
			{
				//passo le prime righe del file per avere un'anteprima
				ExcelParserUI epUI = new ExcelParserUI(getRows(100,file,lenFile),padre,eParms);
				// A false result ends here without creating the workbook file. This happens when
				// the preview is cancelled or no row matched the pattern.
				if(!epUI.open())
					return;
				eParms.store();
			}
		}
		// Without the dialog the saved column types apply.
		columnType = eParms.getColumnType();
		//inizio elaborazione
		try (FileOutputStream fos = new FileOutputStream(xlsFile);
				RandomAccessFile raf = new RandomAccessFile(file,"r"))
		{
			HSSFWorkbook wb = new HSSFWorkbook();
			HSSFSheet sheet = wb.createSheet();
			wb.setSheetName(0, "Dati");
			HSSFRow row = null;
			HSSFCell cell = null;
			String linea = null;
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			char decSeparator = dfs.getDecimalSeparator(); 
			char thSeparator = dfs.getGroupingSeparator();
			int nextRow = 0;
			while((linea = raf.readLine()) != null )
			{
				// Only lines with the most frequent pattern are exported; without rtvPattern every
				// line is exported.
				if ( rtvPattern )
				{
					String patt = getRowPattern(linea,lenFile);
					Integer valPa = lPattern.get(patt);
					if( valPa == null || valPa.intValue() != lMaxPattern )
						continue;
				}
				//non utilizzo il progressivo del file in quanto possono esistere righe disabilitate
				row = sheet.createRow(nextRow++);
				// getField keeps its cursor in inizio, so the cursor must restart at 0 for each line.
				inizio = 0;
				String campo = null;
				short colIndex = 0;
				short outIndex = 0;
				while((campo = getField(linea))!=null)
				{
					colIndex++;
					// le colonne 'S' (Salta) non vengono scritte nel foglio
					if( columnType != null && columnType.length >= colIndex && columnType[colIndex-1] == 'S' )
						continue;
					cell = row.createCell(outIndex++);
					// colIndex has already been incremented, so the column passed here is 1-based.
					loadCellValue(wb, cell, campo, decSeparator, thSeparator, colIndex);
				}
			}
			wb.write(fos);
		}
	}
	
	private void rtvPattern(File file,int lenFile) throws Exception
	{
		lPattern = new LinkedHashMap<String,Integer>();
		lMaxPattern = -1;
		try (RandomAccessFile raf = new RandomAccessFile(file,"r"))
		{
			for ( int i = 0; i < 100; i++  )
			{
				String rowPatt, row = raf.readLine();
				if( row == null )
					break;
				rowPatt = getRowPattern(row,lenFile);
				if( rowPatt != null)
				{
					Integer tr = lPattern.get(rowPatt);
					if ( tr == null )
					{
						lPattern.put(rowPatt, new Integer(1));
					}
					else
					{
						int v = tr.intValue();
						// The first occurrence of a pattern never raises lMaxPattern. If no pattern
						// repeats, it stays -1 and no line matches later.
						if( ++v > lMaxPattern )
							lMaxPattern = v;
						tr = new Integer( v );
						lPattern.put(rowPatt, tr );
					}
				}
			}
		}
	}
	
	/**
	 * Marks each '!' position with '1' in an array lenFile long; the other slots stay '\0'. For
	 * example, "a!b!" with lenFile 5 marks positions 1 and 3. A '!' at or past lenFile throws.
	 */
	private String getRowPattern(String row,int lenFile)
	{
	  	char[] chars = new char[lenFile];
		// Starting at -1 makes the first search begin at 0; later searches start just after the
		// last '!'.
		int i = -1;
		while (true)
		{
			i++;
			if( (i = row.indexOf("!",i)) == -1 )
			 break;
			chars[i] = '1';
		}
		return new String( chars );
	}
	
	/**
	 * Writes the field as a number when it holds only digits, separators, '-' and spaces;
	 * otherwise writes the original text. Example with a ',' decimal and '.' grouping separator:
	 * "1.234,50-" becomes "1234.50-", then "-1234.50", and is stored as -1234.5.
	 */
	private void loadCellValue(HSSFWorkbook wb,HSSFCell cell,String campo,char decSep,char thSep,short column)
	{
		//controllo se la stringa può contenere solo un valore numero ed è il seguente x.xxx.yyy,zzz
		char[] contenuto = campo.trim().toCharArray();
		// Same length as the input; the unused tail stays '\0', which trim() removes.
		char[] contout = new char[contenuto.length];
		boolean iniDec = false;
		short numDec = 0;
		int outI = 0;
		// Column types are indexed from 0, while column is 1-based.
		if( columnType != null && columnType.length >= column && columnType[column-1] == 'T' )
		{
			cell.setCellValue(campo);
			return;
		}
		// Date columns that match none of DATE_FORMATS stay text.
		if( columnType != null && columnType.length >= column && columnType[column-1] == 'D' )
		{
			Date data = getDate(campo.trim());
			if( data == null )
				cell.setCellValue(campo);
			else
			{
				if( dateStyle == null )
				{
					dateStyle = wb.createCellStyle();
					dateStyle.setDataFormat(wb.createDataFormat().getFormat("dd/mm/yyyy"));
				}
				cell.setCellValue(data);
				cell.setCellStyle(dateStyle);
			}
			return;
		}
		for( int i = 0; i < contenuto.length; i++)
		{
			if (contenuto[i] != decSep && contenuto[i] != '-' && contenuto[i] != ' ' && contenuto[i] != thSep && (contenuto[i] < '0' || contenuto[i] > '9'))
			{
				cell.setCellValue(campo);
				return;
			}
			if (contenuto[i] != thSep && contenuto[i] != decSep )
				contout[outI++] = contenuto[i];
			if(contenuto[i] == decSep )
			{
				iniDec = true;
				contout[outI++] = '.';
			}
			else if(iniDec && contenuto[i] >='0' && contenuto[i] <='9')
				numDec++;
		}
		String valore = new String(contout);
		if(valore.trim().endsWith("-") || valore.trim().endsWith("+"))
		{
			valore = valore.trim();
			if (valore.length() > 1 )
				valore = valore.substring(valore.length()-1,valore.length())+valore.substring(0,valore.length()-1);   
		}
		Double trans = null;
		try
		{
			// Empty fields, fields with spaces inside the number, or fields with several decimal
			// separators fail here and fall back to text.
			trans = new Double(valore.trim());
		}
		catch ( NumberFormatException e)
		{
			cell.setCellValue(campo);
			return;
		}
		cell.setCellValue(trans.doubleValue());
	}
	
	/**
	 * Reads the field as a date in one of DATE_FORMATS; null when none matches.
	 */
	private Date getDate(String campo)
	{
		for( int i = 0; i < DATE_FORMATS.length; i++ )
		{
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMATS[i]);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date data = sdf.parse(campo, pos);
			if( data != null && pos.getIndex() == campo.length() )
				return data;
		}
		return null;
	}
	
	/**
	 * Returns the text from inizio up to the next '!' or the line end, then moves inizio past that
	 * separator. A leading '!' is skipped.
	 */
	private String getField(String linea)
	{
		if ( linea == null)
			return null;
		if( inizio >= linea.length() )
			return null;
		if ( inizio == 0 && linea.startsWith("!"))
			inizio++;
		int fine = linea.indexOf("!",inizio);
		if( fine == -1 )
			fine = linea.length();
		String field = linea.substring(inizio,fine);
		inizio = fine+1;
		return field;	
	}
	
	/**
	 * Must run after rtvPattern, since it filters lines through lPattern; width should equal
	 * lenFile.
	 */
	private Vector<Vector<String>> getRows(int numberOfRows,File input,int width) throws Exception
	{
		//restituisco un vector di vector che contengono I valori delle colonne
		Vector<Vector<String>> vTrans = new Vector<Vector<String>>();
		RandomAccessFile raf = new RandomAccessFile(input,"r");
		String linea = null;
		for (int i = 0; i < numberOfRows && (linea = raf.readLine())!=null;i++)
		{
			//verifico se la stringa è di 'tipo' corretto per l'archivio in elaborazione
			String patt = getRowPattern(linea,width);
			Integer valPa = lPattern.get(patt);
			if( valPa == null || valPa.intValue() != lMaxPattern )
				continue;
			//la riga è identificata come supportata
			inizio = 0;
			String campo = null;
			Vector<String> v1 = new Vector<String>();
			vTrans.add(v1);
			while ( (campo = getField(linea)) != null)
			{
				v1.add(campo);
			}
		}
		raf.close();
		return vTrans;
	}
}
