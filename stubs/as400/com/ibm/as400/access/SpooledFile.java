/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): a spooled file of the folder named by
 * vela.as400.dir, i.e. NAME.properties (attributes) beside NAME.txt (its text); see AS400.java.
 * The actions write back to those files.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Keeps a spooled file as a .properties file of attributes beside a .txt file of its text. The
 * public constructor only records the identity; file() finds the matching .properties on first use
 * and throws IOException when none matches. Each getter and action reads or rewrites that file
 * again.
 */
public class SpooledFile extends PrintObject {
	private static final long serialVersionUID = 1L;
	private File file;
	private final String name, jobName, jobUser, jobNumber;
	private final int number;

	public SpooledFile(AS400 system, String name, int number, String jobName, String jobUser, String jobNumber) {
		super(system);
		this.name = name;
		this.number = number;
		this.jobName = jobName;
		this.jobUser = jobUser;
		this.jobNumber = jobNumber;
	}

	SpooledFile(AS400 system, File file) throws IOException {
		super(system);
		this.file = file;
		Properties p = AS400.load(file);
		name = p.getProperty("name", "");
		number = Integer.parseInt(p.getProperty("number", "1").trim());
		jobName = p.getProperty("job", "");
		jobUser = p.getProperty("user", "").toUpperCase();
		jobNumber = p.getProperty("jobNumber", "");
	}

	/** The .properties of this spooled file, looked up by its identity when built from it. */
	private File file() throws IOException {
		if (file == null || !file.exists()) {
			File[] files = system.folder().listFiles((d, n) -> n.endsWith(".properties") && !n.equals("system.properties"));
			file = null;
			for (File f : files) {
				SpooledFile s = new SpooledFile(system, f);
				if (s.name.equalsIgnoreCase(name) && s.number == number && s.jobName.equalsIgnoreCase(jobName)
						&& s.jobUser.equalsIgnoreCase(jobUser) && s.jobNumber.equals(jobNumber))
					file = f;
			}
			if (file == null)
				throw new IOException("Spooled file " + name + " " + number + " del lavoro " + jobNumber + "/" + jobUser + "/" + jobName + " non trovato");
		}
		return file;
	}

	private Properties props() throws IOException {
		return AS400.load(file());
	}

	private void set(String key, String value) throws IOException {
		Properties p = props();
		if (value == null)
			p.remove(key);
		else
			p.setProperty(key, value);
		AS400.store(p, file());
	}

	File textFile() throws IOException {
		String n = file().getName();
		return new File(file().getParentFile(), n.substring(0, n.length() - ".properties".length()) + ".txt");
	}

	String text() throws IOException {
		File t = textFile();
		return t.exists() ? new String(Files.readAllBytes(t.toPath()), StandardCharsets.UTF_8) : "";
	}

	String attribute(int attributeID) throws IOException {
		Properties p = props();
		switch (attributeID) {
			case ATTR_SPOOLFILE: return name;
			case ATTR_JOBNAME: return jobName;
			case ATTR_JOBUSER: return jobUser;
			case ATTR_JOBNUMBER: return jobNumber;
			case ATTR_DATE: return p.getProperty("date");
			case ATTR_TIME: return p.getProperty("time");
			case ATTR_SPLFSTATUS: return p.getProperty("status", "*READY");
			case ATTR_HOLD: return p.getProperty("status", "").equals("*HELD") ? "*YES" : "*NO";
			case ATTR_OUTPUT_QUEUE: return OutputQueue.path(p.getProperty("outputQueue", "QGPL/QPRINT"));
			case ATTR_USERDATA: return p.getProperty("userData", "");
			case ATTR_PAGES: return p.getProperty("pages", "" + PageRenderer.pages(text()).size());
			case ATTR_PAGELEN: return p.getProperty("pageLength", "66");
			case ATTR_PAGEWIDTH: return p.getProperty("pageWidth", "132");
			case ATTR_COPIES: return p.getProperty("copies", "1");
			case ATTR_STARTPAGE: return p.getProperty("startPage", "1");
			case ATTR_ENDPAGE: return p.getProperty("endPage", "0");
			case ATTR_SAVE: return p.getProperty("save", "*NO");
			default: return null;
		}
	}

	public String getName() {
		return name;
	}

	public int getNumber() {
		return number;
	}

	public String getJobName() {
		return jobName;
	}

	public String getJobUser() {
		return jobUser;
	}

	public String getJobNumber() {
		return jobNumber;
	}

	/**
	 * holdType is ignored in this stub, which always sets *HELD, whereas jt400 takes *IMMED or
	 * *PAGEEND here.
	 */
	public void hold(String holdType) throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, IOException,
			InterruptedException, RequestNotSupportedException {
		set("status", "*HELD");
	}

	public void release() throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, IOException,
			InterruptedException, RequestNotSupportedException {
		set("status", props().getProperty("message", "").isEmpty() ? "*READY" : "*MESSAGE");
	}

	public void delete() throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, IOException,
			InterruptedException {
		File t = textFile();
		Files.delete(file().toPath());
		Files.deleteIfExists(t.toPath());
	}

	public void move(OutputQueue targetOutputQueue) throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException,
			IOException, InterruptedException, RequestNotSupportedException {
		set("outputQueue", OutputQueue.libName(targetOutputQueue.getPath()));
	}

	public AS400Message getMessage() throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, IOException,
			InterruptedException {
		String m = props().getProperty("message", "");
		if (m.isEmpty())
			throw new AS400Exception("Lo spooled file " + name + " non ha messaggi in attesa di risposta");
		return new AS400Message(m);
	}

	public void answerMessage(String reply) throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, IOException,
			InterruptedException, RequestNotSupportedException {
		getMessage();
		Properties p = props();
		p.remove("message");
		p.setProperty("reply", reply);
		p.setProperty("status", "*READY");
		AS400.store(p, file());
	}

	/**
	 * This stub drops any attribute in the list other than these five, while jt400 passes the
	 * whole list to the host.
	 */
	public void setAttributes(PrintParameterList attributes) throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException,
			IOException, InterruptedException, RequestNotSupportedException {
		Properties p = props();
		String[] keys = { "copies", "startPage", "endPage", "save", "userData" };
		int[] ids = { ATTR_COPIES, ATTR_STARTPAGE, ATTR_ENDPAGE, ATTR_SAVE, ATTR_USERDATA };
		for (int i = 0; i < ids.length; i++) {
			Object v = attributes.values.get(ids[i]);
			if (v != null)
				p.setProperty(keys[i], v.toString());
		}
		AS400.store(p, file());
	}

	/**
	 * transformOptions is ignored here, so the stream is always the plain .txt text, whatever
	 * transform is asked for.
	 */
	public PrintObjectTransformedInputStream getTransformedInputStream(PrintParameterList transformOptions) throws AS400Exception,
			AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException, RequestNotSupportedException {
		return new PrintObjectTransformedInputStream(this, transformOptions);
	}

	public PrintObjectPageInputStream getPageInputStream(PrintParameterList openOptions) throws AS400Exception, AS400SecurityException,
			ErrorCompletingRequestException, IOException, InterruptedException, RequestNotSupportedException {
		return new PrintObjectPageInputStream(this, openOptions);
	}
}
