package com.elrono.diagnostics.servlet;

import java.util.StringTokenizer;

public class StringUtils
{ 

	static final byte[] DEFAULT_LINE_DELIMITERS = {10, 13};
	static final String DEFAULT_STRING_LINE_DELIMITERS = new String(DEFAULT_LINE_DELIMITERS);

/**
 * Parse a string into lines, based on a set of delimiters.
 *
 *
 * @param s String
 * @param dels delimiters
 * @return Array of Strings each one a line of the original string
 */
	public static String[] parseLines(String s, String dels) {

		StringTokenizer st = new StringTokenizer(s.trim(), dels);

		int n = st.countTokens();
		int m = 0;

		String[] lines = new String[n];

		for (int i = 0; i < n; i++) {

			lines[i] = st.nextToken().trim();

			if (lines[i].length() > 0) {

				m++;

			}
		}

		if (m == n) {

			return lines;

		} else if (m == 0) {

			return null;

		} else {

			String[] goodLines = new String[m];

			m = 0;

			for (int i = 0; i < n; i++) {

				if (lines[i].length() > 0) {

					goodLines[m++] = lines[i];
				}
			}

			return goodLines;
		}

	}


	public static String[] parseLines(byte[] b, int off, int len) {

		String s = new String(b, off, len);

		return parseLines(s);
	}


	public static String[] parseLines(String s) {

		return parseLines(s, DEFAULT_STRING_LINE_DELIMITERS);

	}
}
