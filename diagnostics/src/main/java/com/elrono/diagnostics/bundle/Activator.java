/*
 * Starts and stops the diagnostics web application as an OSGi bundle activator. start stores the
 * bundle context in a static field, builds a descriptor that maps six servlets under the
 * /diagnostics context, and hands it to a WebApp to start. stop shuts that WebApp down and clears
 * both fields.
 */
package com.elrono.diagnostics.bundle;

import com.elrono.diagnostics.servlet.BriCommandServlet;
import com.elrono.diagnostics.servlet.DiagnosticsServlet;
import com.elrono.diagnostics.servlet.GPIOServlet;
import com.elrono.diagnostics.servlet.GpioTrigDemoServlet;
import com.elrono.diagnostics.servlet.IdentifyServlet;
import com.elrono.diagnostics.servlet.LogTracker;
import com.elrono.diagnostics.servlet.OutputServlet;
import com.elrono.util.servlet.ServletDescriptor;
import com.elrono.util.servlet.WebApp;
import com.elrono.util.servlet.WebAppDescriptor;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * 
 * Activator - This is the simple activator to start and manage 
 * the Web Application in the Reader Application Bundle.
 *
 */

public class Activator implements BundleActivator{

	//use as required in your application.
	public static BundleContext bundleContext = null;
	private WebApp webApp = null;
	
	
	
	public void start(BundleContext context) throws Exception {
		try
		{
			// This must be assigned before the descriptor is built, because getWebAppDescriptor
			// passes the static context to LogTracker, and BriCommandServlet.init reads it through
			// Activator.bundleContext.
			bundleContext = context;
			
			//The following code creates and starts the webApp
			webApp = new WebApp(getWebAppDescriptor());
			webApp.start(context);
		}
		
		catch(Exception e)
		{
			// Any failure while building or starting the WebApp is rethrown as a BundleException
			// that carries only the cause's toString text, not the cause itself.
			throw new BundleException("Failed to start server: " + e.toString());
		}
		
	}
	
	
	
	
	public void stop(BundleContext context) throws Exception {
		try
		{
			webApp.stop(context);
			webApp = null;
			// These are cleared only after webApp.stop returns normally; if stop throws, both
			// fields keep their values.
			bundleContext = null;
		}
		
		catch(Exception e)
		{
			throw new BundleException("Failed to stop server",e);
		}
	}

	
	

	private WebAppDescriptor getWebAppDescriptor()
	{
		WebAppDescriptor descriptor = new WebAppDescriptor();
		// The array length must match the six slots filled below, indices 0 to 5; a slot left
		// unfilled would stay null.
		descriptor.servlet = new ServletDescriptor[6];	

		descriptor.context = "/diagnostics";
		descriptor.servlet[0] = new ServletDescriptor("/tags",new DiagnosticsServlet(new LogTracker(bundleContext,System.out)));
		descriptor.servlet[1] = new ServletDescriptor("/gpio",new GPIOServlet());
		descriptor.servlet[2] = new ServletDescriptor("/bricommand",new BriCommandServlet());
		descriptor.servlet[3] = new ServletDescriptor("/output",new OutputServlet());
		descriptor.servlet[4] = new ServletDescriptor("/identify",new IdentifyServlet());
		descriptor.servlet[5] = new ServletDescriptor("/demoapp",new GpioTrigDemoServlet());

		return descriptor;
	}

}
