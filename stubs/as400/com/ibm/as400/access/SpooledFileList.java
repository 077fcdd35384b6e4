/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): the spooled files (*.properties beside
 * *.txt) of the folder named by vela.as400.dir that pass the user and queue filters.
 */
package com.ibm.as400.access;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class SpooledFileList extends PrintObjectList<SpooledFile> {
	private static final long serialVersionUID = 1L;
	private String userFilter = "*CURRENT";

	public SpooledFileList(AS400 system) {
		super(system);
	}

	public void setUserFilter(String userFilter) throws PropertyVetoException {
		this.userFilter = userFilter;
	}

	public void setQueueFilter(String queueFilter) throws PropertyVetoException {
		this.queueFilter = queueFilter;
	}

	Vector<SpooledFile> load() throws IOException {
		String user = userFilter == null || userFilter.equals("*CURRENT") ? system.user() : userFilter.toUpperCase();
		File[] files = system.folder().listFiles((d, n) -> n.endsWith(".properties") && !n.equals("system.properties"));
		Arrays.sort(files);
		Vector<SpooledFile> v = new Vector<SpooledFile>();
		for (File f : files) {
			SpooledFile sf = new SpooledFile(system, f);
			if ((user.equals("*ALL") || user.equalsIgnoreCase(sf.getJobUser())) && queueMatches(sf.attribute(PrintObject.ATTR_OUTPUT_QUEUE)))
				v.add(sf);
		}
		return v;
	}
}
