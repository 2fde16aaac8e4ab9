package com.elrono.diagnostics.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OutputServlet extends HttpServlet implements SingleThreadModel {
	private static final long serialVersionUID = 1L;

	private static OutputStream currentScreen;

	/**
	 * @return the next output stream
	 */
	public static OutputStream getNewOutputStream() {
		currentScreen = new ByteArrayOutputStream();
			
		return currentScreen;
	}


	static final String endSentinel = "<!-- End of stream sentinel -->";
	
	public OutputServlet() {
		currentScreen = new ByteArrayOutputStream();
		
		try {
			currentScreen.write(endSentinel.getBytes());
		}
		catch (IOException ignored) {}
	}

	/** 
	 * Handle a POST request 
	 * @param req   HTTP servlet request
	 * @param res   HTTP servlet response
	 */
	public void doPost (HttpServletRequest req, HttpServletResponse res) 
	throws ServletException, IOException 
	{
		doGet(req, res);  // treat POST like GET
	}

	/**
	 * Handle a GET request 
	 * @param req   HTTP servlet request
	 * @param res   HTTP servlet response
	 */
	public void doGet (HttpServletRequest req, HttpServletResponse res) 
	throws ServletException, IOException 
	{
		try {
			res.setContentType("text/html");
			PrintWriter out   = res.getWriter();
			String scr = currentScreen.toString();
			out.println("<html>");
			out.println("<head>");

			// Keep refreshing the screen until the "end of stream" message
			// is encountered.

			if (scr.indexOf(endSentinel) == -1)
				out.println("<META HTTP-EQUIV=Refresh CONTENT=\"3\">");

			out.println("</head>");
			out.println("<body BGCOLOR=\"#ffffff\">");
			out.println("<pre>" + scr + "</pre>");
			out.println("</body></html>");
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
			throw new ServletException("Failed to fulfill request", e);
		}
	}
}
