/*
 * Bundle lifecycle for the BRI device. start keeps the context in a static field that DeviceUI
 * reads, starts a web app serving the device page, then installs one device described by the URI
 * system property. stop reverses this: each installed device is unregistered and closed, the web
 * app is stopped, and the static context is cleared. Because the web app starts first, a missing
 * HTTP service makes start fail before any device is created.
 */
package com.elrono.bridevice.bundle;

import com.elrono.bridevice.BriDevice;
import com.elrono.bridevice.servlet.Servlet;
import com.elrono.util.servlet.ServletDescriptor;
import com.elrono.util.servlet.WebApp;
import com.elrono.util.servlet.WebAppDescriptor;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Activator implements BundleActivator {

	public static BundleContext bundleContext = null;
	private WebApp webApp = null;
	private Collection briDevices = new HashSet();
	private int deviceNameSuffix = 1;
	private final int READ_BUFFER_SIZE = 27005;
	
	/**
	 * The URI text is also parsed as properties-file text, so key=value lines in it become service
	 * properties. Properties.load on a byte stream reads it as ISO-8859-1.
	 */
	private BriDevice create (BundleContext context, String uri) {
		BriDevice briDevice = null;
		try {
			briDevice = new BriDevice(READ_BUFFER_SIZE); 

			byte[] _uri = uri.getBytes();
			ByteArrayInputStream is = new ByteArrayInputStream(_uri);
			Properties properties = new Properties();
			properties.load(is);
			is.close();

			briDevice.setBundleContext(context);
			briDevice.setProperties(properties);

			// Added after setProperties, the name still reaches the device because the same
			// Properties object was passed. The first unnamed device becomes "bridev1".
			if (!properties.containsKey("device_name")) {
				properties.put("device_name", "bridev"+deviceNameSuffix++);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		return briDevice;
	}

	private void install (BundleContext context) {
		BriDevice briDevice = null;
		boolean isOpen = true;
		try {
			// The same string serves as both the properties text and the address passed to open. An
			// unset URI is empty, so the device is still named and listed as not open.
			String uri = getSystemProperty("URI");
			briDevice = create(context, uri);
			
			try {
				briDevice.open(uri);
				System.out.println("    Device \"" + briDevice.getDeviceName() + "\" opened.");
			}
			catch (Exception e) {
				isOpen = false;
				System.out.println("    Device \"" + briDevice.getDeviceName() + "\" could not be opened [" + e.getMessage() + "].");
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			// The device is registered and kept even when open failed, so the device page still
			// lists it with its open flag.
			if (briDevice != null) {
				briDevice.register(isOpen);
				briDevices.add(briDevice);
			}
		}		
	}
	
	private String getSystemProperty(String prop) {
		return System.getProperty(prop, "");
	}
	
	public void start(BundleContext context) throws BundleException {
		try {
			bundleContext = context;
			
			webApp = new WebApp(getWebAppDescriptor());

			System.out.println("Starting bridevice webapp");
			webApp.start(context);
			System.out.println("bridevice webapp started");

			install (context);
		}
		catch (Exception e) {
			System.out.println("briconfig Activator start exception\n");
			e.printStackTrace();
			throw new BundleException("Failed to start server");
		}
	}
	
	public void stop(BundleContext context) throws BundleException {
		try {
			System.out.println("bridevice.stop().enter");
			
			// Close failures are ignored so the remaining devices are still processed.
			for (Iterator deviter = briDevices.iterator(); deviter.hasNext();) {
				BriDevice briDevice = (BriDevice) deviter.next();
				System.out.println("Remove BRI device \"" + briDevice.getDeviceName() + "\".");
				briDevice.unregister();
				try {
					briDevice.close();
				} catch (Exception ex) {}
				System.out.println("    Device \"" + briDevice.getDeviceName() + "\" closed.");
			}
			
			briDevices = null;
			
			webApp.stop(context);
			webApp = null;
			
			bundleContext = null;
			
			System.out.println("bridevice.stop().exit");
		}
		catch (Exception e){
			throw new BundleException("Failed to stop server", e);
		}
	}

	private WebAppDescriptor getWebAppDescriptor() {
		WebAppDescriptor wad = new WebAppDescriptor();
		wad.servlet = new ServletDescriptor[1];
		wad.context = "/bridevice"; 
		// An empty subContext makes the servlet alias exactly "/bridevice". WebApp then serves
		// static resources under "/bridevice/www".
		wad.servlet[0] = new ServletDescriptor("", new Servlet());
		return wad;
	}
	
}
