/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): the users listed in system.properties
 * (users=A,B) of the folder named by vela.as400.dir (see AS400.java).
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class UserList implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final AS400 system;

	public UserList(AS400 system) {
		this.system = system;
	}

	public synchronized Enumeration<User> getUsers() throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException,
			IOException, ObjectDoesNotExistException, RequestNotSupportedException {
		Vector<User> v = new Vector<User>();
		for (String u : AS400.list(system.system().getProperty("users")))
			v.add(new User(u.toUpperCase()));
		return v.elements();
	}
}
