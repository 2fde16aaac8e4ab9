/*
 * Serves a tag-reading page over GET and POST. Each request first takes the shared ReaderOps from
 * the servlet context. handleRequest then works out the refresh rate, the running flag and the tag
 * limit from the request parameters; the limit falls back to the session value and then to 10. It
 * may run one reader read, then writes a whole HTML page. That page's script resubmits the form
 * after the stored refresh rate while the hidden running field is not "0", so repeated reads come
 * from the browser posting back. The refresh rate lives in ReaderOps and the tag limit in the HTTP
 * session, so both carry over between polls.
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
 * Servlet implementation class IdentifyServlet
 */
public class IdentifyServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Name shared by the form field and the session attribute that hold the tag limit, so a value
     * typed once is remembered on later polls that omit the field.
     */
    private static final String  MAX_TAGS_KEY = "maxtags";

    /**
     * Result of the latest read; it lives on the servlet instance, so it is shared across
     * requests.
     */
    private boolean readsuccess = false;
	/**
	 * Set from the servlet context on every GET before handleRequest uses it; the methods below
	 * expect the "readerOps" context attribute to be present.
	 */
	private ReaderOps readerOps; 

    /**
     * Synchronized so that through this servlet instance only one request at a time replaces
     * readerOps and drives the reader.
     */
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		res.setContentType("text/html; charset=iso-8859-1");
		PrintWriter out = res.getWriter();

		readerOps = (ReaderOps)getServletContext().getAttribute("readerOps");
		
		handleRequest(req, res, out, req.getSession(true));
    }
    
    // invoke doGet
	protected void doPost(HttpServletRequest req, HttpServletResponse res) 
	throws ServletException, IOException 
	{
		// The page's form posts, so this is the normal path; it goes through doGet to pick up
		// readerOps and the writer.
		doGet(req, res);
	}
	
	public void handleRequest(HttpServletRequest req, HttpServletResponse res, PrintWriter out, HttpSession session) {
    	// Stays this same empty literal unless a parse fails; the check before the footer compares
    	// against it to decide whether to print a message.
    	String errorMsg = "";
    	int refreshRate = 0;

    	String refresh = req.getParameter("refresh");
    	if (refresh == null || refresh.equals("")) {
    		// A missing or blank refresh keeps the rate already held in ReaderOps, which starts at
    		// 10 seconds.
    		refreshRate = readerOps.getRefreshRate();	
    	}
    	else {
        	try {
        		refreshRate = Integer.parseInt(refresh);
        		// Zero or negative values fall back quietly, e.g. refresh=-3 keeps the current
        		// rate; only non-numeric text sets an error message.
        		if (refreshRate <= 0) {
        			refreshRate = readerOps.getRefreshRate();
        		}
        	}
        	catch (NumberFormatException nfe) {
        		errorMsg = "Please input an integer value for refresh rate";
        		refreshRate = readerOps.getRefreshRate();
        	}
    	}
    	
    	String running = req.getParameter("running");
    	if (running == null || running.equals("")) {
    		// A missing running flag means stopped: no read is made, and the page script clears
    		// any timer.
    		running = "0";
    	}
    	
    	// Must come before printhtmlheader, which reads the rate back to build the script timeout,
    	// e.g. 5 becomes a 5000 ms timeout.
    	readerOps.setRefreshRate(refreshRate);
        printhtmlheader(out, req, "Read Tags");
        out.println("<div align=\"center\"><table width=\"75%\"><tr><td><fieldset><legend>Display Tags</legend>");
        out.println("<table width=\"100%\">");
        out.println("<tr><td align=\"center\">");
        int tagsidentified = 0;
        int maxTags = 0;
        String sMaxTags = req.getParameter(MAX_TAGS_KEY);
        
        if ((sMaxTags != null) && (!(sMaxTags.equals("")))) {
        	try {
        		System.out.println("maxTags was found in the HTTP request as (" + sMaxTags + ") -> [" + maxTags + "]");
      			/*
    			 * Look for the end of the digits in the request parameter value
    			 */
        		sMaxTags = sMaxTags.trim();
    			int q = 0;
    			Boolean bNoDigits = Boolean.FALSE;

    			// Counts leading digits in q and stops at the first non-digit, e.g. "12abc" stops
    			// with q = 2.
    			while ((q < sMaxTags.length()) && (bNoDigits == Boolean.FALSE)) {
    				char c = sMaxTags.charAt(q);

    				if ((c >= '0') && (c <= '9')) {
    					q++;
    				} else {
    					bNoDigits = Boolean.TRUE;
    				}

    			}

    			System.out.println("Length = [" + sMaxTags.length() + "] and q = [" + q + "]");
    			
    			/*
    			 * If a non-digit was found, keep only the leading digits so that the string
    			 * can be turned into an integer
    			 */
    			if (bNoDigits == Boolean.TRUE) {
    				// Keeps "12" from "12abc"; text with no leading digit becomes empty, so
    				// parseInt below throws and the limit stays 0.
    				sMaxTags = sMaxTags.substring(0, q);
    			}
    			
    			System.out.println("maxTags was found in the HTTP request as (" + sMaxTags + ") -> [" + maxTags + "]");
    			
    			// A digit run beyond int range also throws NumberFormatException, which lands in
    			// the catch with maxTags still 0.
    			maxTags = Integer.parseInt(sMaxTags);
              	System.out.println("maxTags was found in the HTTP request as (" + sMaxTags + ") -> [" + maxTags + "]");
        	}
        	catch (NumberFormatException nfe) {
        		// maxTags is left at 0 here and is still written to the session below.
        		errorMsg = "Please input an integer value for max tags";
        	}
        } else {
        	System.out.println("Identify: maxTags is either null or empty in the HTTP request");
        	// The session is consulted only when the request gave no value, so a value in the
        	// field always overrides the remembered limit.
        	if (session.getValue(MAX_TAGS_KEY) != null) {
        		maxTags = ((Integer)session.getValue(MAX_TAGS_KEY)).intValue();
        		System.out.println("Identify: Got maxTags from session as [" + maxTags + "]");
        	}
        	else {
        		System.out.println("Identify: maxTags not in session: defaulting to 10");
        		maxTags = 10;
        	}
        }
        
        // Every resolved limit is stored, including 0 after a bad entry, so the next poll without
        // the field reuses it.
        session.putValue(MAX_TAGS_KEY, new Integer(maxTags));

        // Any value other than "0" counts as running, which matches the page script's check of the
        // hidden field.
        if (running.compareTo("0") != 0 ) {
            readsuccess = readerOps.read(maxTags);
            if (!readsuccess) {
                out.print("Error in reading");
                // A failed read ends the response here, before the form, tag table and footer are
                // written.
                return;
            } else {
                // ReaderOps has already capped this count at maxTags, so the table below never has
                // more rows than the limit.
                tagsidentified = readerOps.getTagsIdentified();
            }
        }
        
        out.print("Identified "+ tagsidentified + " tag(s)");
        System.out.println("IdentifyServlet: Identified "+ tagsidentified + " tag(s)");
        out.println("</td></tr>");
        out.println("<tr><td align=\"center\">");
        // The hidden running field carries state between polls: Stop sets it to "0", Start sets it
        // to "1" and submits. It is escaped because its value comes straight from the request.
        out.println("<form name=\"formsettings\" method=\"post\" action=\"/diagnostics/identify\">" +
        		"<input type =\"hidden\" name=\"running\" value=\"" + escapeHtml(running) + "\">" +
				"<BUTTON name=\"stop\" class=\"inputSubmit\" onclick=\"ResetTimer()\">Stop Reading</BUTTON>&nbsp;&nbsp;" +
				"<BUTTON name=\"start\" class=\"inputSubmit\" onclick=\"StartClicked()\">Start Reading</BUTTON><br /><br />\n" +
        		"Set refresh rate: &nbsp;" +
				"<input name=\"refresh\" type=\"text\" onFocus=\"onFocus()\" onBlur=\"onBlur()\" id=\"refresh\" value=\"" + readerOps.getRefreshRate() + "\" size=\"2\">" + 
				"&nbsp;(seconds)&nbsp;" + 
				"<input type = \"image\" src=\"/diagnostics/pub/www/bluearrow.gif\" alt=\"Go\" value=\"submit\" align=\"absmiddle\">" +
				"<br>Set maximum tags to be identified:&nbsp;" +
				"<input name=\"maxtags\" type=\"text\" onFocus=\"onFocus()\" onBlur=\"onBlur()\" id=\"maxtags\" value=\"" + maxTags + "\" size=\"2\">" + 
				"<input type = \"image\" src=\"/diagnostics/pub/www/bluearrow.gif\" alt=\"Go\" value=\"submit\" align=\"absmiddle\"><br>"
        );
        out.println("</form>");
        out.print("</td></tr>");
		out.print("<tr><td><table border='0' cellspacing='1' align='center' width=\"300\"><tr><td class=\"displaytags_tblheading\">Tag</td><td class=\"displaytags_tblheading\">Tag Id</td></tr>");
		int noTags = tagsidentified;

		if (tagsidentified == 0) {
			out.println("<tr class=\"displaytags_notags\" align=\"center\">");
			out.println("<td class=\"displaytags_notags\" colspan=2>No tags found</td></tr>");
		}
		else{
			// Row labels are 1-based while getTagId takes the 0-based index, so valid indexes run
			// from 0 to tagsidentified - 1.
			for (int i = 0; i <= noTags-1; i++) {
				out.print("<tr align=\"center\"><td>");
				out.println((i+1) + "</td>");
				out.println("<td>" + readerOps.getTagId(i) + "</td>");
				out.println("</tr>");
			}
		}
        out.println("</table></td></tr></table>");

        out.println("</fieldset></td></tr></table></div>");
        // True only when a parse branch replaced errorMsg with a message; the message then appears
        // below the main table.
        if (errorMsg != "") {
            out.print("<p>" + errorMsg + "</p>");
        }
        printhtmlfooter(out, "");
    }

	// escape request text before echoing it into an HTML attribute
	private static String escapeHtml(String s) {
		// Replaces the five characters < > & " ' with entities, e.g. a"b becomes a&quot;b; all
		// other characters pass through unchanged.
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
	
	void printhtmlheader(PrintWriter out, HttpServletRequest req, 
	                     String title) 
	{
		// Writes the page head with the polling script. On load it starts a timer set to the
		// stored refresh rate times 1000 ms when running is not "0". If the timer fires while a
		// text field has focus, the submit waits until that field loses focus.
		out.print("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n" +
		"<html>\n" + 
		"<head>\n" + 
		"<title>" + title + "</title>\n" + 
		"<link rel=\"stylesheet\" href=\"/:elrono.css\" type=\"text/css\">\n" +
		"<script language=\"JavaScript\" type=\"text/javascript\">\n" +
		"<!-- \n" +
		" var timerID = 0;\n" +
		" var inText = false;\n" +
		" var resetPending = false;\n" +
		"function TimerFunc() {\n" +
		"  if (inText) {\n" +
		"     resetPending = true;\n" +
		"  }\n" +
		"  else {\n" +
		"     document.formsettings.submit();\n" +
		"  }\n" +
		"}\n" + 
		"function SetTimer() {\n" +
		"  timerID = setTimeout(\"TimerFunc()\", " + readerOps.getRefreshRate()*1000 + ");\n" +
		"  //document.formsettings.stop.disabled = false;\n" +
		"  //document.formsettings.stop.class = \"inputSubmit\";\n" +
		"  //document.formsettings.start.disabled = true;\n" +
		"  //document.formsettings.start.class = \"inputSubmitDisabled\";\n" +
		"  document.formsettings.running.value = \"1\";\n" +
		"}\n" +
		"function ResetTimer() {\n" +
		"  if (timerID) {\n" +
		"    clearTimeout(timerID);\n" +
		"    timerID = 0;\n" +
		"  }\n" +
		"  //document.formsettings.stop.disabled = true;\n" +
		"  //document.formsettings.stop.class = \"inputSubmitDisabled\";\n" +
		"  //document.formsettings.start.disabled = false;\n" +
		"  //document.formsettings.start.class = \"inputSubmit\";\n" +
		"  document.formsettings.running.value = \"0\";\n" +
		"}\n" +
		"function StartClicked() {\n" +
		"  document.formsettings.running.value = \"1\";\n" +
		"  document.formsettings.submit();\n" +
		"}\n" +
		"function onFocus() {\n" +
		"  inText = true;\n" +
		"}\n" +
		"function onBlur() {\n" +
		"  inText = false;\n" +
		"  if (resetPending) {\n" +
		"    TimerFunc();\n" +
		"  }\n" +
		"}\n" +
		"function HandleOnLoad() {\n" +
		"  if (document.formsettings.running.value == \"0\") {\n" +
		"    ResetTimer();\n" +
		"  } else {\n" +
		"    SetTimer();\n" +
		"  }\n" +
		"}\n" +

		"//-->\n" +
		"</script>\n" +
		"</head>\n" + 
		"<body onload=\"HandleOnLoad();\">\n");
	    
	}

	/**
	 * errMsg is written as given, just before the closing tags.
	 */
	void printhtmlfooter(PrintWriter out, String errMsg) {
        out.print(errMsg);
        out.print("</body>\n</html>\n\n");
    }

}
