package com.pelladex.print;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.OutputQueue;
import com.ibm.as400.access.OutputQueueList;

import java.util.Vector;

/*
 * Elenco delle code di stampa del sistema
 */
public class QueueManager {

	private AS400 as400 = null;
	private Vector<OutputQueue> queues = null;

	public QueueManager(AS400 as400) {
		this.as400 = as400;
	}

	/*
	 * Nomi delle code di stampa (libreria/coda), letti dal sistema alla prima richiesta
	 */
	public String[] getQueueList() throws Exception {
		if (queues == null) {
			OutputQueueList list = new OutputQueueList(as400);
			list.setQueueFilter("/QSYS.LIB/%ALL%.LIB/%ALL%.OUTQ");
			list.openSynchronously();
			queues = new Vector<OutputQueue>();
			for (int i = 0; i < list.size(); i++)
				queues.add(list.getObject(i));
			list.close();
		}
		String[] names = new String[queues.size()];
		for (int i = 0; i < names.length; i++) {
			// /QSYS.LIB/QUSRSYS.LIB/PRT01.OUTQ -> QUSRSYS/PRT01
			String[] path = queues.get(i).getPath().split("/");
			names[i] = path[2].substring(0, path[2].lastIndexOf('.')) + "/" + queues.get(i).getName();
		}
		return names;
	}

	/*
	 * Coda di stampa alla posizione indicata della lista
	 */
	public OutputQueue getQueue(int pos) throws Exception {
		if (queues == null)
			getQueueList();
		return queues.get(pos);
	}
}
