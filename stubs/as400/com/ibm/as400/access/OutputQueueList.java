/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): the output queues named in
 * system.properties (outputQueues=LIB/NAME,...) of the folder named by vela.as400.dir.
 */
package com.ibm.as400.access;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.Vector;

public class OutputQueueList extends PrintObjectList<OutputQueue> {
	private static final long serialVersionUID = 1L;

	public OutputQueueList(AS400 system) {
		super(system);
	}

	public void setQueueFilter(String queueFilter) throws PropertyVetoException {
		this.queueFilter = queueFilter;
	}

	Vector<OutputQueue> load() throws IOException {
		Vector<OutputQueue> v = new Vector<OutputQueue>();
		for (String q : AS400.list(system.system().getProperty("outputQueues"))) {
			String path = OutputQueue.path(q);
			if (queueMatches(path))
				v.add(new OutputQueue(system, path));
		}
		return v;
	}
}
