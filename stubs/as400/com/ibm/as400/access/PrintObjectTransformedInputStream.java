/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): the spooled file's text as the host's
 * text transform gives it (the .txt beside its .properties, delivered as Cp1252 bytes).
 */
package com.ibm.as400.access;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PrintObjectTransformedInputStream extends InputStream {
	private final ByteArrayInputStream in;

	PrintObjectTransformedInputStream(SpooledFile spooledFile, PrintParameterList transformOptions) throws AS400Exception,
			AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException, RequestNotSupportedException {
		in = new ByteArrayInputStream(spooledFile.text().getBytes("Cp1252"));
	}

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] data, int dataOffset, int length) throws IOException {
		return in.read(data, dataOffset, length);
	}
}
