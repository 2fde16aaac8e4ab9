/*
 * Registers a descriptor's servlets and one resource alias with the OSGi HttpService, serving
 * static files through this HttpContext. start must precede stop, which unregisters the same
 * aliases and releases the service reference. Resources are registered with an empty internal
 * name, and getResource maps the requested path to a class-loader resource.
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

/**
 *
 * Helper class for creating webapps
 */
public class WebApp implements HttpContext {

	/**
	 * An instance field, so each WebApp keeps its own descriptor until stop clears it.
	 */
	public WebAppDescriptor webAppDescriptor = null;
	private HttpService httpService;
    private ServiceReference sRef;

    private String resourcePath;

	static final String WEB_DIR = "/www";

    public WebApp(WebAppDescriptor webAppDescriptor) {

        this.webAppDescriptor = webAppDescriptor;
    }

    public String getMimeType(String name) {

        return null;
    }

    /**
     * Strips a leading "/www": "/www/index.html" becomes "/index.html", a bare "/www" becomes ""
     * and then "/redirect.html", and other paths pass through unchanged. The leading slash makes
     * getResource look up from the class path root.
     */
    public URL getResource(String path) {

        if (path.startsWith(WEB_DIR)) path = path.substring(WEB_DIR.length());

        if (path.equals("")) path = "/redirect.html";

        return this.getClass().getResource(path);
    }

	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res) throws IOException {

		return true;
	}


    public void start(BundleContext context) throws BundleException {

        sRef = context.getServiceReference("org.osgi.service.http.HttpService");

        if (sRef == null)
            throw new BundleException("Failed to get HttpServiceReference");

        httpService = (HttpService) context.getService(sRef);

        if (httpService == null)
            throw new BundleException("Failed to get HttpService");

        try {

            WebAppDescriptor wad = webAppDescriptor;

			// Set when a servlet claims the bare context alias.
			boolean usesDefaultWebDir = false;

			for (int i = 0; i < wad.servlet.length; i++) {

                ServletDescriptor sd = wad.servlet[i];

                if (sd.subContext.length() == 0)
                    usesDefaultWebDir = true;

                System.out.println("Portal Webapp registering " + wad.context + sd.subContext + " Params=" + sd.initParameters + " Servlet=" + sd.servlet + " String=" + sd.toString());

                httpService.registerServlet(wad.context + sd.subContext, sd.servlet, sd.initParameters, this);
            }

			// Resources take the bare context unless a servlet already holds it; then they move to
			// context + "/www", so the two aliases cannot collide.
			resourcePath = wad.context;

			if (usesDefaultWebDir) {

				resourcePath += WEB_DIR;
			}

			// With an empty internal name, a request below resourcePath reaches getResource as
			// just the remaining path, such as "/x.html".
			httpService.registerResources(resourcePath, "", this);

        } catch (Exception ex) {

            ex.printStackTrace();

            // Any failure, including a taken alias or a servlet whose init throws, becomes a
            // BundleException.
            throw new BundleException("Portal:Failed to register servlets");
        }
    }

    public void stop(BundleContext context) throws BundleException {

        try {

            // Recomputes each servlet alias exactly as start did, so changing how start builds
            // aliases requires the same change here.
            for (int i = 0; i < webAppDescriptor.servlet.length; i++) {

                ServletDescriptor sd = webAppDescriptor.servlet[i];

                httpService.unregister(webAppDescriptor.context + sd.subContext);
            }

			httpService.unregister(resourcePath);

            // Released only after all aliases are gone, since httpService was obtained through
            // sRef.
            context.ungetService(sRef);

            httpService = null;

            webAppDescriptor = null;

        } catch (Exception ex) {

            throw new BundleException("Failed to unregister resources", ex);
        }
    }

}
