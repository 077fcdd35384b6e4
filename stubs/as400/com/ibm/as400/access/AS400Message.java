/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): replaces the real IBM Toolbox for Java
 * when the build runs with -Das400=standin. Only the members the program calls, with the real
 * signatures; the host is a folder named by the system property vela.as400.dir (see AS400.java).
 */
package com.ibm.as400.access;

public class AS400Message implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final String text;

	AS400Message(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
