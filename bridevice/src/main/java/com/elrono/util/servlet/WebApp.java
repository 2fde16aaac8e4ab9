package com.elrono.util.servlet;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * This class implements the HttpContext interface in order to manage
 * the resources (static web files) for a particular web application.
 * The HttpContext interface is provided by the HttpService to service 
 * web requests. It is used to implement a Bundle-relative contexts for 
 * both resource and servlet. 
 * 
 */
public class WebApp implements HttpContext {

	/**
	 * Static and assigned by every constructor, so the most recent WebApp's descriptor applies to
	 * all instances. stop clears it.
	 */
	public static WebAppDescriptor webAppDescriptor = null;
	private HttpService httpService;
	private ServiceReference sRef;
	private String resourcePath; 

	static final String WEB_DIR = "/www";

	public WebApp (WebAppDescriptor webAppDescriptor) {
		this.webAppDescriptor = webAppDescriptor;
	}
	
	/**
	 * This is called by the HttpServer when it wants to retrieve the
	 * mime type for this request. This would normally be a global decision
	 * and we will let the HttpService decide if that is ok.
	 */
	public String getMimeType(String name) {
		// null leaves the MIME type choice to the HttpService.
		return null;  
	}
    
	/**
	 * This is called by the HttpServlet when it wants to retrieve the
	 * requested resource. The HttpService should handle the exact location.
	 */
	public URL getResource(String name) {
		// "/wwwfoo" becomes "/www/foo", and a bare "/www" maps to "/www/index.html". Lookup goes
		// through this class's class loader.
		if (name.startsWith(WEB_DIR) && name.length() > WEB_DIR.length() && '/' != name.charAt(WEB_DIR.length()))
		    name = WEB_DIR + "/" + name.substring(WEB_DIR.length());
		if (name.equals(WEB_DIR))
		    name = WEB_DIR + "/index.html";
		
		return getClass().getResource(name);
	}

	/**
	 * This is called prior to invoking the service. The HttpService
	 * does not provide a security mechanism so this is to be used by
	 * the application as needed.
	 */
	public boolean handleSecurity(HttpServletRequest req,
								   HttpServletResponse resp)
		throws IOException
	{
		// Every request is let through.
		return true;  // we allow everything for now
	}
	
	// BundleActivator methods invoked from main Activator class

	/**
	 * Start is really only registering the servlet and any resources.
	 */
	public void start (BundleContext bundleContext) throws BundleException
	{
		// Start fails when no HttpService is registered.
		sRef = bundleContext.getServiceReference("org.osgi.service.http.HttpService");
		if (sRef == null) {
			throw new BundleException("Failed to get HttpServiceReference");
		}
		System.out.println("bridevice webappStart got HTTP service reference");
		httpService = (HttpService)bundleContext.getService(sRef);
		if (httpService == null) {
			throw new BundleException("Failed to get HttpService");	
		}
		System.out.println("bridevice webappStart got HTTP service");

		try {
		    WebAppDescriptor wad = webAppDescriptor;
		    boolean mainExists = false; 
			
		    // Each servlet's alias is context + subContext, so "/bridevice" + "" gives
		    // "/bridevice".
		    for (int i=0; i<wad.servlet.length; i++) {
		  	    ServletDescriptor sd = wad.servlet[i];
			
				if (sd.subContext.length() == 0) mainExists = true;

				System.out.println("Bri Webapp registering " + wad.context + sd.subContext +
						" Params=" + sd.initParameters +
						" Servlet=" + sd.servlet +
						" String=" + sd.toString());
                    
				httpService.registerServlet(wad.context + sd.subContext, 
					sd.servlet, 
					sd.initParameters, 
					this); 	
		    }

		    // When a servlet holds the bare context, resources move to context + "/www" (for
		    // example "/bridevice/www") so the two aliases do not collide. Both are served from
		    // the bundle's "/www".
		    resourcePath = wad.context;
			if (mainExists) {
				resourcePath += WEB_DIR;
			}
			
			//register resources
			httpService.registerResources(resourcePath, WEB_DIR, this);
		}
		catch (Exception e) {
		    // A taken alias, a servlet whose init fails, or any other error aborts start.
		    if(e instanceof NamespaceException)
		        throw new BundleException("Failed to register servlets - NameSpace Exc");
		    else if (e instanceof ServletException )
		        throw new BundleException("Failed to register servlets - Servlet Exc", e);
		    else
		        throw new BundleException("Failed to register servlets - NonSpecific");
		}

	}

	/**
	 * Stop is really only unregister all servlets and resources
	 * which started this webapp.
	 */
	public void stop (BundleContext bundleContext) 
		throws BundleException
	{
		// The aliases released here must match the ones start registered. The HttpService
		// reference is released last. Any failure becomes a BundleException.
		try {
			httpService.unregister(resourcePath);
			for (int i=0; i<webAppDescriptor.servlet.length; i++) {
				ServletDescriptor sd = webAppDescriptor.servlet[i];
				httpService.unregister(webAppDescriptor.context + sd.subContext);
			}
			bundleContext.ungetService(sRef);
			this.httpService = null;
			this.webAppDescriptor = null;
		}
		catch (Exception e) {
			throw new BundleException("Failed to unregister resources", e);
		}
	}

}
