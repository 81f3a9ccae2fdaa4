/*
 * Writes table rows from string maps through JDBC, building INSERT, UPDATE and DELETE statements
 * from table metadata and binding each string by its column's SQL type. open turns auto-commit
 * off, so rows written by addRow, updateRow and deleteRow persist only once flush commits.
 * Prepared statements are cached in stmtPool, primary-key lists in pkPool and generated ids in
 * currIdPool, so repeated calls for a table skip metadata queries. close empties the statement and
 * key caches and closes the connection; id counters are kept.
 */
package com.weltevo.xml.db;

import java.awt.Frame;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * class for work with database
 */
public class DBManagerImpl implements DBManager {
		
    /**
     * Pattern for createID: {0} is the table and {1} the key column, e.g. SELECT MAX(ID) FROM
     * ORDERS.
     */
    private static String SQL_SELECT_MAX = "SELECT MAX({1}) FROM {0}";
    
    private static String QUERY_TYPE_INSERT = "INSERT";
    private static String QUERY_TYPE_UPDATE = "UPDATE";
    private static String QUERY_TYPE_DELETE = "DELETE";
	
    private Connection conn;
	/**
	 * Table name to a Hashtable of key column name to the last Integer id handed out.
	 */
	private Hashtable currIdPool = new Hashtable();
	/**
	 * Table name to the ArrayList of primary-key column names read from metadata by addRow.
	 */
	private Hashtable pkPool = new Hashtable();
	/**
	 * Cache key to Object[]{PreparedStatement, column list}; insert and update lists hold
	 * Object[]{name, Integer SQL type} in parameter order, delete lists hold plain names.
	 */
	private Hashtable stmtPool = new Hashtable();
	
	public void open(String driver, String url, String user, String password) throws DBManagerException {
		// Any null argument opens the modal dialog prefilled with the values; show() blocks until
		// it closes, and all four fields are then read back.
		if ((driver == null) || (url == null) || (user == null) || (password == null)) {
			OpenConnectDialog openDialog = new OpenConnectDialog(new Frame(), true);
			openDialog.driver.setText(driver); 
			openDialog.url.setText(url); 
			openDialog.user.setText(user); 
			openDialog.password.setText(password); 
			openDialog.show();
			
			driver = openDialog.driver.getText();
			url = openDialog.url.getText();
			user = openDialog.user.getText();
			password = openDialog.password.getText();
		}
		
		try {
			Class.forName(driver);
			conn = DriverManager.getConnection(url, user, password);
			conn.setAutoCommit(false);
			
			// The log shows only one asterisk per password character, e.g. secret gives ******.
			StringBuffer sbPwd = new StringBuffer();
			for (int i = 0; i < password.length(); i++) { sbPwd.append('*'); }
			System.out.println("Open connect: driver="+driver+", url="+url+", user="+user+", password="+sbPwd);
		}
		catch (ClassNotFoundException cnfe) {
			// TODO add to error resources
			throw new DBManagerException("class not found: "+cnfe.getMessage());
		}
		catch (SQLException sqle) {
			// TODO add to error resources
			throw new DBManagerException(sqle.getMessage());
		}
	}

	public void flush() throws DBManagerException {
		try {
			// Commits every change since open or the last flush; any failure, including no
			// connection yet, becomes a DBManagerException.
			conn.commit();
			System.out.println("Flush this connect");
		}
		catch (Exception e) {
			// TODO add to error resources
			throw new DBManagerException(e.getMessage());
		}
	}

	public void close() throws DBManagerException {
		pkPool.clear();
		try {
			// Element 0 of each pooled entry is its statement, closed before the connection.
			for (Enumeration e = stmtPool.keys(); e.hasMoreElements();) {
				((Statement)((Object[])stmtPool.get(e.nextElement()))[0]).close();
			}
			stmtPool.clear();
			if (conn != null && !conn.isClosed()) { conn.close(); }
			System.out.println("Close this connect");
		}
		catch (Exception e) {
			// TODO add to error resources
			throw new DBManagerException(e.getMessage());
		}
	}

	/**
	 * Inserts one row and returns the key values used, generating ids for key columns missing from
	 * ids; with no open connection and no cached key list, ids is used as given.
	 */
	public Map addRow(String tableName, Map ids, Map fields) throws DBManagerException {
		String key = "";
		Hashtable keys = new Hashtable();
		try {
			// TODO restrict a number of keys in case a database don't recognize "fake" key
			if (pkPool.containsKey(tableName)) {
				ArrayList pks = (ArrayList)pkPool.get(tableName);
				for (int i = 0; i < pks.size(); i++) {
					key = (String)pks.get(i);
					// A key value given in ids wins; otherwise createID supplies the next number.
					keys.put(key, (ids.containsKey(key) ? (String)ids.get(key) : createID(tableName, key)));
				}
			}
			else if (conn == null || conn.isClosed()) {
				for (Iterator i = ids.keySet().iterator(); i.hasNext();) {
					key = (String)i.next();
					keys.put(key, (String)ids.get(key));
				}
			}
			else  {
				// One metadata row per key column; the list is cached so later calls skip this
				// query.
				ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, tableName);
				ArrayList pks = new ArrayList();
				while (rs.next()) {
					key = rs.getString("COLUMN_NAME");
					keys.put(key, (ids.containsKey(key) ? (String)ids.get(key) : createID(tableName, key)));
					pks.add(key);
				}
				rs.close();
				pkPool.put(tableName, pks);
			}
			
			ArrayList columns = new ArrayList();
			PreparedStatement pstmt = null;
			if (stmtPool.containsKey(tableName+"_"+QUERY_TYPE_INSERT)) {
				pstmt = (PreparedStatement)((Object[])stmtPool.get(tableName+"_"+QUERY_TYPE_INSERT))[0];
				columns.addAll((ArrayList)((Object[])stmtPool.get(tableName+"_"+QUERY_TYPE_INSERT))[1]);
			}
			else if (conn != null && !conn.isClosed()) {
				Statement stmt = conn.createStatement();
				// WHERE 1 = 2 matches no row, so only column names and types come back, in table
				// order, e.g. three columns give INSERT INTO T VALUES(?,?,?).
				ResultSet rs = stmt.executeQuery("SELECT * FROM "+tableName+" WHERE 1 = 2");
				ResultSetMetaData rsmd = rs.getMetaData();
				String sqlStr = "INSERT INTO "+tableName+" VALUES(";
				for (int i = 1; i < rsmd.getColumnCount()+1; i++) {
					columns.add(new Object[] {rsmd.getColumnName(i), new Integer(rsmd.getColumnType(i))});
					
					if (i > 1) { sqlStr += ","; }
					sqlStr += "?";
				}
				sqlStr += ")";
				stmt.close();
				pstmt = conn.prepareStatement(sqlStr);
				stmtPool.put(tableName+"_"+QUERY_TYPE_INSERT, new Object[] {pstmt, columns});
			}
			
			// Each column takes its value from fields, else the key map, else null, which
			// setParameter binds as SQL NULL.
			for (int i = 0; i < columns.size(); i++) {
				key = (String)((Object[])columns.get(i))[0];
				int type = ((Integer)((Object[])columns.get(i))[1]).intValue();
				String value = (String)fields.get(key);
				if (value == null) { value = (String)keys.get(key); }
				setParameter(pstmt, 1+i, type, value);
			}
			pstmt.executeUpdate();
			System.out.println("Add into table "+tableName);
			System.out.println("    row: "+keys.toString()+fields.toString());
			return(keys);
		}
		catch (SQLException sqle) {
			// TODO add to error resources
			throw new DBManagerException(sqle.getMessage());
		}
	}
	
	/**
	 * Rewrites every non-key column of the row matched by ids, reading that row first so columns
	 * absent from fields keep their stored value; no match throws DBManagerException.
	 */
	public void updateRow(String tableName, Map ids, Map fields) throws DBManagerException {
		try {
			String sqlTest = "SELECT * FROM "+tableName+" WHERE ";
			for (Iterator i = ids.keySet().iterator(); i.hasNext();) {
				String key = (String)i.next();
				sqlTest += key+" = ?";
				if (i.hasNext()) { sqlTest += " AND "; }
			}
			
			Hashtable defaultValues = new Hashtable();
			ArrayList columns = new ArrayList();
			PreparedStatement pstmt = null;
			PreparedStatement stmt = conn.prepareStatement(sqlTest);
			int param = 1;
			// Parameters are bound in the same ids order used to build the text, all as strings.
			for (Iterator i = ids.keySet().iterator(); i.hasNext();) {
				stmt.setString(param++, (String)ids.get(i.next()));
			}
			ResultSet rs = stmt.executeQuery();
			
			ResultSetMetaData rsmd = rs.getMetaData();
			if (rs.next()) {
				for (int col = 1; col < rsmd.getColumnCount()+1; col++) {
					// Only non-null stored values become fallbacks, so a NULL column stays NULL
					// unless fields sets it.
					if (rs.getString(col) != null) { defaultValues.put(rsmd.getColumnName(col), rs.getString(col)); }
				}
				
				// The cached statement is keyed by table only, so its SET and WHERE columns are
				// those from the first call.
				if (stmtPool.containsKey(tableName+"_"+QUERY_TYPE_UPDATE)) {
					pstmt = (PreparedStatement)((Object[])stmtPool.get(tableName+"_"+QUERY_TYPE_UPDATE))[0];
					columns.addAll((ArrayList)((Object[])stmtPool.get(tableName+"_"+QUERY_TYPE_UPDATE))[1]);
				}
				else if (conn != null && !conn.isClosed()) {
					Hashtable idTypes = new Hashtable();
					String paramsStr = "";
					String sqlStr = "UPDATE "+tableName+" SET ";
					for (int col = 1; col < rsmd.getColumnCount()+1; col++) {
						if (ids.containsKey(rsmd.getColumnName(col))) { 
							idTypes.put(rsmd.getColumnName(col), new Integer(rsmd.getColumnType(col)));
						}
						else {
							columns.add(new Object[] {rsmd.getColumnName(col), new Integer(rsmd.getColumnType(col))});
							
							if (!paramsStr.equals("")) { paramsStr += ","; }
							paramsStr += rsmd.getColumnName(col)+" = ?";
						}
					}
					sqlStr += paramsStr+" WHERE ";
					// Key columns are appended after the SET columns, matching their ? positions;
					// table (ID, NAME, AGE) with ids {ID=5} gives UPDATE T SET NAME = ?,AGE = ?
					// WHERE ID = ?.
					for (Enumeration e = idTypes.keys(); e.hasMoreElements();) {
						String key = (String)e.nextElement();
						columns.add(new Object[] {key, idTypes.get(key)});
						sqlStr += key + " = ?";
						if (e.hasMoreElements()) { sqlStr += " AND "; } 
					}
					pstmt = conn.prepareStatement(sqlStr);
					stmtPool.put(tableName+"_"+QUERY_TYPE_UPDATE, new Object[] {pstmt, columns});
				}
				
				// Value priority is fields, then ids, then stored value; fields {NAME=Bob} binds
				// Bob, the stored AGE and 5.
				for (int col = 0; col < columns.size(); col++) {
					String key = (String)((Object[])columns.get(col))[0];
					int type = ((Integer)((Object[])columns.get(col))[1]).intValue();
					String value = (String)fields.get(key);
					if (value == null) { value = (String)ids.get(key); }
					if (value == null) { value = (String)defaultValues.get(key); }
					setParameter(pstmt, 1+col, type, value);
				}
				stmt.close();
				pstmt.executeUpdate();
				System.out.println("Update table "+tableName);
				System.out.println("    row: "+ids.toString()+fields.toString());
			}
			else { stmt.close(); throw new DBManagerException("table "+tableName+" hasn't row with PK "+ids.toString()); } // TODO add to error resources
		}
		catch (SQLException sqle) {
			// TODO add to error resources
			throw new DBManagerException(sqle.getMessage());
		}
	}
	
	/**
	 * Deletes rows whose id and field columns all equal the given strings, each bound with
	 * setString whatever its column type.
	 */
	public void deleteRow(String tableName, Map ids, Map fields) throws DBManagerException {
		try {
			ArrayList columns = new ArrayList();
			PreparedStatement pstmt = null;
			// The key adds both maps' sorted names, e.g. T_DELETE[ID][STATUS], since each set of
			// names needs its own WHERE clause.
			String poolKey = tableName+"_"+QUERY_TYPE_DELETE+new TreeSet(ids.keySet())+new TreeSet(fields.keySet());
			if (stmtPool.containsKey(poolKey)) {
				pstmt = (PreparedStatement)((Object[])stmtPool.get(poolKey))[0];
				columns.addAll((ArrayList)((Object[])stmtPool.get(poolKey))[1]);
			}
			else if (conn != null && !conn.isClosed()) {
				String sqlStr = "DELETE FROM "+tableName+" WHERE ";
				for (Iterator i = ids.keySet().iterator(); i.hasNext();) {
					String key = (String)i.next();
					columns.add(key);
					sqlStr += key+" = ?";
					if (i.hasNext()) { sqlStr += " AND "; }
				}
				// The joining AND is added only when both maps give conditions.
				if (!(ids.isEmpty() || fields.isEmpty())) { sqlStr += " AND "; }
				for (Iterator i = fields.keySet().iterator(); i.hasNext();) {
					String key = (String)i.next();
					columns.add(key);
					sqlStr += key+" = ?";
					if (i.hasNext()) { sqlStr += " AND "; }
				}
				pstmt = conn.prepareStatement(sqlStr);
				stmtPool.put(poolKey, new Object[] {pstmt, columns});
			}
			
			for (int i = 0; i < columns.size(); i++) {
				// Values are found by column name, ids before fields, so a cached list binds
				// correctly.
				String value = (String)ids.get(columns.get(i));
				if (value == null) { value = (String)fields.get(columns.get(i)); }
				pstmt.setString(1+i, value);
			}
			pstmt.executeUpdate();
			System.out.println("Delete from table "+tableName);
			System.out.println("    row: "+ids.toString()+fields.toString());
		}
		catch (SQLException sqle) {
			// TODO add to error resources
			throw new DBManagerException(sqle.getMessage());
		}
	}
		
    /**
     * Returns the next id for a key column as a string: the first request per table and column
     * reads SELECT MAX, later ones increment the cached counter, e.g. MAX 41 gives 42, then 43.
     */
    protected String createID(String tableName, String keyName) throws SQLException {
        int id = 0;
        Hashtable tableIds = new Hashtable();
        if (currIdPool.containsKey(tableName) && ((Hashtable)currIdPool.get(tableName)).containsKey(keyName)) {
        	tableIds = (Hashtable)currIdPool.get(tableName);
    		id = ((Integer)tableIds.get(keyName)).intValue();
        }
        else if (conn != null && !conn.isClosed()) {
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(MessageFormat.format(SQL_SELECT_MAX, new String[] {tableName, keyName}));
            int columnType = rs.getMetaData().getColumnType(1);
            // A non-numeric column, no result row or a NULL maximum (getInt gives 0) leaves id at
            // 0, so the first id is 1.
            if (rs.next() && (columnType == Types.NUMERIC || columnType == Types.INTEGER || columnType == Types.BIGINT || columnType == Types.SMALLINT)) { id = rs.getInt(1); }
            stmt.close();
        }
        
        tableIds.put(keyName, new Integer(++id));
        currIdPool.put(tableName, tableIds);
        return(String.valueOf(id));
    }
    
    /**
     * Picks the setter matching the JDBC type code; null becomes SQL NULL of that type and
     * unlisted types fall back to setString.
     */
    protected void setParameter(PreparedStatement pstmt, int index, int type, String value) throws SQLException {
        if (value == null) { pstmt.setNull(index, type); }
        else {
	        switch (type) {
	            case Types.CHAR:
	            case Types.VARCHAR:
	            case Types.LONGVARCHAR:
	                pstmt.setString(index, value);
	                break;
	            case Types.DECIMAL:
	            case Types.NUMERIC:
	                // BigDecimal keeps the exact digits, e.g. 12.50; unparsable text throws an
	                // unchecked NumberFormatException that the callers do not wrap.
	                pstmt.setBigDecimal(index, new BigDecimal(value));
	                break;
	            case Types.BIT:
	                // Only true, in any letter case, binds true.
	                pstmt.setBoolean(index, (Boolean.valueOf(value)).booleanValue());
	                break;
	            case Types.TINYINT:
	                pstmt.setByte(index, (Byte.valueOf(value)).byteValue());
	                break;
	            case Types.SMALLINT:
	                pstmt.setShort(index, (Short.valueOf(value)).shortValue());
	                break;
	            case Types.INTEGER:
	                pstmt.setInt(index, (Integer.valueOf(value)).intValue());
	                break;
	            case Types.BIGINT:
	                pstmt.setLong(index, (Long.valueOf(value)).longValue());
	                break;
	            case Types.REAL:
	                pstmt.setFloat(index, (Float.valueOf(value)).floatValue());
	                break;
	            case Types.FLOAT:
	            case Types.DOUBLE:
	                pstmt.setDouble(index, (Double.valueOf(value)).doubleValue());
	                break;
	            case Types.BINARY:
	            case Types.VARBINARY:
	            case Types.LONGVARBINARY:
	                pstmt.setBytes(index, value.getBytes());
	                break;
	            case Types.DATE:
	                // Date, Time and Timestamp valueOf expect yyyy-mm-dd, hh:mm:ss and yyyy-mm-dd
	                // hh:mm:ss[.f...], otherwise throwing IllegalArgumentException.
	                pstmt.setDate(index, java.sql.Date.valueOf(value));
	                break;
	            case Types.TIME:
	                pstmt.setTime(index, java.sql.Time.valueOf(value));
	                break;
	            case Types.TIMESTAMP:
	                pstmt.setTimestamp(index, java.sql.Timestamp.valueOf(value));
	                break;
	            default:
	                pstmt.setString(index, value);
	        }
        }
    }
}
