/*
 * Serves the main diagnostics page. init creates a ReaderOps, publishes it in the servlet context
 * under "readerOps" and opens the base station. Each GET or POST writes an HTML header whose
 * refresh interval comes from that ReaderOps, then includes either the GPIO or the identify
 * servlet, or writes an error page when opening failed. destroy closes the base station through
 * the same context attribute.
 */
package com.elrono.diagnostics.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Diagnostics servlet.
 *
 * Implements RFID Reader diagnostics page.
 * 
 */
public class DiagnosticsServlet extends HttpServlet {
    
    /**
     * Set only in init from openBaseStation; while false, every request gets the error page
     * instead of an included sub-servlet.
     */
    boolean readerOpen = false;

    LogTracker log;
    
    public DiagnosticsServlet(LogTracker log) {
    	super();
    	this.log = log;
    }


	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
	    
		resp.setContentType("text/html; charset=iso-8859-1");
		PrintWriter out = resp.getWriter();
	    
		//Get the requested page parameter.
		String page = req.getParameter("page");

		// Shared through the servlet context; GPIOServlet.init uses the same instance.
		ReaderOps readerOps = (ReaderOps) getServletContext().getAttribute(
				"readerOps");
		
		// Used as the META refresh content, so the browser reloads this page every refreshRate
		// seconds, including while the GPIO view is shown.
		int refreshRate = readerOps.getRefreshRate();	

		//If base station is not open, display error page.
		if(!readerOpen)
		{
			// printhtmlheader leaves its table, row and cell open; this error branch closes the
			// table itself.
			printhtmlheader(out, req,"RFID Reader - Error",refreshRate);
			out.print("</table>");
			out.print("<p>Reader could not be opened</p>");
			out.print("</body></html>");
		}
		//Else form dynamic html page.
		else
		{
			//If the incoming parameter is "gpio" then include gpio sub-servlet.
			if((page != null) && page.equals("gpio"))
			{
				printhtmlheader(out, req,"RFID Reader - Tag Identification Information",refreshRate);
				// Only page=gpio selects the GPIO view; any other value or a missing parameter
				// falls through to identify. The included servlet writes into the same response,
				// and GPIOServlet.handleRequest ends with the closing table tag for the table the
				// header opened.
				getServletContext().getRequestDispatcher("/diagnostics/gpio").include(req, resp);
			}
			//Otherwise, by default include identify sub-servlet.
			else
			{
				printhtmlheader(out, req,"RFID Reader - Tag Identification Information",refreshRate);
				getServletContext().getRequestDispatcher("/diagnostics/identify").include(req, resp);
			}
		}	
		
		out.print("</center></body></html>");
		
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	  
		// POST is handled exactly like GET, so the page parameter is read the same way for both.
		doGet(request, response);
	}

	public void init() throws ServletException {
		
		super.init();
		
		// Unlike GPIOServlet.init, which reuses an existing instance, this always creates a new
		// ReaderOps and replaces whatever is already stored under the attribute.
		ReaderOps readerOps = new ReaderOps(log);
		getServletContext().setAttribute("readerOps", readerOps);
		readerOpen = readerOps.openBaseStation();
	}

	/**
	 * Closes the base station through whichever ReaderOps is currently in the context;
	 * GPIOServlet.destroy does the same on that shared instance.
	 */
	public void destroy() {
	
		super.destroy();
		
		((ReaderOps)getServletContext().getAttribute("readerOps")).closeBaseStation();
	}

	/**
	 * Writes the head with inline styles and the META refresh, then opens a center block, a
	 * 610-pixel table, a row and a right-aligned cell holding the logo link. None of these are
	 * closed here, so callers or included servlets must close them.
	 */
	void printhtmlheader(PrintWriter out, HttpServletRequest req, String title, int refreshRate) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><title>");
		sb.append(title);
		sb.append("</title>");
		sb.append("<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"");
		sb.append(refreshRate);
		sb.append("\">");
		sb.append("<style type=\"text/css\">");
		sb.append("<!--");
		sb.append(".tblheading {");
		sb.append("color: #FFFFFF;");
		sb.append("font-weight: bold;");
		sb.append("background-color: #2D5893;");
		sb.append("}");
		sb.append(".style1 {color: #174883;");
		sb.append("font-family: Arial, Helvetica, sans-serif;");
		sb.append("}");
		sb.append("body {");
		sb.append("font-family: Verdana, Arial, Helvetica, sans-serif;");
		sb.append("font-size: 11px; ");
		sb.append("LINE-HEIGHT: 14px;");
		sb.append("FONT-WEIGHT: normal;");
		sb.append("padding-top: 2px;");
		sb.append("padding-right: 5px;");
		sb.append("padding-bottom: 2px;");
		sb.append("padding-left: 5px;");
		sb.append("}");
		sb.append("td {");
		sb.append("font-family: Verdana, Arial, Helvetica, sans-serif;");
		sb.append("font-size: 11px; ");
		sb.append("LINE-HEIGHT: 14px;");
		sb.append("FONT-WEIGHT: normal;");
		sb.append("padding-top: 2px;");
		sb.append("padding-right: 5px;");
		sb.append("padding-bottom: 2px;");
		sb.append("padding-left: 5px;");
		sb.append("}");
		sb.append("-->");
		sb.append("</style>");
		sb.append("</head>");
		sb.append("<body link=\"#003399\" vlink=\"#003399\" alink=\"#003399\">");
		
		out.print(sb.toString());
		out.print("<center>");
		out.print("<table width=\"610\"" +
    			"><tr>" +
    			"<td height=" + "\"21\" align=\"right\"" +
    			"><a href=\"http://www.vendor.example\"" +
    			"><img src=\"/diagnostics/pub/www/logo.bmp\" " +
    			"width=\"150\" height=\"42\" border=\"0\" align=\"left\"></a>");
	}
	
	/**
	 * Prints the given string unchanged; nothing is appended.
	 */
	void printhtmlfooter(PrintWriter out, String str) {
		out.print(str);		
	}
}
