package com.elrono.diagnostics.servlet;

import com.elrono.bridevice.BriDevice;
import com.elrono.diagnostics.bundle.Activator;
import com.elrono.util.servlet.PageContent;
import com.elrono.util.servlet.TemplateServlet;

import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Load the base station program if not already
 * loaded and run the program.
 * 
 */

public class BriCommandServlet extends TemplateServlet
{
    private static final long serialVersionUID = 1L;
	public static final String SERVLETOBJ = "SERVLETOBJ";
	
	static final String endSentinel = "<!-- End of stream sentinel -->";
		
	private BriDevice rfid;
	
	public static int RESPONSE_TIMEOUT = 150000;
	@Override
	protected String getTemplateFile() {
		return "/template/bricommand.html";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void addCommands(Hashtable commands) {
		commands.put("Load", new LoadCommand());
		commands.put("Run", new RunCommand());
	}
	
	@Override
	protected void setContent(PageContent pageContent) {
		pageContent.resetContent();

	}
	
	@Override
	protected void preRequest(HttpServletRequest request,
			HttpServletResponse response)
	{
		// Exposes this servlet so the Load and Run commands can reach getBriDevice.
		request.setAttribute(SERVLETOBJ, this);
	}
	
	/**
	 * Initialize the BriDevice object.
	 * 
	 */
	
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		//set up servlet.
		super.init(config);
		
		// Set by Activator.start; this init must run after the bundle has started.
		BundleContext bundleContext = Activator.bundleContext;
		
		// Create a servicetracker for discovering the BriDevice
		String filterExpression = "(" + Constants.OBJECTCLASS + "=" +
				"com.elrono.bridevice.BriDevice" + ")";
		ServiceTracker ST1;
		try
		{
			ST1 = new ServiceTracker(bundleContext, bundleContext
					.createFilter(filterExpression), null);
			ST1.open();
	
			// Wait for BriDevice instance to be discovered.
			rfid = (BriDevice)ST1.waitForService(100);
		
			// This closes down the ST1. This statement has no impact
			// on the currently found BriDevice.
			ST1.close();
			
		}
		catch(Exception e)
		{
			// Init does not rethrow, so the servlet still starts with rfid null.
			print("Error in opening reader" + e.getMessage(), 1); 
		}
	}
	
	//Used for debugging.
	void print(String str, int level) 
	{
		System.out.println(str);
	}
	
	/**
	 * May return null when no BriDevice was found during init.
	 */
	public BriDevice getBriDevice() {
		return rfid;
	}
	
    
}
