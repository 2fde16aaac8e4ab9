package com.elrono.javascript.classes.jsengine;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.ScriptableObject;

/**
 * Script-visible HTTP helper. Parameters collected with addParameter are sent form-encoded by
 * POST. GET sends none.
 */
public class HTTP extends ScriptableObject {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Holds {name, value} pairs in insertion order. Duplicate names are kept.
	 */
	private Collection params = new ArrayList();
	
	public HTTP() {
	}
	
	public String getClassName()
	{
		return "HTTP";
	}

	public void jsFunction_clearParameters() throws Exception {
		try {
			this.params = new ArrayList();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void jsFunction_addParameter(String name, String value) throws Exception {
		try {
			String[] param = new String[2];
			param[0] = name;
			param[1] = value;
			params.add(param);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only values are URL-encoded; names are copied verbatim. For example, ("q","a b") and
	 * ("n","1") give "q=a+b&n=1".
	 */
	private String getParametersString() {
		Iterator it = params.iterator();
		String parameters = "";
		while (it.hasNext()) {
			String[] param = (String[])it.next();
			if (parameters.length() > 0) {
				parameters = parameters + "&";
			}
			try {
				parameters = parameters + param[0] + "=" + URLEncoder.encode(param[1], "UTF-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return parameters;
	}

	public String jsFunction_POST(String aURL) throws Exception {
		// The body is built in memory first so that its byte count is known for Content-Length.
		ByteArrayOutputStream out = new ByteArrayOutputStream(512);
		PrintWriter printWriter = new PrintWriter(out, true);
		HttpURLConnection httpURLConnection = null;
		String parameters = this.getParametersString();
		
		try {
			// Open a connection with the URL.
			URL url = new URL(aURL);
			httpURLConnection = (HttpURLConnection)url.openConnection();
		}
		catch(Exception e) {
			e.printStackTrace();
			printWriter.print("\nPOST was not successful because URL could not be opened:\n");
			printWriter.print(e.toString());
			// The original exception reaches the script.
			throw e;
		} 
		
		httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setDoOutput(true);
        
        printWriter.print(parameters);
        printWriter.flush();
        
        // This must happen before getOutputStream(), because the request headers are fixed once
        // the output stream is opened.
        httpURLConnection.setRequestProperty("Content-Length", String.valueOf(out.size()));
        
        // Writes to the output stream of the connection.
        out.writeTo(httpURLConnection.getOutputStream());
        
        // Creates the stream that will be used to get to the response
        // from the server.
        DataInputStream in = new DataInputStream(new BufferedInputStream(httpURLConnection.getInputStream()));
      
        String pageStr = "";
        int b_read;
        
        byte buffer[] = new byte[1000];
        // The chunks are collected and decoded once, with the platform default charset. The loop
        // ends when read returns -1 at end of stream.
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            while ( (b_read = in.read(buffer)) > 0) {
                page.write(buffer, 0, b_read);
            }
        } finally {
            in.close();
        }
        pageStr = page.toString();
        
        return pageStr;
	}

	/**
	 * An error status makes getInputStream() throw, and that exception propagates to the script.
	 */
	public String jsFunction_GET(String aURL) throws Exception {
		InputStream in = null;
		HttpURLConnection httpURLConnection = null;
		
		// Open a connection with the URL.
		URL url = new URL(aURL);
		httpURLConnection = (HttpURLConnection)url.openConnection();
		    
		httpURLConnection.setRequestMethod("GET");
		    
		// Input stream of data from server.
		in = httpURLConnection.getInputStream();
		String pageStr = "";
	    
		int b_read;
		    
		// Read the response in chunks and decode the page once they are all in.
		byte buffer[] = new byte[1000];
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		try {
			while ( (b_read = in.read(buffer)) > 0) {
				page.write(buffer, 0, b_read);
			}
		} finally {
			in.close();
		}
		pageStr = page.toString();
		return pageStr;
	}

	public void finalize() {
		try {
			this.params = null;
		} catch (Exception e) {
			
		}
	}
}
