/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): the parameters handed to the stand-in
 * print objects (see AS400.java).
 */
package com.ibm.as400.access;

import java.util.HashMap;

public class PrintParameterList implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	final HashMap<Integer, Object> values = new HashMap<Integer, Object>();

	public PrintParameterList() {
	}

	public void setParameter(int id, String value) {
		values.put(id, value);
	}

	public void setParameter(int id, int value) {
		values.put(id, value);
	}
}
