package com.pelladex.print.exports;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Parametri di conversione in Excel: tipologia delle colonne ('T' testo, 'D' data, 'S' salta,
 * 'G' generica) e richiesta di salvataggio. I parametri salvati stanno nella cartella .vela
 * dell'utente e vengono riletti alla conversione successiva.
 */
public class ExcelConversionParms {
    /**
     * File dei parametri salvati
     */
    private static final String FILE_NAME = "excelConversion.properties";
    /**
     * Tipologie colonne
     */
    private char[] columnType = null;
    /**
     * Salvataggio parametri
     */
    private boolean save = false;

    /**
     * Costruttore: carica i parametri salvati, se presenti
     */
    public ExcelConversionParms() throws IOException {
        File f = getFile();
        if (f.exists()) {
            Properties pr = new Properties();
            FileInputStream fis = new FileInputStream(f);
            try {
                pr.load(fis);
            } finally {
                fis.close();
            }
            columnType = pr.getProperty("column.types", "").toCharArray();
            save = true;
        }
    }

    /**
     * Salva i parametri se richiesto, altrimenti elimina quelli salvati in precedenza
     */
    public void store() throws IOException {
        File f = getFile();
        if (!save) {
            f.delete();
            return;
        }
        f.getParentFile().mkdirs();
        Properties pr = new Properties();
        pr.setProperty("column.types", columnType == null ? "" : new String(columnType));
        FileOutputStream fos = new FileOutputStream(f);
        try {
            pr.store(fos, "Parametri conversione Excel");
        } finally {
            fos.close();
        }
    }

    private static File getFile() {
        return new File(System.getProperty("user.home") + File.separator + ".vela", FILE_NAME);
    }

    public char[] getColumnType() {
        return columnType;
    }

    public void setColumnType(char[] columnType) {
        this.columnType = columnType;
    }

    public boolean isSave() {
        return save;
    }

    public void setSave(boolean save) {
        this.save = save;
    }
}
