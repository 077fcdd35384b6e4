/*
 * Mutable holder for one document's row values and named attributes. DocsManager fills it from the
 * tables when reading and reads it back when inserting; insertDocument assigns docId.
 * getAttributes and getFileData hand out the held map and array directly, so changes through them
 * affect this document.
 */
package com.pelladex.intview.extensions.documents;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Documento della gestione documentale: dati del file, descrizione, utenti, date e attributi per nome.
 */
public class Document {

	private String docId = null;
	private String docName = null;
	private String description = null;
	private String crtUser = null;
	private String modUser = null;
	private Date creationDate = null;
	private Date modifyDate = null;
	private byte[] fileData = null;
	/**
	 * LinkedHashMap keeps the order of first insertion, which is the order insertDocument writes
	 * rows; setting an existing name replaces its value but keeps its position.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public String getDocId() {
		return docId;
	}

	public void setDocId(final String docId) {
		this.docId = docId;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(final String docName) {
		this.docName = docName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getCrtUser() {
		return crtUser;
	}

	public void setCrtUser(final String crtUser) {
		this.crtUser = crtUser;
	}

	public String getModUser() {
		return modUser;
	}

	public void setModUser(final String modUser) {
		this.modUser = modUser;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(final Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(final Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public byte[] getFileData() {
		return fileData;
	}

	public void setFileData(final byte[] fileData) {
		this.fileData = fileData;
	}

	/**
	 * Returns null for an unknown name.
	 */
	public String getAttribute(final String name) {
		return attributes.get(name);
	}

	public void setAttribute(final String name, final String value) {
		attributes.put(name, value);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}
}
