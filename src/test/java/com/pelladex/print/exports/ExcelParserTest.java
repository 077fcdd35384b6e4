/*
 * Runs ExcelParser over small text files and reads the XLS back with POI, checking the Dati sheet.
 * The first test relies on column types stored by ExcelConversionParms beforehand and on the
 * Italian locale for numbers and dates, and puts both back in finally. The second writes more rows
 * than a short can count.
 */
package com.pelladex.print.exports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelParserTest {
    @TempDir
    Path dir;

    @Test
    void detailRowsWithSavedColumnTypes() throws Exception {
        // saved once, used by a conversion without a dialog: code text, date, notes skipped
        ExcelConversionParms saved = new ExcelConversionParms();
        // One type per field: the asserts show T keeps the text with its leading zeros, D reads
        // day-first dates with either separator and a two-digit year, G gives a number where the
        // text parses and text otherwise, and S drops the field.
        saved.setColumnType(new char[] {'T', 'G', 'D', 'G', 'S'});
        saved.setSave(true);
        saved.store();
        Path txt = dir.resolve("spool.txt");
        Files.write(txt, List.of(
                "ELENCO FATTURE                 pag. 1",
                "!00123!Viti    !01/02/2024!1.234,50 !x !",
                "!00456!Bulloni !15.03.24  !    7,25-!y !",
                "!00789!Dadi    !31/12/2023!   10    !z !",
                "Totale                   1.231,75"), StandardCharsets.ISO_8859_1);
        File xls = dir.resolve("out.xls").toFile();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ITALY);
        try {
            // true writes only detail rows, so the title and Totale lines are left out and three
            // rows remain.
            new ExcelParser().parse(txt.toFile(), xls, true, 66, 80, null);
        } finally {
            Locale.setDefault(locale);
            saved.setSave(false);
            saved.store();
        }
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(xls))) {
            HSSFSheet sheet = wb.getSheet("Dati");
            assertEquals(3, sheet.getPhysicalNumberOfRows());
            HSSFRow r0 = sheet.getRow(0), r1 = sheet.getRow(1), r2 = sheet.getRow(2);
            assertEquals(CellType.STRING, r0.getCell(0).getCellType());
            assertEquals("00123", r0.getCell(0).getStringCellValue());
            assertEquals("Viti", r0.getCell(1).getStringCellValue().trim());
            assertTrue(DateUtil.isCellDateFormatted(r0.getCell(2)));
            assertEquals(LocalDate.of(2024, 2, 1), day(r0.getCell(2).getDateCellValue()));
            assertEquals(LocalDate.of(2024, 3, 15), day(r1.getCell(2).getDateCellValue()));
            assertEquals(1234.5, r0.getCell(3).getNumericCellValue(), 1e-9);
            // Italian grouping and decimal marks: 1.234,50 is 1234.5, and a trailing minus makes
            // 7,25- read as -7.25.
            assertEquals(-7.25, r1.getCell(3).getNumericCellValue(), 1e-9);
            assertEquals(10, r2.getCell(3).getNumericCellValue(), 1e-9);
            // the skipped notes column is not written
            assertEquals(4, r0.getLastCellNum());
        }
    }

    @Test
    void emptyAndOneCharacterFieldsInEveryRow() throws Exception {
        // more rows than a short counts, each with an empty field and a last field of one character
        Path txt = dir.resolve("righe.txt");
        // 33000 is above 32767, the largest short, so rows past it must still land in place; each
        // line ends without a closing exclamation mark, leaving x as a one-character last field.
        Files.write(txt, java.util.Collections.nCopies(33000, "!7!!abc!x"), StandardCharsets.ISO_8859_1);
        File xls = dir.resolve("righe.xls").toFile();
        new ExcelParser().parse(txt.toFile(), xls, false, 66, 80, null);
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(xls))) {
            HSSFRow last = wb.getSheet("Dati").getRow(32999);
            assertEquals(7, last.getCell(0).getNumericCellValue(), 1e-9);
            assertEquals("", last.getCell(1).getStringCellValue());
            assertEquals("abc", last.getCell(2).getStringCellValue());
            assertEquals("x", last.getCell(3).getStringCellValue());
        }
    }

    /**
     * Reads the date in the default zone so only the calendar day is compared.
     */
    private static LocalDate day(java.util.Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
