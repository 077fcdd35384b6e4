-- Gestione documentale (PostgreSQL)
CREATE TABLE documents (
	doc_id VARCHAR(36) NOT NULL PRIMARY KEY,
	doc_name VARCHAR(255) NOT NULL,
	description VARCHAR(1024),
	crt_user VARCHAR(128),
	mod_user VARCHAR(128),
	creation_date TIMESTAMP,
	modify_date TIMESTAMP,
	file_data BYTEA
);
CREATE INDEX documents_name ON documents (doc_name);
CREATE TABLE doc_attributes (
	doc_id VARCHAR(36) NOT NULL,
	attr_name VARCHAR(64) NOT NULL,
	attr_value VARCHAR(1024),
	PRIMARY KEY (doc_id, attr_name)
);
