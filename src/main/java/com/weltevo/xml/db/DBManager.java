/*
 * Declares a row store over database tables: open a connection, add, update or delete rows
 * described by key and field maps, commit with flush, then close.
 */
package com.weltevo.xml.db;

import java.util.Map;

/**
 * Interface set for review of DBManager working
 */
public interface DBManager {
	Map addRow(String tableName, Map ids, Map fields) throws DBManagerException;
	void updateRow(String tableName, Map ids, Map fields) throws DBManagerException;
	void deleteRow(String tableName, Map ids, Map fields) throws DBManagerException;
	
	void open(String driver, String url, String user, String password) throws DBManagerException;
	void flush() throws DBManagerException;
	void close() throws DBManagerException;
}
