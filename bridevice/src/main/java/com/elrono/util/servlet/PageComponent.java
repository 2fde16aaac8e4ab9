package com.elrono.util.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract class corresponds to a visual component in an HttpServlet
 * page.
 * 
 */
public abstract class PageComponent {
	/**
	 * Package-private so PageServlet can match the request's "cmd" parameter against it.
	 */
	String command; 
	public HttpServletRequest request;
        public HttpServletResponse response;
	public PrintWriter out;
	
	private boolean needsEscaping(String s) {
		return (s.indexOf('&') != -1 || s.indexOf('#') != -1 ||
			s.indexOf('<') != -1 || s.indexOf('>') != -1 ||
			s.indexOf('\'') != -1 || s.indexOf('"') != -1 
			);
	}
	
	/**
	 * & < > ' and " become HTML entities, and # becomes %23. For example, "a<b" gives "a&lt;b".
	 * When none of these characters occur, s itself is returned.
	 */
	public String escape (String s) {
		//To be faster we can first check if this s needs escaping at all.
		if (!needsEscaping(s)) {
		    return s;
		}
		
		StringBuffer buf = new StringBuffer();
		char ch;
		for (int i=0; i<s.length(); i++){
		    ch = s.charAt(i);
		    if (ch == '&')
                        buf.append("&amp;");
		    else if (ch == '#')
                        buf.append("%23");
                    else if (ch == '<')
		        buf.append("&lt;");
		    else if (ch == '>')
		        buf.append("&gt;");
		    else if (ch == '\'')
		        buf.append("&apos;");
		    else if (ch == '"')
                        buf.append("&quot;");
		    else 
		        buf.append(ch);
		}
		
		return buf.toString();
	}
	
	/**
	 * When this method is invoked, the state of the <code>PageComponent</code> 
	 * (e.g. from a CheckBox) should be updated.
	 */
	public abstract void update();
	/**
	 * When this method is invoked, the current state of the <code>PageComponent</code> 
	 * (e.g. from a CheckBox) should be displayed in the web page.
	 */
	public abstract void display();
	
	public void setCommand(String command) {
		this.command = command;
	}
	
	/**
	 * Returns whether the issued command matches the command of this
	 * component; a null command never matches.
	 */
	boolean matchCommand(String cmd) {
		if (cmd == null) return false;
		else return cmd.equals(command);
	}
	
	/**
	 * Sets the per-request fields that update and display write through. It must run before either
	 * one for each request.
	 */
	void setContext (HttpServletRequest request, HttpServletResponse response) throws IOException {
		this.request = request;
	        this.response = response;
		this.out = response.getWriter();
	}
	
	/**
	 * Header strings are written without escaping.
	 */
	public void tableStart(String[] hdr) {
		out.println("<table><tr>");
		for (int i=0; i<hdr.length; i++) {
			out.println("<th>" + hdr[i] + "</th>");
		}
		out.println("</tr>");
	}
	
	public void tableEnd() {
		out.println("</table>");
	}
	
	/**
	 * level goes straight into the tag name. For example, 2 gives <h2>…</h2>.
	 */
	public void printHdr(int level, String text) {
		out.println("<h" + level + ">" + text + "</h" + level + ">");
	}
}
