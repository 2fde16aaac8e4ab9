/*
 * Runs one BRI command taken from the form field scriptContent against the servlet's device and
 * writes HTML-marked output to a fresh OutputServlet stream, ending with
 * OutputServlet.endSentinel. Every path returns true.
 */
package com.elrono.diagnostics.servlet;

import com.elrono.datacollection.rfid.BasicReaderException;
import com.elrono.util.servlet.PageCommand;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Execute a single BRI command submitted through a form
 */
class RunCommand implements PageCommand {
	
	public boolean exec(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException 
	{
		System.out.println("BriCommandServlet: Run Command");
		PrintStream out = null;
		String 		scriptContent = "";

		// The servlet instance comes from the SERVLETOBJ request attribute; the device name and
		// the command both go through it.
		BriCommandServlet thisServlet = (BriCommandServlet)req.getAttribute(BriCommandServlet.SERVLETOBJ);
		out = new PrintStream(OutputServlet.getNewOutputStream());

		Map unifiedRequest   = BriCommandServlet.getUnifiedRequestData(req);
		scriptContent = (String)unifiedRequest.get("scriptContent");
		
		System.out.println("BriCommandServlet: Command = [" + scriptContent + "]");

		out.println("<font color=green><b>[Using reader " + thisServlet.getBriDevice().getDeviceName() + "]</b></font>");
		out.println("<font color=green><b>[Execute command]</b></font>");
		try {
			// The check is a case-insensitive prefix test, so "close", "Close 1" and "CLOSEALL"
			// are all answered with ERR UNSUPPORTED and never reach the device. A missing field
			// makes scriptContent null, and the resulting exception is reported by the general
			// catch below.
			if (scriptContent.toUpperCase().startsWith("CLOSE")) {
				out.println("ERR UNSUPPORTED");
			}
			else {
				// execute waits up to BriCommandServlet.RESPONSE_TIMEOUT for the reply, which is
				// printed as returned.
				out.println(thisServlet.getBriDevice().execute(scriptContent, BriCommandServlet.RESPONSE_TIMEOUT));
			}
			out.println("<font color=green><b>[End of command output]</b></font>");
		}
		catch (BasicReaderException e) {
			out.println("  <font color=red>" + e.getErrorCode() + " :"
								+ e.getMessage());
			e.printStackTrace(out);
			out.println("<b>[Command terminated]</b></font>");
			return true;
		}
		catch (Exception e) {
			out.println("  <font color=red>" + e);
			e.printStackTrace(out);
			out.println("<b>[Command terminated]</b></font>");
			return true;
		}
		finally {
			// Runs after normal output and after either catch returns, so the stream always ends
			// with the sentinel.
			out.println(OutputServlet.endSentinel);
		}
		return true;
	}
}
