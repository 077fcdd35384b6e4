package com.pelladex.intview.sql.views.excel;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.sql.views.AbstractSqlView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Esporta le righe di una SQL in un file Excel (.xls).
 */
public class ExcelSqlView extends AbstractSqlView {

	/** righe di un foglio .xls, intestazione compresa */
	private static final int MAX_ROWS = 65536;

	public ExcelSqlView(final SqlAgent agent) {
		super(agent, null, null);
	}

	/**
	 * Chiede il file e vi esporta le righe.
	 * 
	 * @return sempre null: l'esportazione non ha una vista
	 */
	@Override
	public Composite startSql(final Composite video) throws IntViewException {
		final FileDialog fd = new FileDialog(video.getShell(), SWT.SAVE);
		fd.setFilterExtensions(new String[] { "*.xls" });
		fd.setOverwrite(true);
		final String name = fd.open();
		if (name != null) {
			exportTo(new File(name.toLowerCase().endsWith(".xls") ? name : name + ".xls"));
		}
		return null;
	}

	/**
	 * Scrive le righe della SQL nel file: una riga di intestazione con le etichette delle colonne,
	 * numeri e date con il loro tipo; oltre 65535 righe si passa ad un nuovo foglio.
	 */
	public void exportTo(final File file) throws IntViewException {
		ResultSet rs = null;
		try (HSSFWorkbook wb = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			rs = agent.executeSelect(SqlUtilities.fixNewLine(sqlTokens[0].getSql()), false, null,
					sqlTokens[0].getSqlParms(), sqlTokens[0].getSqlParmsNames());
			final String[][] namLab = SqlUtilities.getColumnNameAndLabel(rs.getMetaData(), agent.isLegacy());
			final CellStyle head = wb.createCellStyle();
			final Font bold = wb.createFont();
			bold.setBold(true);
			head.setFont(bold);
			final CellStyle date = wb.createCellStyle();
			date.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd/mm/yyyy"));
			// i decimali con la loro scala (formato numerico "0.00" della colonna)
			final CellStyle[] numbers = new CellStyle[namLab.length];
			for (int j = 0; j < namLab.length; j++) {
				if (namLab[j][4] != null && namLab[j][4].startsWith("0.0")) {
					numbers[j] = wb.createCellStyle();
					numbers[j].setDataFormat(wb.getCreationHelper().createDataFormat().getFormat(namLab[j][4]));
				}
			}
			final String title = sqlTokens[0].getName() != null ? sqlTokens[0].getName()
					: Messages.getString("text.excel.sheet");
			Sheet sheet = null;
			int r = MAX_ROWS;
			while (rs.next()) {
				if (r == MAX_ROWS) {
					sheet = newSheet(wb, title, namLab, head);
					r = 1;
				}
				final Row row = sheet.createRow(r++);
				for (int j = 0; j < namLab.length; j++) {
					final Object v = rs.getObject(j + 1);
					if (v instanceof Number) {
						row.createCell(j).setCellValue(((Number) v).doubleValue());
						if (numbers[j] != null) row.getCell(j).setCellStyle(numbers[j]);
					} else if (v instanceof Date) {
						row.createCell(j).setCellValue((Date) v);
						row.getCell(j).setCellStyle(date);
					} else if (v != null) {
						row.createCell(j).setCellValue(SqlUtilities.rightTrim(rs.getString(j + 1)));
					}
				}
			}
			if (sheet == null) {
				newSheet(wb, title, namLab, head);
			}
			wb.write(out);
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.excel.export"), e);
		} finally {
			agent.closeSelect(rs);
		}
	}

	/**
	 * Nuovo foglio con la riga di intestazione.
	 */
	private Sheet newSheet(final HSSFWorkbook wb, final String title, final String[][] namLab,
			final CellStyle head) {
		final int n = wb.getNumberOfSheets();
		final Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(title + (n > 0 ? " " + (n + 1) : "")));
		final Row hr = sheet.createRow(0);
		for (int j = 0; j < namLab.length; j++) {
			hr.createCell(j).setCellValue(namLab[j][1]);
			hr.getCell(j).setCellStyle(head);
		}
		return sheet;
	}

	@Override
	public void rowDown() {
		// nessuna riga mostrata
	}

	@Override
	public void rowUp() {
		// nessuna riga mostrata
	}
}
