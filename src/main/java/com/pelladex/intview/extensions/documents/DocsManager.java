/*
 * Stores documents in the documents and doc_attributes tables through a SqlAgent supplied by the
 * caller. The constructor makes sure the tables exist, loading a per-server schema resource when
 * the probe query fails. insertDocument assigns a fresh UUID and writes the document row plus one
 * row per attribute. getDocumentByName reads the newest row with that name, then its attributes.
 * deleteDocument removes the attribute rows before the document row.
 */
package com.pelladex.intview.extensions.documents;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Gestione documentale sulle tabelle DOCUMENTS e DOC_ATTRIBUTES, attraverso un SqlAgent gia' connesso.
 * Se le tabelle mancano vengono create dallo schema documents-[sql.type].sql di questo package.
 */
public class DocsManager {

	/**
	 * Shared by the select, the insert and its parameter names (split on ", "), so its order must
	 * match indexes 1 to 8 below and the insert's values.
	 */
	private static final String DOC_COLUMNS = "doc_id, doc_name, description, crt_user, mod_user, creation_date, modify_date, file_data";

	private SqlAgent agent;

	/**
	 * Throws because the constructor may have to create the tables.
	 */
	public DocsManager(final SqlAgent agent) throws SqlException {
		this.agent = agent;
		createTables();
	}

	/**
	 * Ultimo documento memorizzato con quel nome, con i suoi attributi; null se non esiste.
	 */
	public Document getDocumentByName(final String docName) throws SqlException {
		// Several rows may share a name; descending creation_date makes the first row the newest.
		ResultSet rs = agent.executeSelect("SELECT " + DOC_COLUMNS + " FROM documents WHERE doc_name = ? ORDER BY creation_date DESC",
				false, null, Arrays.asList(docName), Arrays.asList("doc_name"));
		Document doc = null;
		try {
			if (rs.next()) {
				doc = new Document();
				doc.setDocId(rs.getString(1));
				doc.setDocName(rs.getString(2));
				doc.setDescription(rs.getString(3));
				doc.setCrtUser(rs.getString(4));
				doc.setModUser(rs.getString(5));
				doc.setCreationDate(rs.getTimestamp(6));
				doc.setModifyDate(rs.getTimestamp(7));
				doc.setFileData(rs.getBytes(8));
			}
		} catch (SQLException e) {
			throw new SqlException(ExceptionType.ERROR, e.getMessage(), e);
		} finally {
			// Closed in finally, so a read error does not leave the result set open.
			agent.closeSelect(rs);
		}
		// No document means the attributes query is skipped.
		if (doc == null) {
			return null;
		}
		rs = agent.executeSelect("SELECT attr_name, attr_value FROM doc_attributes WHERE doc_id = ?", false, null,
				Arrays.asList(doc.getDocId()), Arrays.asList("doc_id"));
		try {
			while (rs.next()) {
				// Attributes go into the document's map; a repeated name keeps the last value.
				doc.setAttribute(rs.getString(1), rs.getString(2));
			}
		} catch (SQLException e) {
			throw new SqlException(ExceptionType.ERROR, e.getMessage(), e);
		} finally {
			agent.closeSelect(rs);
		}
		return doc;
	}

	public void deleteDocument(final Document doc) throws SqlException {
		List<String> id = Arrays.asList(doc.getDocId());
		// Both statements match on the id only; with a null id, "= ?" matches no rows in SQL.
		agent.executeUpdate("DELETE FROM doc_attributes WHERE doc_id = ?", id, Arrays.asList("doc_id"));
		agent.executeUpdate("DELETE FROM documents WHERE doc_id = ?", id, Arrays.asList("doc_id"));
	}

	public void insertDocument(final Document doc) throws SqlException {
		// A fresh UUID replaces any existing id, so inserting the same Document twice stores two
		// copies and getDocumentByName returns the one with the later creation_date.
		doc.setDocId(UUID.randomUUID().toString());
		// Dates become Timestamps, and a null date stays null.
		agent.executeUpdate("INSERT INTO documents (" + DOC_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				Arrays.asList(doc.getDocId(), doc.getDocName(), doc.getDescription(), doc.getCrtUser(), doc.getModUser(),
						toTimestamp(doc.getCreationDate()), toTimestamp(doc.getModifyDate()), doc.getFileData()),
				Arrays.asList(DOC_COLUMNS.split(", ")));
		// One insert per attribute, in the map's insertion order.
		for (Map.Entry<String, String> attr : doc.getAttributes().entrySet()) {
			agent.executeUpdate("INSERT INTO doc_attributes (doc_id, attr_name, attr_value) VALUES (?, ?, ?)",
					Arrays.asList(doc.getDocId(), attr.getKey(), attr.getValue()),
					Arrays.asList("doc_id", "attr_name", "attr_value"));
		}
	}

	/**
	 * Rilascia l'agent; la connessione la chiude chi l'ha aperta.
	 */
	public void close() {
		agent = null;
	}

	private static Timestamp toTimestamp(final Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}

	/**
	 * Crea le tabelle dallo schema del tipo di server se la prima select non le trova.
	 */
	private void createTables() throws SqlException {
		try {
			// WHERE 1 = 0 returns no rows and only probes for the table; any SqlException is taken
			// as missing tables.
			agent.closeSelect(agent.executeSelect("SELECT doc_id FROM documents WHERE 1 = 0", false, null, null, null));
			return;
		} catch (SqlException e) {
			// tabelle assenti
		}
		// Agents other than PostgreSQL and DB2400 get the MySQL schema.
		SqlServerType type = agent instanceof PostgreSqlAgent ? SqlServerType.POSTGRESQL
				: agent instanceof DB2400SqlAgent ? SqlServerType.DB2400 : SqlServerType.MYSQL;
		String schema;
		// Resolved next to this class, e.g. documents-postgresql.sql.
		try (InputStream in = DocsManager.class.getResourceAsStream("documents-" + type.getServerName() + ".sql")) {
			if (in == null) {
				throw new SqlException(ExceptionType.ERROR, "Schema documentale per " + type.getServerName() + " non disponibile", null);
			}
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SqlException(ExceptionType.ERROR, e.getMessage(), e);
		}
		// Statements split on ';' run one by one; empty pieces, such as after a final semicolon,
		// are skipped.
		for (String sql : schema.split(";")) {
			if (!sql.trim().isEmpty()) {
				agent.executeUpdate(sql.trim(), null, null);
			}
		}
	}
}
