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
		int idx;
		while ((idx = content.toString().indexOf(key)) >= 0) {
			content.replace(idx, idx + key.length(), newText);
		}
	}

	public String toString() {
		return content.toString();
	}

}
