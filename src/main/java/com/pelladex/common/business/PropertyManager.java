/*
 * Loads connection, port, licence-key and save settings from a .properties file under the user's
 * .vela folder and exposes them through getters. loadProperty picks the file, reusing the static
 * lastPropertyFile, using the only candidate, or asking with PropertyChoiceSWTUI. It reads every
 * key and, when a value is missing or a number fails to parse, fills defaults. Unless everything
 * parsed and forza is false, propertyChanger then shows PropertySWTUI, writes the file back and
 * refreshes every field. Getters return whatever the last load set, or the initial null/0/false
 * before any load.
 */
package com.pelladex.common.business;

import com.pelladex.common.SWTUI.PropertyChoiceSWTUI;
import com.pelladex.common.SWTUI.PropertySWTUI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.Properties;

import org.eclipse.swt.widgets.Shell;

public class PropertyManager {
    private String description = null;
    
	private String user = null;
	private String password = null;
	private String sysname = null;
	private String curlib = null;
	private String key = null;
	private String keyPrint = null;
	private int port = 0;
	private int printPort =0;
	private String repository = null;
	private int viewPort = 0;
	private int viewPort1 = 0;
	private int mailTimeout = 0;
	private String viewServer = null;
	private String viewServer1 = null;
	private boolean isServer = false;
	
	private Shell shellParent = null;
	private String savePath= null;
	private int savePort = 0;
	private int saveDays = 0;
	private String saveStart= null;
	private String saveEnd= null;
	private String printString= null;

	private String velaServer= null;
	private int velaServerPort = 0;
	
	private String JDBCConnectionString = null;
	private String propertyFile = null;

	private int RDBMSType = 0;
	/**
	 * Constants for RDBMSType as read from the RDBMS.type key; the default written for that key is
	 * 0, matching HSQLDB.
	 */
	public static final int HSQLDB = 0;
	public static final int H2DB = 1;
	public static final int DB2 = 2;
	
	/**
	 * Static, so once one instance has chosen or saved a file, later loads in any instance go
	 * straight to it without asking.
	 */
	private static String lastPropertyFile = null;

	
	/**
	 * The shell is kept only as the parent for the choice and edit dialogs that loadProperty may
	 * open.
	 */
	public PropertyManager(Shell shellParent) {
		this.shellParent = shellParent;
	}

	public int getSaveDays() {
		return saveDays;
	}

	public String getSavePath() {
		return savePath;
	}

	public int getSavePort() {
		return savePort;
	}

	public synchronized void loadProperty(boolean forza) throws Exception {
		String homeDir = System.getProperty("user.home") + File.separator + ".vela";
		// Only files in the folder that parse and contain a file.description key count as
		// candidates; null means the folder does not exist.
		File[] fProp = getFilesProperties(homeDir);
		if (lastPropertyFile != null) {
			//vuol dire che l'utente ha già selezionato il file properties...
			propertyFile = lastPropertyFile;
		} else {
			if (fProp == null || fProp.length == 0) {
				propertyFile = "WebfacingTool.properties";
				lastPropertyFile = propertyFile;
			}
			//se esiste un solo file scegliamo questo di default
			else if (fProp.length == 1) {
				propertyFile = fProp[0].getName();
				lastPropertyFile = propertyFile;
			} else if (fProp.length > 1) {
				//in un'interfaccia si chiede quale file selezionare
				PropertyChoiceSWTUI pc = new PropertyChoiceSWTUI(fProp, shellParent);
				int i = pc.open();
				// With no choice made the name is milliseconds since the epoch plus ".properties",
				// which is not in the folder, so defaults are used; lastPropertyFile stays unset
				// until propertyChanger saves.
				if (i == -1) {
					//nessuna scelta: nuovo file con nome basato sull'ora corrente
					propertyFile = Long.toString(new Date().getTime()) + ".properties";
				} else {
					propertyFile = fProp[i].getName();
					lastPropertyFile = propertyFile;
				}
			}
		}
		Properties pr = new Properties();
		if (new File(homeDir + File.separator + propertyFile).exists()) {
			try (FileInputStream in = new FileInputStream(homeDir + File.separator + propertyFile)) {
				pr.load(in);
			}
			try {
				sysname = pr.getProperty("Iseries.name");
				user = pr.getProperty("Iseries.user");
				password = pr.getProperty("Iseries.password");
				curlib = pr.getProperty("Iseries.curlib");
				key = pr.getProperty("serial.number");
				keyPrint = pr.getProperty("serialPrint.number");
				// Any of these Integer.valueOf calls throws if its key is absent or not an
				// integer, sending control to the catch that applies defaults.
				port = Integer.valueOf(pr.getProperty("port.number")).intValue();
				printPort = Integer.valueOf(pr.getProperty("printPort.number")).intValue();
				viewPort = Integer.valueOf(pr.getProperty("viewPort.number")).intValue();
	            viewPort1 = Integer.valueOf(pr.getProperty("viewPort1.number")).intValue();
				mailTimeout = Integer.valueOf(pr.getProperty("mail.timeout")).intValue();
				viewServer = pr.getProperty("viewServer.name");
				viewServer1 = pr.getProperty("viewServer1.name");
				repository = pr.getProperty("repositoryView.path");
				isServer = Boolean.valueOf(pr.getProperty("server.share")).booleanValue();
				savePort = Integer.valueOf(pr.getProperty("savePort.number")).intValue();
				savePath = pr.getProperty("savePath.path");
				saveStart = pr.getProperty("saveStart.command");
				saveEnd = pr.getProperty("saveEnd.command");
				printString = pr.getProperty("printString.command");
				velaServer = pr.getProperty("vela.server");
				if (velaServer == null) {
					velaServer = "127.0.0.1";
					// Adding the default to pr only matters if the editor runs later; on the early
					// return it is not written to disk.
					pr.setProperty("vela.server", velaServer);
				}
				velaServerPort = Integer.valueOf(pr.getProperty("vela.serverPort")).intValue();
				JDBCConnectionString = pr.getProperty("JDBC.connectionString");
				RDBMSType = Integer.valueOf(pr.getProperty("RDBMS.type")).intValue();
				saveDays = Integer.valueOf(pr.getProperty("saveDays.number")).intValue();
				description = pr.getProperty("file.description");
				// Each text setting must at least be present, even if empty; the empty message
				// only routes control to the catch below.
				if ( sysname == null || user == null || password == null || 
						curlib == null || key == null || keyPrint == null || 
						savePath == null || saveStart == null || saveEnd == null
						|| repository == null || printString == null 
						|| JDBCConnectionString == null
						|| description == null)
					throw new Exception("");
				// Only a complete, parseable file with forza false skips the editor; forza true
				// always shows it, using the values already read.
				if (!forza) return;
			} catch (Exception e) {
				//i valori salvati restano: il default va solo alle chiavi mancanti e ai numeri non validi
				Properties salvate = (Properties) pr.clone();
				pr.setProperty("file.description", "");
				pr.setProperty("Iseries.name", "");
				pr.setProperty("Iseries.user", "");
				pr.setProperty("Iseries.password", "");
				pr.setProperty("Iseries.curlib", "");
				pr.setProperty("serial.number", "");
				pr.setProperty("repositoryView.path", "");
				pr.setProperty("mail.timeout", "0");
				pr.setProperty("serialPrint.number", "null");
				pr.setProperty("port.number", "21000");
				pr.setProperty("printPort.number", "21001");
				pr.setProperty("viewPort.number", "21002");
				pr.setProperty("viewPort1.number", "21004");
				pr.setProperty("savePort.number", "21003");
				pr.setProperty("saveDays.number", "7");
				pr.setProperty("savePath.path", "");
				pr.setProperty("saveStart.command", "");
				pr.setProperty("saveEnd.command", "");
				pr.setProperty("printString.command", "\"acrord32\" /p /h");
				pr.setProperty("server.share", "false");
				pr.setProperty("JDBC.connectionString", "");
				pr.setProperty("RDBMS.type", "0");
				pr.setProperty("viewServer.name", "");
				pr.setProperty("viewServer1.name", "");
				pr.setProperty("vela.server", "127.0.0.1");
				pr.setProperty("vela.serverPort", "9080");
				for (String k : salvate.stringPropertyNames())
					if (!pr.getProperty(k).matches("[0-9]+") || salvate.getProperty(k).matches("-?[0-9]+"))
						pr.setProperty(k, salvate.getProperty(k));
			}
		} else {
			// No file exists, so pr holds only these defaults and the editor opens with them.
			pr.setProperty("file.description", "");
			pr.setProperty("Iseries.name", "");
			pr.setProperty("Iseries.user", "");
			pr.setProperty("Iseries.password", "");
			pr.setProperty("Iseries.curlib", "");
			pr.setProperty("serial.number", "");
			pr.setProperty("mail.timeout", "0");
			pr.setProperty("repositoryView.path", "");
			pr.setProperty("serialPrint.number", "null");
			pr.setProperty("printPort.number", "21001");
			pr.setProperty("viewPort.number", "21002");
			pr.setProperty("viewPort1.number", "21004");
			pr.setProperty("port.number", "21000");
			pr.setProperty("server.share", "false");
			pr.setProperty("savePort.number", "21003");
			pr.setProperty("saveDays.number", "7");
			pr.setProperty("savePath.path", "");
			pr.setProperty("printString.command", "\"acrord32\" /p /h");
			pr.setProperty("saveStart.command", "");
			pr.setProperty("saveEnd.command", "");
			pr.setProperty("JDBC.connectionString", "");
			pr.setProperty("RDBMS.type", "0");
			pr.setProperty("viewServer.name", "");
			pr.setProperty("viewServer1.name", "");
			pr.setProperty("vela.server", "127.0.0.1");
			pr.setProperty("vela.serverPort", "9080");
		}
		// Reached whenever defaults were applied or forza is true; it saves and reloads all
		// fields.
		propertyChanger(homeDir, pr);	
	}

	private File[] getFilesProperties(String path) {
		File f = new File(path);
		if (!f.isDirectory()) return null;
		return f.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File f, String fName) {
				// The accept callback's f is the folder, so the path is rebuilt from folder and
				// name; an unreadable file is silently excluded.
				if (!fName.endsWith(".properties")) return false;
				Properties p;
				try {
					p = new Properties();
					try (FileInputStream in = new FileInputStream(f.getPath() + File.separator + fName)) {
						p.load(in);
					}
					return p.containsKey("file.description");
				} catch (Exception e) {
					return false;
				}
			}
		});
	}
	
	private void propertyChanger(String homeDir, Properties pr) throws Exception {
		File dir = new File(homeDir);
		// Creates the folder on first use so the store below can write the file.
		if (!dir.exists()) dir.mkdirs();
		PropertySWTUI pu = new PropertySWTUI(pr, shellParent);
		String pf = pu.open();
		// A null result from the editor keeps the current file name, so the settings are saved
		// where they were loaded from or to the default name.
		if (pf != null) propertyFile = pf;
		try (FileOutputStream out = new FileOutputStream(homeDir + File.separator + propertyFile)) {
			pr.store(out, null);
		}
		// Set only after a successful store, so a write failure leaves the previous remembered
		// file in place.
		lastPropertyFile = propertyFile;

		description = pr.getProperty("file.description");

		sysname = pr.getProperty("Iseries.name");
		user = pr.getProperty("Iseries.user");
		password = pr.getProperty("Iseries.password");
		curlib = pr.getProperty("Iseries.curlib");
		key = pr.getProperty("serial.number");
		keyPrint = pr.getProperty("serialPrint.number");
		// Fields are read back from pr after the editor closes; a non-integer in any numeric key
		// throws NumberFormatException after the file has already been written.
		port = Integer.valueOf(pr.getProperty("port.number")).intValue();
		printPort = Integer.valueOf(pr.getProperty("printPort.number")).intValue();
		viewPort = Integer.valueOf(pr.getProperty("viewPort.number")).intValue();
        viewPort1 = Integer.valueOf(pr.getProperty("viewPort1.number")).intValue();
		mailTimeout = Integer.valueOf(pr.getProperty("mail.timeout")).intValue();
		repository = pr.getProperty("repositoryView.path");
		isServer = Boolean.valueOf(pr.getProperty("server.share")).booleanValue();
		savePort = Integer.valueOf(pr.getProperty("savePort.number")).intValue();
		savePath = pr.getProperty("savePath.path");
		saveStart = pr.getProperty("saveStart.command");
		saveEnd = pr.getProperty("saveEnd.command");
		printString = pr.getProperty("printString.command");
		saveDays = Integer.valueOf(pr.getProperty("saveDays.number")).intValue();
		JDBCConnectionString = pr.getProperty("JDBC.connectionString");
		RDBMSType = Integer.valueOf(pr.getProperty("RDBMS.type")).intValue();
		viewServer = pr.getProperty("viewServer.name");
		viewServer1 = pr.getProperty("viewServer1.name");
		
		velaServer = pr.getProperty("vela.server");
		velaServerPort = Integer.valueOf(pr.getProperty("vela.serverPort")).intValue();

	}
	
	public String getCurlib() {
		return curlib;
	}

	public boolean isServer() {
		return isServer;
	}
	
	public String getKey() {
		return key;
	}

	public String getKeyPrint() {
		return keyPrint;
	}

	public String getPassword() {
		return password;
	}

	public int getPort() {
		return port;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	public int getPrintPort() {
		return printPort;
	}

	public String getSysname() {
		return sysname;
	}

	public String getUser() {
		return user;
	}

	public String getRepository() {
		return repository;
	}



	public int getViewPort() {
		return viewPort;
	}
    public int getViewPort1() {
        return viewPort1;
    }


	/**
	 * @return the saveEnd
	 */
	public String getSaveEnd() {
		return saveEnd;
	}


	/**
	 * @return the saveStart
	 */
	public String getSaveStart() {
		return saveStart;
	}


	/**
	 * @return the printString
	 */
	public String getPrintString() {
		return printString;
	}


	public String getJDBCConnectionString() {
		return JDBCConnectionString;
	}


	public int getRDBMSType() {
		return RDBMSType;
	}

	public String getViewServer() {
		return viewServer;
	}
	public String getViewServer1() {
        return viewServer1;
    }

	public int getMailTimeout() {
		return mailTimeout;
	}


	public String getVelaServer() {
		return velaServer;
	}


	public int getVelaServerPort() {
		return velaServerPort;
	}

	
	
}
