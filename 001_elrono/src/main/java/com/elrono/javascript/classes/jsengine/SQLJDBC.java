package com.elrono.javascript.classes.jsengine;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script-visible client for any JDBC driver reachable through DriverManager.
 */
public class SQLJDBC extends ScriptableObject {
	
	private static final long serialVersionUID = 1L;
	private Connection conn = null;

	public  SQLJDBC()
	{
		
	}
	
	public SQLJDBC(Scriptable scope, Scriptable prototype) {
		super(scope, prototype);
	}
	
	public String getClassName()
	{
		return "SQLJDBC";
	}
	
	public void jsConstructor()
	{
	}
	
	/**
	 * Loads and initializes the driver class, so that it registers with DriverManager. Returns
	 * false when it can't be loaded.
	 */
	public boolean jsFunction_addDriver(String jreDriver, String className) {
		System.out.println("Registering JDBC driver...");
		
		try {
			URL[] u = { new URL("file://" + jreDriver) };
			URLClassLoader cl = new URLClassLoader(u, SQLJDBC.class.getClassLoader());
			Class.forName(className, true, cl);
		
			System.out.println("Successfully registered JDBC driver." + "[" + jreDriver + "][" + className + "]");
			return true;
		} catch (Exception ex) {
			System.out.println("Could not register JDBC driver." + "[" + jreDriver + "][" + className + "]");
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Closes any previous connection first. Returns the Connection on success or the error message
	 * string on failure.
	 */
	public Object jsFunction_connect(String connectionURL, String user, String password) throws SQLException {
		if (conn != null) {
			conn.close();
		}
		
		conn = null;
		try {
			conn = DriverManager.getConnection(connectionURL, user, password);
		} catch (SQLException ex) {
			System.out.println(ex);
			return ex.getMessage();
		}
		
		return conn;
	}
}
