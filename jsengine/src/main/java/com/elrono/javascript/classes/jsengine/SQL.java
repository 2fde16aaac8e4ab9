/*
 * Lets scripts open a database connection through the jTDS data source: jsConstructor loads the
 * jTDS driver class, and each connect call closes any connection kept from an earlier call before
 * opening a new one.
 */
package com.elrono.javascript.classes.jsengine;

import java.sql.Connection;
import java.sql.SQLException;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class SQL extends ScriptableObject {
	
	private static final long serialVersionUID = 1L;
	private JtdsDataSource ds = null;
	private Connection conn = null;

	public  SQL()
	{
		
	}
	
	public SQL(Scriptable scope, Scriptable prototype) {
		super(scope, prototype);
	}
	
	public String getClassName()
	{
		return "SQL";
	}
	
	public void jsConstructor()
	{
		System.out.println("Registering JDBC driver...");
		
		try {
			SQL.class.getClassLoader().loadClass("net.sourceforge.jtds.jdbc.Driver");
		
		} catch (ClassNotFoundException e) {
			System.out.println("Cound not find class net.sourceforge.jtds.jdbc.Driver:\n" + e);
			e.printStackTrace();
			return;
		}
		
		System.out.println("Successfully registered JDBC driver.");
	}

	public Object jsFunction_connect(String addr, int port, String dbName, String user, String password) throws SQLException {
		if (conn != null) {
			conn.close();
		}
		
		System.out.println("Creating data source");
		ds = new JtdsDataSource();
		System.out.println("Done creating data source");
		ds.setServerName(addr);
		ds.setDatabaseName(dbName);
		
		// A port of zero or below uses 1433, so connect(addr, 0, ...) and connect(addr, -5, ...)
		// both reach port 1433.
		if (port <= 0)
			ds.setPortNumber(1433);
		else
			ds.setPortNumber(port);
		
		ds.setUser(user);
		ds.setPassword(password);
		
		conn = null;
		try {
			conn = ds.getConnection();
		} catch (SQLException ex) {
			System.out.println(ex);
			// On failure the script gets the error message string instead of a Connection, so
			// callers must check which one came back.
			return ex.getMessage();
		}
		
		return conn;
	}
}
