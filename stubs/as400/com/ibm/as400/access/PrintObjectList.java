/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): base of the stand-in lists of spooled
 * files and output queues, read from the folder named by vela.as400.dir (see AS400.java).
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.util.Vector;

public abstract class PrintObjectList<T extends PrintObject> implements java.io.Serializable, AutoCloseable {
	private static final long serialVersionUID = 1L;
	final AS400 system;
	String queueFilter = "/QSYS.LIB/%ALL%.LIB/%ALL%.OUTQ";
	private Vector<T> objects = new Vector<T>();

	PrintObjectList(AS400 system) {
		this.system = system;
	}

	/** The objects of the folder that pass the filters. */
	abstract Vector<T> load() throws IOException;

	boolean queueMatches(String path) {
		String re = queueFilter.toUpperCase().replace(".", "\\.").replace("%ALL%", ".*");
		return path.toUpperCase().matches(re);
	}

	public void openSynchronously() throws AS400Exception, AS400SecurityException, ConnectionDroppedException, ErrorCompletingRequestException,
			InterruptedException, IOException, RequestNotSupportedException {
		objects = load();
	}

	public synchronized int size() {
		return objects.size();
	}

	public T getObject(int index) {
		return objects.get(index);
	}

	public void close() {
		objects = new Vector<T>();
	}
}
