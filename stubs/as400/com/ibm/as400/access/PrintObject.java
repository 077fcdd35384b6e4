/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): base of the stand-in print objects,
 * the attribute ids the program uses (same values as jt400) and the attribute getters, read from
 * the spooled file's .properties in the folder named by vela.as400.dir (see AS400.java).
 */
package com.ibm.as400.access;

import java.io.IOException;

public abstract class PrintObject implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public static final int ATTR_COPIES = 28;
	public static final int ATTR_DATE = 34;
	public static final int ATTR_ENDPAGE = 43;
	public static final int ATTR_HOLD = 57;
	public static final int ATTR_JOBNAME = 59;
	public static final int ATTR_JOBNUMBER = 60;
	public static final int ATTR_JOBUSER = 62;
	public static final int ATTR_MFGTYPE = 65;
	public static final int ATTR_OUTPUT_QUEUE = -6;
	public static final int ATTR_PAGELEN = 78;
	public static final int ATTR_PAGES = 111;
	public static final int ATTR_PAGEWIDTH = 81;
	public static final int ATTR_SAVE = 100;
	public static final int ATTR_SPLFSTATUS = 106;
	public static final int ATTR_SPOOLFILE = 104;
	public static final int ATTR_STARTPAGE = 108;
	public static final int ATTR_TIME = 110;
	public static final int ATTR_USERDATA = 116;
	public static final int ATTR_WORKSTATION_CUST_OBJECT = -8;

	final AS400 system;

	PrintObject(AS400 system) {
		this.system = system;
	}

	/** The attribute as text, or null when the object does not have it. */
	abstract String attribute(int attributeID) throws IOException;

	public Integer getIntegerAttribute(int attributeID) throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException,
			IOException, InterruptedException, RequestNotSupportedException {
		String v = attribute(attributeID);
		return v == null || v.trim().isEmpty() ? null : Integer.valueOf(v.trim());
	}

	public Float getFloatAttribute(int attributeID) throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException,
			IOException, InterruptedException, RequestNotSupportedException {
		String v = attribute(attributeID);
		return v == null || v.trim().isEmpty() ? null : Float.valueOf(v.trim());
	}

	public String getStringAttribute(int attributeID) throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException,
			IOException, InterruptedException, RequestNotSupportedException {
		return attribute(attributeID);
	}
}
