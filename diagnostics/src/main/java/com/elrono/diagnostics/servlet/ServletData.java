/*
 * Holds script text in a field that starts as an empty string.
 */
package com.elrono.diagnostics.servlet;

class ServletData {
	String scriptContent = "";
}
