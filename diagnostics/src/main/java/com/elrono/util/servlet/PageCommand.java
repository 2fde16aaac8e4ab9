package com.elrono.util.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface for commands tied to a page
 */
public interface PageCommand {

/**
 * Exec command in response to a browser request
 *
 * @param req the request
 * @param res the response
 * @return true if the response is in the content, false if complete in the exec
 */
	public boolean exec(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException;

}
