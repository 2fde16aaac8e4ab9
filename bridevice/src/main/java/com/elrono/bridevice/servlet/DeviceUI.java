/*
 * Renders the device page component: one table row per registered BriDevice service, with its name
 * and its other service properties in a nested table. It reads Activator's static bundle context,
 * so it works only while the bundle is started.
 */
package com.elrono.bridevice.servlet;

import com.elrono.bridevice.bundle.Activator;
import com.elrono.util.servlet.PageComponent;

import org.osgi.framework.ServiceReference;

public class DeviceUI extends PageComponent {
	public DeviceUI() {
	}
	
	public void update() {
	}
	
	public void display() {
		ServiceReference[] devices;
		
		try {
			devices = Activator.bundleContext.getServiceReferences("com.elrono.bridevice.BriDevice", null);
			
			// The framework returns null, not an empty array, when no service matches.
			if (devices == null) {
				out.println("<font size=\"10\">No devices available</font>");
			}
			else {
				out.println("<font color=\"white\" size=\"7\"><table border=\"1\"> <font color=\"white\" size=\"7\">");
				for (int i=0; i<devices.length; i++) {
					out.println("<tr><td>" + deviceName(devices[i]) + "</td><td>" + toHtml(devices[i]) + "</td></tr>");
				}
				out.println("</table></font>");
			}
		}
		catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private String deviceName (ServiceReference serviceRef) {
		return (String) serviceRef.getProperty("device_name");
	}
	
	private String toHtml (ServiceReference serviceRef) {
		String [] keys = serviceRef.getPropertyKeys();
		String result = "";
		
		for (int i=0; i<keys.length; i++) {
			// Framework keys are skipped, and so is the name, which is already in the left cell.
			// For example, a device that failed to open shows "open [false]".
			if (  keys[i].equals("objectClass") 
				  || keys[i].equals("service.id") 
				  || keys[i].equals("device_name")) {
				continue;
			}
			result = result + "<tr><td>" + keys[i] + "</td><td>[" + serviceRef.getProperty(keys[i]).toString() + "]" + "</td></tr>";
		}

		return "<table>" + result + "</table>";
	}
}
