/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): a system value read from
 * system.properties of the folder named by vela.as400.dir (see AS400.java).
 */
package com.ibm.as400.access;

import java.io.IOException;

public class SystemValue implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final AS400 system;
	private final String name;

	public SystemValue(AS400 system, String name) {
		this.system = system;
		this.name = name;
	}

	public Object getValue() throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException, IOException,
			ObjectDoesNotExistException, RequestNotSupportedException {
		String v = system.system().getProperty(name);
		if (v == null)
			throw new ObjectDoesNotExistException("Valore di sistema " + name + " non trovato");
		return v;
	}
}
