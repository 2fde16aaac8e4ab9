/*
 * Renders a page built from page, whose entries are rows; each row is either one PageComponent or
 * a Collection of them. Each request makes two passes. The first binds every component to the
 * request and runs update on those whose command equals the "cmd" parameter. The second writes all
 * of them into an HTML table via display. So every update runs before any display, and display
 * relies on the output writer set in the first pass.
 */
package com.elrono.util.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PageServlet extends HttpServlet implements SingleThreadModel {
	private static final long serialVersionUID = 1L;
	public Collection page;

	public String HeadTag = "";
	public String BodyTagStart = "<body>";
	public String BodyTagEnd = "</body>";
	
	public PageServlet() {
	}
	
	public void doPost(HttpServletRequest req, 
    			   HttpServletResponse resp) 
		throws ServletException, IOException 
	{
		// POST and GET are handled alike, so "cmd" may come from either.
		doGet(req, resp);
	}	
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) 
       	throws ServletException, IOException
	{
		try {
			resp.setContentType("text/html");
			PrintWriter out = resp.getWriter();

			out.println("<html>"+HeadTag+BodyTagStart);
			
			for (Iterator rows = page.iterator(); rows.hasNext(); ) {
				Object comp = rows.next();
				if (comp instanceof Collection) {
					Collection crows = (Collection) comp;
					for (Iterator cols = crows.iterator(); cols.hasNext(); ) {
						PageComponent pc = (PageComponent) cols.next();
						pc.setContext(req, resp);
						if (pc.matchCommand(req.getParameter("cmd"))) {
							pc.update();
						}
					}
				}
				else {
					PageComponent pc = (PageComponent) comp;
					pc.setContext(req, resp);
							if (pc.matchCommand(req.getParameter("cmd"))) {
								pc.update();
							}
				}
			}
			out.println("<table>");
			for (Iterator rows = page.iterator(); rows.hasNext(); ) {
				out.println("<tr>");
				Object comp = rows.next();
				if (comp instanceof Collection) {
					Collection crows = (Collection) comp;
					for (Iterator cols = crows.iterator(); cols.hasNext(); ) {
						PageComponent pc = (PageComponent) cols.next();
                        // The components in a row share 60 columns by integer division: three
                        // components get 20 each, seven get 8.
                        out.println("<td colspan=" + 60/crows.size() + ">");
						pc.display();
						out.println("</td>");
					}
				}
				else {
					PageComponent pc = (PageComponent) comp;
                    out.println("<td colspan=60>");
					pc.display();
					out.println("</td>");
				}
                        out.println("</tr>");
			}
			out.println("</table>");

			out.println(BodyTagEnd+"</html>");
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
			// Failures in update or display are logged and rethrown as ServletException.
			throw new ServletException(
					"Failed to fulfill request", e);
		}
	}
}
