package com.elrono.javascript.classes.jsengine;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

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
	 * Loads the driver class from the jar and registers it with DriverManager, wrapped in an
	 * AddedDriver so that DriverManager lets this class use it. Returns false when it can't be
	 * loaded.
	 */
	public boolean jsFunction_addDriver(String jreDriver, String className) {
		System.out.println("Registering JDBC driver...");
		
		try {
			URL[] u = { new URL("file://" + jreDriver) };
			URLClassLoader cl = new URLClassLoader(u, SQLJDBC.class.getClassLoader());
			Driver driver = (Driver) Class.forName(className, true, cl).getDeclaredConstructor().newInstance();
			DriverManager.registerDriver(new AddedDriver(driver));
		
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

	/**
	 * DriverManager hands out connections only through drivers whose class the caller's class
	 * loader can find, which a driver loaded from an added jar is not; this one passes on to it.
	 */
	private static class AddedDriver implements Driver {
		private final Driver driver;

		AddedDriver(Driver driver) {
			this.driver = driver;
		}

		public Connection connect(String url, Properties info) throws SQLException {
			return driver.connect(url, info);
		}

		public boolean acceptsURL(String url) throws SQLException {
			return driver.acceptsURL(url);
		}

		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
			return driver.getPropertyInfo(url, info);
		}

		public int getMajorVersion() {
			return driver.getMajorVersion();
		}

		public int getMinorVersion() {
			return driver.getMinorVersion();
		}

		public boolean jdbcCompliant() {
			return driver.jdbcCompliant();
		}

		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			return driver.getParentLogger();
		}
	}
}
