package com.elrono.util.servlet;

/**
* Class that describes all the servlets that belong to a WebApp.
* All servlets must begin with the same context. Using subContext
* a set of servlets can be added to a WebApp wihout specifying
* many longer subContext strings.
* 
*/
public class WebAppDescriptor {
	//to pass the context for the servlets in a WebApp
	public String context;  
	//this is the list of servlets that belong to this WebApp
	public ServletDescriptor [] servlet;  
}
