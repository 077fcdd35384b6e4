/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): replaces the real IBM Toolbox for Java
 * when the build runs with -Das400=standin. Only the members the program calls, with the real
 * signatures. Any system name, user and password sign on; the user becomes *CURRENT.
 *
 * The host is the folder named by the system property vela.as400.dir:
 *   system.properties   system values (QSRLNBR=..., required), users=USER1,USER2 and
 *                       outputQueues=QUSRSYS/PRT01,QGPL/PRT02 (library/name)
 *   NAME.txt            a spooled file's text as the host's text transform gives it: pages
 *                       separated by form feeds, rows by line ends, a carriage return alone
 *                       before an overprinted row (UTF-8)
 *   NAME.properties     its attributes: name, number, job, user, jobNumber, date (CYYMMDD),
 *                       time (HHMMSS), status (*READY, *HELD, *MESSAGE...), outputQueue
 *                       (library/name), userData, pages, pageLength, pageWidth, copies,
 *                       startPage, endPage, save (*YES/*NO), message (waiting for a reply),
 *                       reply (written when answered)
 * Hold, release, delete, move, reply and attribute changes are written back to these files.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class AS400 implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final String systemName;
	private final String user;
	private boolean connected = true;

	public AS400(String systemName, String userId, String password) {
		this.systemName = systemName;
		this.user = userId == null ? "" : userId.toUpperCase();
	}

	public void disconnectAllServices() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	String user() {
		return user;
	}

	/** The folder that holds the host; every use counts as a connection. */
	File folder() throws IOException {
		String dir = System.getProperty("vela.as400.dir");
		// a folder whose system.properties names no QSRLNBR is no host (every IBM i has its serial number)
		if (dir == null || load(new File(dir, "system.properties")).getProperty("QSRLNBR") == null)
			throw new ConnectionDroppedException("Sistema " + systemName + " non raggiungibile: la proprieta' vela.as400.dir non indica una cartella con QSRLNBR in system.properties");
		connected = true;
		return new File(dir);
	}

	Properties system() throws IOException {
		return load(new File(folder(), "system.properties"));
	}

	static Properties load(File f) throws IOException {
		Properties p = new Properties();
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		}
		return p;
	}

	static void store(Properties p, File f) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, "spooled file (stand-in of the IBM i host)");
		}
	}

	static String[] list(String value) {
		if (value == null || value.trim().isEmpty())
			return new String[0];
		String[] s = value.split(",");
		for (int i = 0; i < s.length; i++)
			s[i] = s[i].trim();
		return s;
	}
}
