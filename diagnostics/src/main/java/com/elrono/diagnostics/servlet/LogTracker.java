/*
 * Acts as a LogService that forwards each entry to every LogService it currently tracks. It prints
 * to the supplied stream only when none is registered. The constructor opens the tracker, so it is
 * usable as soon as it is built.
 */
package com.elrono.diagnostics.servlet;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

@SuppressWarnings({"unchecked","rawtypes"})
public class LogTracker extends ServiceTracker implements LogService
{
	// Services are tracked by this class name with no customizer, so the tracked objects are the
	// log services themselves.
	protected static final String clazz = "org.osgi.service.log.LogService";
	protected PrintStream	out;
	public 	  LogTracker(BundleContext context, PrintStream out) {
	    super(context, clazz, null);
	    this.out = out;
	    open();
	}
    public	void log(int level, String msg)
    {
	    log(null, level, msg, null);
    }
    public	void log(int level, String msg, Throwable exception)
    {
		log(null, level, msg, exception);
    }
    public	void log(ServiceReference sr, int level, String msg)
    {
    	log(sr, level, msg, null);
    }
    // Synchronized so that entries are forwarded one at a time; an exception from one service is
    // swallowed so the others still get the entry.
    public synchronized void log(ServiceReference sr, int level, String msg, Throwable exception)
    {
		Object[] services = getServices();
		if (services != null) {
			for (int i = 0; i < services.length; i++) {
			    LogService s = (LogService)services[i];
			    if (s != null)
					try {
					    s.log(sr, level, msg, exception);
					} catch (Exception e) {
				}
			}
			// Returning here skips the stream fallback even when every tracked service threw.
			return;
		}
		noLogService(level, msg, exception, sr);
    }
     protected void noLogService(int level, String msg, Throwable exception, ServiceReference ref)
     {
    	 // With no stream the entry is dropped; levels outside the four constants print as e.g.
    	 // "Unknown Log level[7]: ".
    	 if (out != null)
    		 synchronized (out) {
    		 switch (level) {
	    		 case LogService.LOG_DEBUG:
		    			out.print("Debug: ");
		    			break;
	    		 case LogService.LOG_INFO:
		    			out.print("Info: ");
		    			break;
	    		 case LogService.LOG_WARNING:
		    			out.print("Warning: ");
		    			break;
	    		 case LogService.LOG_ERROR:
		    			out.print("Error: ");
		    			break;
	    		 default:
		    			out.print("Unknown Log level[");
		    			out.print(level);
		    			out.print("]: ");
		    			break;
    		}
    		out.println(msg);
    		if (ref != null) 
    			out.println(ref);
    		if (exception != null)
    			exception.printStackTrace(out);
    	 }
    }
}
