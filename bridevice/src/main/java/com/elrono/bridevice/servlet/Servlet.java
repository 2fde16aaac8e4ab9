/*
 * Defines a page of one row holding only a DeviceUI, which PageServlet renders across all 60
 * columns.
 */
package com.elrono.bridevice.servlet;

import com.elrono.util.servlet.PageServlet;

import java.util.ArrayList;
import java.util.Collection;

public class Servlet extends PageServlet {
	private static final long serialVersionUID = 1L;

	public Servlet() {
		page = new ArrayList();
		
		Collection col = new ArrayList();
		col.add(new DeviceUI());
		
		page.add(col);
	}
}
