/*
 * Keeps a template and an editable copy: call resetContent before substitute or toString, since
 * the copy starts null, then substitute replaces each key occurrence.
 */
package com.elrono.util.servlet;

public class PageContent {

	private String template;

	private StringBuffer content;

	public PageContent(String _template) {
		template = _template;
	}

	public void resetContent() {
		content = new StringBuffer(template);
	}

	public void substitute(String key, String newText) {
		int idx = 0;
		while ((idx = content.toString().indexOf(key, idx)) >= 0) {
			content.replace(idx, idx + key.length(), newText);
			// Skipping past the inserted text stops a replacement that contains the key from being
			// matched again.
			idx += newText.length();
		}
	}

	public String toString() {
		return content.toString();
	}

}
