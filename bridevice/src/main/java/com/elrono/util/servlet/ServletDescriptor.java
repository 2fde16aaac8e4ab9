package com.elrono.util.servlet;

import java.util.Dictionary;

import javax.servlet.http.HttpServlet;

/**
 * Describes one servlet of a WebApp: its alias below the WebApp's context, the servlet, and its
 * init parameters (null when none).
 */
public class ServletDescriptor {
	public String subContext;
	public HttpServlet servlet;
	public Dictionary initParameters = null;

	public ServletDescriptor(String subContext, HttpServlet servlet) {
		this.subContext = subContext;
		this.servlet = servlet;
	}
}
