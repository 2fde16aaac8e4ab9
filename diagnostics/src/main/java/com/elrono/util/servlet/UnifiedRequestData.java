package com.elrono.util.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Collects data from a request regardless of whether it is GET, POST, or MULTIPART
 */
public class UnifiedRequestData extends Hashtable {

	private static final long serialVersionUID = 1L;

/**
 * Helper for extracting parameters from a line
 *
 * @param s
 * @param fromLine
 * @return java.lang.String
 */
	private static String extractParameter(String s, String fromLine) {

		String result = null;

		if (fromLine != null && s != null) {

			StringTokenizer st = new StringTokenizer(fromLine, ";");

			while(st.hasMoreTokens()) {

				String lvp = st.nextToken().trim();

				if (lvp.startsWith(s + "=") || lvp.startsWith(s + ":")) {

					result = lvp.substring(s.length() + 1).replace('"', ' ').trim();

					break;
				}
			}
		}

		return result;
	}

/**
 * Helper for processing a multipart message
 *
 * @param contentLine content line
 * @param req the request
 */
	private void parseMultipart(String contentLine, HttpServletRequest req) throws ServletException, IOException {

		String boundary = extractParameter("boundary", contentLine);

		if (boundary == null) {

			throw new ServletException("UnifiedRequestData: No boundary parameter in multipart message");

		}

		boundary = "--" + boundary;

		ServletInputStream sis = req.getInputStream();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		String name = null;
		String fileName = null;

		byte[] b = new byte[1000];

		boolean doReadContent = false;

		int len = sis.readLine(b, 0, b.length);

		while (len != -1) {

			String line = new String(b, 0, len);

			if (line.startsWith(boundary)) {

				if (doReadContent) {

					doReadContent = false;

					byte[] encodedValue = new byte[baos.size() - 2];

					/**
					 * remove last CR LF that is part of the boundary
					 */

					System.arraycopy(baos.toByteArray(), 0, encodedValue, 0, baos.size() - 2);

					if (fileName != null) {

						if (encodedValue.length > 0) {

							put("filename", fileName);

						// one char a byte, so a file's bytes come through unchanged
					        put(name, new String(encodedValue, "ISO-8859-1"));
						}
					} else {

						put(name, new String(encodedValue));

					}
					baos = new ByteArrayOutputStream();
					fileName = null;
					name = null;
				}
			} else if (doReadContent) {

				baos.write(b, 0, len);

			} else {

				if (line.startsWith("Content-Disposition:")) {

					fileName = extractParameter("filename", line);
					name = extractParameter("name", line);

					int tolen;

					// skip the remaining part headers up to the blank line
					do {

						tolen = sis.readLine(b, 0, b.length);


					} while (tolen > 2);

					doReadContent = true;
				}
			}

			len = sis.readLine(b, 0, b.length);
		}
	}

/**
 * Construct a request data from HttpServletRequest
 *
 * @param req the HttpServletRequest object to process
 */
	public UnifiedRequestData(HttpServletRequest req) throws ServletException, IOException {

		try {

			String contentType = req.getHeader("content-type");

			if (contentType != null && contentType.startsWith("multipart")) {

				parseMultipart(contentType, req);

			} else {

				Enumeration enu = req.getParameterNames();

				while (enu.hasMoreElements()) {

					String name = (String) enu.nextElement();

					put(name, req.getParameter(name));

				}
			}

		} catch (Exception ex) {

			ex.printStackTrace();

			throw new ServletException(ex);
		}
	}
}
