/*
 * Shows a form for four GPIO channels, with a read-only input row and an editable output row, and
 * applies submitted output settings. Each request takes the shared ReaderOps from the servlet
 * context. When Submit is present, it stores the submitted output states in the session and writes
 * them to the reader; otherwise it restores the session values or defaults to all inactive. It
 * then reads the inputs and renders both rows. Values use 0 for active and 1 for inactive, and the
 * two checkbox helpers convert between these and checkbox state.
 */
package com.elrono.diagnostics.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * GPIO servlet.
 *
 * Implements RFID Reader GPIO information.
 * 
 */

public class GPIOServlet extends HttpServlet {
    
    private static final long serialVersionUID = 1L;
    /**
     * Session key for the last four-element output array, so the form redisplays the same output
     * settings across requests.
     */
    private static final String GPIO_KEY = "gpio";

    boolean readerOpen = false;

    LogTracker log;
    
    /**
     * Reassigned from the servlet context on every handleRequest, so it follows whatever instance
     * is stored there at that moment.
     */
    private ReaderOps readerOps;
    
    
    /**
     * Synchronized on this servlet, so only one request at a time runs the write-then-read
     * sequence; doPost gets the same lock by calling this method.
     */
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/html; charset=iso-8859-1");
		PrintWriter out = resp.getWriter();

		handleRequest(req, resp, out, req.getSession(true));
	}
    
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	
        	doGet(request, response);
	}

	public void handleRequest(HttpServletRequest req, HttpServletResponse resp,
			PrintWriter out, HttpSession session) {

		// Fetched per request rather than kept from init, because DiagnosticsServlet.init may
		// replace the stored instance after this servlet initialised.
		readerOps = (ReaderOps) getServletContext().getAttribute("readerOps");
		
		printhtmlheader(out, req,"RFID Reader - GPIO Information");

		//Table to hold reader information
    	out.print("<tr><td align=\"center\">\n");
		
    	//Print gpio form.
		printGPIOForm(out, req);
		
		out.print("</td></tr>\n");

		// Closes the table that DiagnosticsServlet.printhtmlheader opened when this servlet is
		// included from the diagnostics page.
		out.print("</table>\n");
	}
    
    private void printGPIOForm(PrintWriter out, HttpServletRequest req) {
		
		// Unchecked boxes are not submitted, so a missing parameter maps to 1 (inactive) and "on"
		// maps to 0 (active). For example, checking only channel 2 gives 1,0,1,1.
		int vals1 = getCheckStatus(req.getParameter("gpio_write_1"));
		int vals2 = getCheckStatus(req.getParameter("gpio_write_2"));
		int vals3 = getCheckStatus(req.getParameter("gpio_write_3"));
		int vals4 = getCheckStatus(req.getParameter("gpio_write_4"));

		int [] write_vals = new int[4];
		int [] read_vals = null;
		
		HttpSession session = req.getSession(true);

		// Submit is present only when the form button is pressed; plain requests, including the
		// diagnostics page refresh, just redisplay the remembered values without writing.
		if (req.getParameter("Submit") != null) {

			write_vals[0] = vals1;
			write_vals[1] = vals2;
			write_vals[2] = vals3;
			write_vals[3] = vals4;

			session.putValue(GPIO_KEY, write_vals);

			readerOps.writeGPIO(write_vals);
		}
		else
		{
			try
			{
				if (session.getValue(GPIO_KEY) != null) {
					write_vals = (int[]) session.getValue(GPIO_KEY);
				} 
				else
				{
					// On the first view in a session, all four outputs default to 1, which renders
					// them unchecked.
					write_vals[0] = 1;
					write_vals[1] = 1;
					write_vals[2] = 1;
					write_vals[3] = 1;
					session.putValue(GPIO_KEY, write_vals);
				}
			}
			catch(Exception e)
			{
				
			}
			
		}

		// The array returned here is indexed 0 to 3 below, so it must hold at least four values.
		read_vals = readerOps.readGPIO();

		out.flush();

		StringBuffer form = new StringBuffer();

		form.append("<form name=\"gpio_form\" method=\"post\" action=\"/diagnostics/gpio\">\n");
		form
				.append("<table border=\"0\" width=\"75%\" align=\"center\"><tr><td align=\"center\"><fieldset><legend>GPIO</legend><table>\n");

		form.append("<tr><td align=\"center\" width=\"140\">&nbsp;</td>\n");
		form.append("<td colspan=\"4\" width=\"*\" align=\"center\">GPIO Channel</td>\n");
		form.append("<td align=\"center\" width=\"140\">&nbsp;</td>\n");
   		form.append("</tr>\n");
    	
		form.append("<tr><td align=\"right\">&nbsp;</td>\n");
		form.append("<td align=\"center\">1</td>\n");
		form.append("<td align=\"center\">2</td>\n");
		form.append("<td align=\"center\">3</td>\n");
		form.append("<td align=\"center\">4</td>\n");
    	form.append("<td align=\"center\">Meaning</td>\n");
    	form.append("</tr>\n");

		form.append("<tr><td align=\"right\">Input:</td>\n");
		// Disabled checkboxes are never submitted, so this row only displays read_vals; index 0
		// fills the first channel column.
		form
				.append("<td><input name=\"gpio_read_4\" type=\"checkbox\" disabled "
						+ setNegatedCheckStatus(read_vals[0]) + "></td>\n");
		form
				.append("<td><input name=\"gpio_read_3\" type=\"checkbox\" disabled "
						+ setNegatedCheckStatus(read_vals[1]) + "></td>\n");
		form
				.append("<td><input name=\"gpio_read_2\" type=\"checkbox\" disabled "
						+ setNegatedCheckStatus(read_vals[2]) + "></td>\n");
		form
				.append("<td><input name=\"gpio_read_1\" type=\"checkbox\" disabled "
						+ setNegatedCheckStatus(read_vals[3]) + "></td>\n");
		form.append("<td align=\"left\">(Currently active if checked)</td>\n");
		form.append("</tr>\n");


		
		form.append("<tr><td align=\"right\">Output:</td>\n");
		// The output row reuses the names gpio_write_1 to gpio_write_4, so submitting the form
		// feeds these boxes back into getCheckStatus.
		form.append("<td><input type=\"checkbox\" name=\"gpio_write_1\" "
						+ setNegatedCheckStatus(write_vals[0]) + "></td>\n");
		form.append("<td><input type=\"checkbox\" name=\"gpio_write_2\" "
						+ setNegatedCheckStatus(write_vals[1]) + "></td>\n");
		form.append("<td><input type=\"checkbox\" name=\"gpio_write_3\" "
						+ setNegatedCheckStatus(write_vals[2]) + "></td>\n");
		form.append("<td><input type=\"checkbox\" name=\"gpio_write_4\" "
						+ setNegatedCheckStatus(write_vals[3]) + "></td>\n");
		form.append("<td>(Check to activate)</td>\n");
		form.append("</tr>\n");

		form.append("<tr align=\"center\"><td colspan=\"6\"> ");
		form.append("<input type=\"submit\" class=\"inputSubmit\" name=\"Submit\" value=\"Read and Write GPIO\"></td></tr>\n");

		form.append("</table></fieldset></td></tr></table>\n");
		form.append("</form>\n");

		out.print(form.toString());
	}
    
    /**
     * 1 gives an unchecked box, and any other value, such as 0, gives "checked", so every non-1
     * value is shown as active.
     */
    String setNegatedCheckStatus(int val) {
		if (val == 1)
			return "";
		else
			return "checked";
	}

	/**
	 * This is the inverse of setNegatedCheckStatus for submitted values: only the exact string
	 * "on" yields 0 (active).
	 */
	int getCheckStatus(String str) {
	    if((str != null) && (str.equals("on")))
		return 0;
	    else
		return 1;
	}
	
	void printhtmlheader(PrintWriter out, HttpServletRequest req, String title) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><title>");
		sb.append(title);
		sb.append("</title>");
		// Unlike DiagnosticsServlet's header, this opens no table, so the closing table tag in
		// handleRequest pairs only with a header from the including page.
		sb.append("<link rel=" +"\"stylesheet\"" + " href=" +"\"/:intermec.css\"" + " type=" +"\"text/css\"" + ">");		
		sb.append("</head>");
		sb.append("<body>");
		
		out.print(sb.toString());
	}
	void printhtmlfooter(PrintWriter out, String str) {
		out.print(str);		
	}
	
	public void init() throws ServletException {		
			super.init();
			
			// Shares the ReaderOps that DiagnosticsServlet stored under the same attribute.
			ReaderOps readerOps = (ReaderOps) getServletContext().getAttribute("readerOps");
			// A ReaderOps is created and published only if DiagnosticsServlet has not already
			// stored one, so both servlets normally share a single instance.
			if (readerOps == null) {
				readerOps = new ReaderOps(log);
				getServletContext().setAttribute("readerOps", readerOps);
			}
			// Opens the base station on the shared instance, even if DiagnosticsServlet.init has
			// already opened it.
			readerOpen = readerOps.openBaseStation();
			
		}
	
		/**
		 * Closes the base station through the current context attribute, the same instance
		 * DiagnosticsServlet.destroy closes.
		 */
		public void destroy() {
		
			super.destroy();
			
			((ReaderOps)getServletContext().getAttribute("readerOps")).closeBaseStation();
		}
}
