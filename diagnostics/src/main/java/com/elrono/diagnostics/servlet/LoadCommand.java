/*
 * Runs a script sent in the form field "file" against the BRI device, one line at a time. Progress
 * and each reply go as HTML into a fresh buffer from OutputServlet.getNewOutputStream. Every exit
 * path writes the end sentinel, which stops the output page from refreshing.
 */
package com.elrono.diagnostics.servlet;

import com.elrono.datacollection.rfid.BasicReaderException;
import com.elrono.util.servlet.PageCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Execute a BRI script submitted through a form, one command per line
 */
class LoadCommand implements PageCommand {
	
	public boolean exec(HttpServletRequest req, HttpServletResponse res)
	throws IOException, ServletException 
	{
		// Relies on the request attribute named by SERVLETOBJ holding the BriCommandServlet, whose
		// device executes each line.
		BriCommandServlet thisServlet = (BriCommandServlet)req.getAttribute(BriCommandServlet.SERVLETOBJ);
		// Getting a new stream replaces OutputServlet's shared screen buffer, so the output page
		// shows only this run from here on.
		PrintStream out = new PrintStream(OutputServlet.getNewOutputStream());
		BufferedReader source = null;
		
		//
		// Open the submitted script
		//
		try {
			Map unifiedRequest   = BriCommandServlet.getUnifiedRequestData(req);
			String fileContent = (String)unifiedRequest.get("file");

			// A missing field ends the command after a message and the sentinel; like every path
			// here, it still returns true.
			if (fileContent == null) {
				out.println("<font color=red><b>[No filename specified]</b></font>");
				out.println(OutputServlet.endSentinel);
				return true;
			}

			// The file comes one char a byte; its lines are read as the platform's text.
			source = new BufferedReader(new StringReader(new String(fileContent.getBytes("ISO-8859-1"))));
		}
		catch (Exception e) {
			out.println("<font color=red><b>[Execution failed: "
								+ e.getMessage() + "]</b></font>");
			out.println(OutputServlet.endSentinel);
			return true;
		}

		//
		// Execute the script
		//
		out.println("<font color=green><b>[Execute script]</b></font>");

		try {
			String text;

			while ((text = source.readLine()) != null) {
				out.println("<font color=blue>[Executing: "+ escapeHtml(text) + "]</font>");
				// Lines starting with CLOSE in any letter case get a local ERR UNSUPPORTED and
				// never reach the device.
				if (text.toUpperCase().startsWith("CLOSE")) {
					out.println("ERR UNSUPPORTED");
				}
				else {
					out.println(thisServlet.getBriDevice().execute(text, BriCommandServlet.RESPONSE_TIMEOUT));
				}
			}
			out.println("<font color=green><b>[Script execution complete]</font>");
		}
		catch (BasicReaderException e) {
			out.println("<font color=red><b>[Execution failed: "
					+ e.getErrorCode() + " :" + e.getMessage() 
					+ "]</b></font>");
			return true;
		}
		catch (Exception e) {
			out.println("<font color=red><b>[Execution failed: "
					+ e.getMessage() + "]</b></font>");
			return true;
		}
		finally {
			//
			// Mark the end of the output
			//
			out.println(OutputServlet.endSentinel);
		}
		return true;
	}

	// escape script text before echoing it into the HTML output
	private static String escapeHtml(String s) {
		// Turns < > & " ' into entities, so an echoed script line such as a<b shows as text
		// instead of markup.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}
}
