/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): the pages of a spooled file as images
 * (GIF for the QWPGIF workstation customizing object, TIFF Group 4 for QWPTIFFG4), drawn from the
 * page text by PageRenderer.
 */
package com.ibm.as400.access;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Renders every page when built, and reads give end of stream until selectPage picks a page. Of
 * openOptions only a workstation customizing object whose name contains GIF is looked at; any
 * other option is ignored here.
 */
public class PrintObjectPageInputStream extends InputStream {
	private final byte[][] pages;
	private ByteArrayInputStream current = new ByteArrayInputStream(new byte[0]);

	PrintObjectPageInputStream(SpooledFile spooledFile, PrintParameterList openOptions) throws AS400Exception, AS400SecurityException,
			ErrorCompletingRequestException, IOException, InterruptedException, RequestNotSupportedException {
		Object wscst = openOptions.values.get(PrintObject.ATTR_WORKSTATION_CUST_OBJECT);
		boolean gif = wscst != null && wscst.toString().toUpperCase().contains("GIF");
		List<List<String[]>> text = PageRenderer.pages(spooledFile.text());
		int rows = (int) (float) spooledFile.getFloatAttribute(PrintObject.ATTR_PAGELEN);
		int cols = (int) (float) spooledFile.getFloatAttribute(PrintObject.ATTR_PAGEWIDTH);
		pages = new byte[text.size()][];
		for (int i = 0; i < pages.length; i++)
			pages[i] = PageRenderer.render(text.get(i), rows, cols, gif);
	}

	public int getNumberOfPages() {
		return pages.length;
	}

	public boolean selectPage(int page) throws IOException, IllegalArgumentException {
		if (page < 1 || page > pages.length)
			return false;
		current = new ByteArrayInputStream(pages[page - 1]);
		return true;
	}

	public int available() throws IOException {
		return current.available();
	}

	public int read() throws IOException {
		return current.read();
	}

	public int read(byte[] data, int dataOffset, int length) throws IOException {
		return current.read(data, dataOffset, length);
	}
}
