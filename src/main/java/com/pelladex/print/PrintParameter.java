/*
 * Identifies the spool file to convert, either by name, number and job, or directly through
 * spoolFile. SpoolManager.getPcSpoolFile uses spoolFile when it is set. Otherwise it builds a
 * SpooledFile from the five identifying fields. A page length or width above 0 replaces the value
 * read from the spool file.
 */
package com.pelladex.print;

import com.ibm.as400.access.SpooledFile;

/*
 * Parametri di identificazione dello spool file da convertire
 */
public class PrintParameter {

	private String name = null;
	private int number = 0;
	private String jobName = null;
	private String jobUser = null;
	private String jobNumber = null;
	// Lunghezza e larghezza pagina: se 0 si usano quelle dello spool file
	private int pageLen = 0;
	private int pageWidth = 0;
	/**
	 * When this is null, name, number, jobName, jobUser and jobNumber must all be set, because the
	 * spool file is built from them.
	 */
	private SpooledFile spoolFile = null;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	public String getJobUser() {
		return jobUser;
	}
	public void setJobUser(String jobUser) {
		this.jobUser = jobUser;
	}
	public String getJobNumber() {
		return jobNumber;
	}
	public void setJobNumber(String jobNumber) {
		this.jobNumber = jobNumber;
	}
	public int getPageLen() {
		return pageLen;
	}
	public void setPageLen(int pageLen) {
		this.pageLen = pageLen;
	}
	public int getPageWidth() {
		return pageWidth;
	}
	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}
	public SpooledFile getSpoolFile() {
		return spoolFile;
	}
	public void setSpoolFile(SpooledFile spoolFile) {
		this.spoolFile = spoolFile;
	}
}
