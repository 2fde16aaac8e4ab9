/*
 * Serves one HTML page, read from a template resource once in init, and runs an optional command
 * on each request before printing it. Each GET or POST wraps the request in a UnifiedRequestData
 * stored as a request attribute, calls preRequest, and then looks up the "cmd" value among the
 * PageCommands that addCommands registered. The page is printed when there is no such command or
 * when the command returns true; setContent is called first. SingleThreadModel keeps the container
 * from running two requests at once on one instance, and the single page object is shared across
 * requests.
 */
package com.elrono.util.servlet;

import java.io.BufferedReader;
import java.io.FileWriter;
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
 * Template servlet.
 * 
 */
public abstract class TemplateServlet extends HttpServlet implements
		SingleThreadModel {

	/**
	 * Built once in init and reused for every request; it is passed to setContent and then printed
	 * with toString.
	 */
	private PageContent page;

	/**
	 * Maps a "cmd" value to its PageCommand; filled once in init, before any request.
	 */
	private Hashtable commands;

	public ServletConfig getServletConfig() {
		return servletConfig;
	}

	private ServletConfig servletConfig;

	protected abstract String getTemplateFile();

	protected void addCommands(Hashtable _commands) {};

	protected void setContent(PageContent content) {}

	protected void preRequest(HttpServletRequest req, HttpServletResponse resp) {}

	/**
	 * Returns the object that doGet stored for this request, or null if doGet has not run for it.
	 */
	public static UnifiedRequestData getUnifiedRequestData(
			final HttpServletRequest req) {
		return (UnifiedRequestData) req
				.getAttribute("UNIFIEDREQUESTDATA");
	}

	/**
	 * Servlet initialization.
	 * @param servletConfig
	 *            servlet config.
	 */
	public void init(ServletConfig servletConfig) throws ServletException {

		// Created before addCommands so a subclass override can put its commands into it.
		commands = new Hashtable();
		this.addCommands(commands);

		this.servletConfig = servletConfig;

		try {
			// A missing resource gives a null stream, so building the InputStreamReader throws;
			// that is caught below and init fails with a ServletException.
			InputStream instream = servletConfig.getServletContext()
					.getResourceAsStream(this.getTemplateFile());
			StringBuffer buffer = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					instream));
			String line;
			while ( (line = reader.readLine()) != null) {
				buffer.append(line);
				// Every line, the last one included, ends in the platform separator, whatever
				// endings the resource had.
				buffer.append(System.getProperty("line.separator"));
			}
			page = new PageContent(buffer.toString());

			instream.close();

		} catch (Exception exc) {
			exc.printStackTrace();
			throw new ServletException(exc);
		}
	}

	public void destroy() {
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST is handled the same way as GET.
		this.doGet(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			UnifiedRequestData reqdata = new UnifiedRequestData(req);

			// Stored before preRequest and the command run, so both can reach it through
			// getUnifiedRequestData.
			req.setAttribute("UNIFIEDREQUESTDATA",
					reqdata);

			// Set before preRequest, so a hook can still change the content type.
			resp.setContentType("text/html");
			this.preRequest(req, resp);

			String cmd = (String) reqdata.get("cmd");

			boolean sendToClient = true;

			if (cmd != null) {
				PageCommand command = (PageCommand) this.commands.get(cmd);
				if (command != null) {
					// A command that returns false stops the page from being printed; the
					// command's response stands alone.
					sendToClient = command.exec(req, resp);
				}
			}

			if (sendToClient) {
				this.setContent(this.page);
				PrintWriter out = resp.getWriter();
				out.println(page.toString());
			}
		} catch (Exception exc) {
			try {
				// The stack trace overwrites this file on each failure, and any error while
				// writing it is ignored. The original exception is still rethrown.
				FileWriter fw = new FileWriter("/tmp/exc.out");
				PrintWriter pwf = new PrintWriter(fw);
				exc.printStackTrace(pwf);
				pwf.close();
			} catch (java.io.IOException ioe) {
			}
			throw new ServletException(exc);
		}
	}

}
