/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): an output queue named in
 * system.properties (outputQueues=LIB/NAME,...) of the folder named by vela.as400.dir.
 */
package com.ibm.as400.access;

public class OutputQueue extends PrintObject {
	private static final long serialVersionUID = 1L;
	private final String path;

	public OutputQueue(AS400 system, String queuePath) {
		super(system);
		this.path = queuePath;
	}

	/** The IFS path of library/name, as the host gives it: /QSYS.LIB/LIB.LIB/NAME.OUTQ */
	static String path(String libName) {
		String[] s = libName.trim().toUpperCase().split("/");
		return "/QSYS.LIB/" + s[0] + ".LIB/" + s[s.length - 1] + ".OUTQ";
	}

	/** library/name of an IFS path */
	static String libName(String path) {
		String[] s = path.toUpperCase().split("/");
		return s[2].replace(".LIB", "") + "/" + s[3].replace(".OUTQ", "");
	}

	public String getName() {
		return libName(path).split("/")[1];
	}

	public String getPath() {
		return path;
	}

	String attribute(int attributeID) {
		return attributeID == ATTR_OUTPUT_QUEUE ? path : null;
	}
}
