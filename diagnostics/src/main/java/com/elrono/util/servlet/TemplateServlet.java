package com.elrono.util.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet using a template
 */
public abstract class TemplateServlet extends HttpServlet implements SingleThreadModel {

	private PageContent page;

	private Hashtable commands;

	private ServletConfig config;

	public ServletConfig getServletConfig() {

		return config;
	}

/**
 * Returns the resource template file
 *
 * @return java.lang.String
 */
	protected abstract String getTemplateFile();

/**
 * Override to add command
 *
 * @param commands hash table to add commands to
 */
	protected void addCommands(Hashtable commands) {

	}

/**
 * Override to modify content
 *
 * @param content page content
 */
	protected void setContent(PageContent content) {

	}

/**
 * Override before post and get
 *
 * @param req the request
 * @param res the response
 */
	protected void preRequest(HttpServletRequest req, HttpServletResponse res) {

	}

/**
 * Get the unified request data from a servlet request
 *
 * @param req the request
 * @return com.elrono.util.servlet.UnifiedRequestData from the request
 */
	public static UnifiedRequestData getUnifiedRequestData(HttpServletRequest req) {

		return (UnifiedRequestData) req.getAttribute("UNIFIEDREQUESTDATA");

	}

/**
 * Initialize the servlet
 *
 * @param config servlet configuration
 */
	public void init(ServletConfig config) throws ServletException {

	    commands = new Hashtable();
	    addCommands(commands);
	    this.config = config;

		try {
			InputStream in = config.getServletContext().getResourceAsStream(getTemplateFile());

			StringBuffer sb = new StringBuffer();

			BufferedReader r = new BufferedReader(new InputStreamReader(in));

			String line;

			while ((line = r.readLine()) != null) {

		    	sb.append(line);

		    }

			page = new PageContent(sb.toString());

			in.close();

		} catch (Exception ex) {

			ex.printStackTrace();

			throw new ServletException(ex);
		}

	}

/**
 * Destroy the servlet
 */
	public void destroy() {


	}

/**
 *
 * @param req javax.servlet.http.HttpServletRequest
 * @param res javax.servlet.http.HttpServletResponse
 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

	    doGet(req, res);

	}

/**
 *
 * @param req javax.servlet.http.HttpServletRequest
 * @param res javax.servlet.http.HttpServletResponse
 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		UnifiedRequestData urd = new UnifiedRequestData(req);

		req.setAttribute("UNIFIEDREQUESTDATA", urd);

		res.setContentType("text/html");

		preRequest(req, res);

		String s = (String) urd.get("cmd");

		boolean doSet = true;

		if (s != null) {

	    	PageCommand cmd = (PageCommand) commands.get(s);

	    	if (cmd != null) {

				doSet = cmd.exec(req, res);

	    	}
	    }

	    if (doSet) {

			setContent(page);

			PrintWriter pw = res.getWriter();

			pw.println(page.toString());
			pw.flush();
	    }
	}
}
