package com.weltevo.xml.db;

/**
 * Exceptions from methods of interface DBManager
 */
public class DBManagerException extends Exception {

	// TODO add datailed information about error
	
	public DBManagerException() {
        super();
    }

    /**
     * Carries only a message text; callers wrap the SQL error message, not the cause.
     */
    public DBManagerException(String msg) {
        super(msg);
    }

}
