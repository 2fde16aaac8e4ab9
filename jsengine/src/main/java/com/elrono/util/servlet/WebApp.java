/*
 * Publishes a web app through the OSGi HttpService. It serves classpath resources under /www and
 * registers the servlets that a static WebAppDescriptor lists, with this object as the HttpContext
 * of each. start looks up the service and registers the resource alias and then each servlet
 * alias. stop unregisters the same aliases and releases the service, so start must have succeeded
 * first. handleSecurity lets every request through, and the null MIME type leaves the type choice
 * to the HttpService.
 */
package com.elrono.util.servlet;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

public class WebApp implements HttpContext {

	/**
	 * Static, so each new WebApp replaces the descriptor that all instances use; stop resets it to
	 * null.
	 */
	public static WebAppDescriptor webAppDescriptor = null;

	private HttpService httpService;

	private ServiceReference sRef;

	/**
	 * Used both as the internal name given to registerResources and as the classpath folder that
	 * getResource reads.
	 */
	static final String WEB_DIR = "/www";

	public WebApp(WebAppDescriptor webAppDescriptor) {
		this.webAppDescriptor = webAppDescriptor;
	}

	public String getMimeType(String name) {
		return null;
	}

	/**
	 * Names the HttpService asks for begin with WEB_DIR. "/wwwfoo.html" becomes "/www/foo.html",
	 * "/www" becomes "/www/index.html", and "/www/a.css" is unchanged. Names that start with "/"
	 * resolve from the classpath root.
	 */
	public URL getResource(String name) {

		if (name.startsWith(WEB_DIR) && name.length() >
				WEB_DIR.length()) {
			if ('/' != name.charAt(WEB_DIR.length())) {
				name = WEB_DIR + "/" + name.substring(WEB_DIR.length());
			}
		}

		if (name.equals(WEB_DIR)) {
			name = WEB_DIR + "/index.html";
		}
		return this.getClass().getResource(name);
	}

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return true;
	}

	public void start(final BundleContext context) throws BundleException {

		this.sRef = context.getServiceReference("org.osgi.service.http.HttpService");

		if (this.sRef == null) {
			throw new BundleException("Failed to get HttpServiceReference");
		}

		this.httpService = (HttpService) context.getService(sRef);

		if (this.httpService == null) {
			throw new BundleException("Failed to get HttpService");
		}

		try {
			WebAppDescriptor descriptor = this.webAppDescriptor;

			// Requests under descriptor.context map to resource names under /www, which
			// getResource then resolves.
			this.httpService.registerResources(descriptor.context, WEB_DIR, this);

			for (int i = 0; i < descriptor.servlet.length; i++) {

				ServletDescriptor servletDesc = descriptor.servlet[i];

				System.out.println("JsEngine Webapp registering " +
						descriptor.context +
						servletDesc.subContext +
						" Params=" + servletDesc.initParameters +
						" Servlet=" + servletDesc.servlet +
						" String=" + servletDesc.toString());

				// The alias is a plain join of the two strings: context "/app" and subContext "/x"
				// give "/app/x", so subContext needs its own leading slash.
				this.httpService.registerServlet(descriptor.context + servletDesc.subContext,
						servletDesc.servlet, servletDesc.initParameters,
						this);
			}
		} catch (Exception exc) {
			throw new BundleException("Failed to register servlets");
		}
	}

	public void stop(BundleContext context) throws BundleException {
		try {

			// Unregisters the same alias strings that start built, resources first and then each
			// servlet.
			this.httpService.unregister(this.webAppDescriptor.context);

			for (int i = 0; i < this.webAppDescriptor.servlet.length; i++) {
				ServletDescriptor servletDesc = this.webAppDescriptor.servlet[i];
				this.httpService.unregister(this.webAppDescriptor.context +
						servletDesc.subContext);
			}

			// Releases the reference that start took, once every registration is gone.
			context.ungetService(this.sRef);

			this.httpService = null;

			this.webAppDescriptor = null;

		} catch (Exception exc) {
			throw new BundleException("Failed to unregister resources", exc);
		}
	}
}
