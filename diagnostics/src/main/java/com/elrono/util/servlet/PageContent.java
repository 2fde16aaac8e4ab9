package com.elrono.util.servlet;

/**
 * Generic page content for TemplateServlet
 */
public class PageContent {

	private String template;
	private StringBuffer content;

/**
 * Creation using a template
 *
 * @param template page template
 */
	public PageContent(String template) {

		this.template = template;
	}

/**
 * Reset content to a copy of the template
 */
	public void resetContent() {

		content = new StringBuffer(template);

	}

/**
 * Substitutes one string for another
 *
 * @param from The string to be replaced
 * @param to The replacement string
 */
	public void substitute(String from, String to) {

		int start = content.toString().indexOf(from);

		content.replace(start, start + from.length(), to);

	}


/**
 * The content
 *
 * @return java.lang.String
 */
	public String toString() {

		return content.toString();
	}

}
