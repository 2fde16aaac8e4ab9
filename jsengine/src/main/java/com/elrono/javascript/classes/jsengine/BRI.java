package com.elrono.javascript.classes.jsengine;

import com.elrono.bridevice.BriDevice;
import com.elrono.bridevice.StringUtils;
import com.elrono.datacollection.rfid.BasicReaderEvent;
import com.elrono.datacollection.rfid.BasicReaderListener;
import com.elrono.jsengine.bundle.Activator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Script-visible wrapper around a BriDevice service. It also listens for reader events and
 * forwards trigger events to JS functions registered by trigger name.
 */
public class BRI extends ScriptableObject implements BasicReaderListener {
	
	private Scriptable eventScope = null;
	private BriDevice bri = null;
	private BRIEventAdapter briEventAdapter;
		
	// Hashtable of this object's JS trigger handlers.
	private Hashtable triggerHandlers = new Hashtable();
	
	// Hashtable of the JS scopes where the functions were defined.
	private Hashtable triggerScopes = new Hashtable();
	
	// All created readers, so that their listeners can be removed together.
	private static Collection readers = new ArrayList();
	
	/**
	 * Detaches every reader created so far from its device, and forgets them.
	 */
	public static void removeAllListeners() {
		for (Iterator it = readers.iterator(); it.hasNext();) {
			BRI b=(BRI)it.next();
			b.bri.removeEventListener(b);
		}
		readers.clear();
	}
	
	private static int RESPONSE_TIMEOUT = 150000;

	public BRI() {
		this("undefined");
	}
	
	public BRI(String deviceName) {
		try {
			BundleContext ctx = Activator.bundleContext;
			// The no-argument constructor passes "undefined", which drops this clause so that any
			// BriDevice service matches.
			final String reader = "(device_name=" + deviceName + ")";
			
			String filter = "(objectClass=com.elrono.bridevice.BriDevice)";
			
			if (!deviceName.equals("undefined")) {
				filter = "(&" + filter + reader + ")";				
			}
			
			Filter filterObj = ctx.createFilter(filter);
			ServiceTracker ast = new ServiceTracker(ctx, filterObj, null);
			
			ast.open();			
			// A timeout of 0 waits with no limit, so construction blocks until a matching service
			// is registered. Any exception is only printed, which can leave bri null.
			bri = (BriDevice) ast.waitForService(0);
			ast.close();
						
			// Keep track of these objects so that their listeners
			// can be removed later.
			readers.add(this);
			
			bri.addEventListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getClassName()
	{
		return "BRI";
	}

	public Object jsFunction_execute(String arg0) throws Exception {
		// Declare the dynamically sized array. We will literally convert 
		// this into an array before we return the value.
		Vector v = new Vector();
		
		// Initialize the response so that it always has something to 
		// return. This keeps the error handling simpler.
		String response = "";
		
		try {
			// The prefix check ignores case, so any command starting with CLOSE is refused without
			// reaching the device.
			if (arg0.toUpperCase().startsWith("CLOSE")) {
				response = "ERR UNSUPPORTED";
			} else {
				response = bri.execute(arg0, RESPONSE_TIMEOUT);		
			}
		} catch (Exception ex) {
			// When the command fails, response stays empty, so the script's array starts with this
			// error text.
			String msg = "\n" + "Exception executing command [" + arg0 + "]\n";
			msg += ex.toString() + "\n";
			v.addElement(msg);
		}

		String[] responseLines = StringUtils.parseLines(response, "\n");
		
		for (int ii = 0; ii < responseLines.length; ii++) {
			v.addElement(responseLines[ii]);
		}
		
		// Convert the vector to an array.
		Object[] theArray = new Object[v.size()];
		
		v.copyInto(theArray);
		
		// Now use this to create a JavaScript array.
		
		// Get the scoping object.
		Scriptable scope = ScriptableObject.getTopLevelScope(this);
		return Context.getCurrentContext().newObject(scope, "Array", theArray);
	}
	
	/**
	 * Handlers are keyed by trigger name and belong to this BRI object. Registering the same name
	 * again replaces the earlier function and its scope.
	 */
	public void jsFunction_onTrigger(String triggerEventName, Function f) {	
		triggerHandlers.put(triggerEventName, f);
		
		triggerScopes.put(triggerEventName, ScriptableObject.getTopLevelScope(this));	
	}
	
	public void jsFunction_offTrigger(String triggerEventName) {
		triggerHandlers.remove(triggerEventName);
		triggerScopes.remove(triggerEventName);	
	}
	
	public void radioEvent(BasicReaderEvent arg0) {
		// We don't do anything here.
	}
	
	public void dceEvent(BasicReaderEvent arg0) {
		// We don't do anything here.
	}

	/**
	 * Each BRI object receives its device's events and looks up its own handler table.
	 */
	public void triggerEvent(BasicReaderEvent arg0) {
		try {
			String triggerEventName = new String(arg0.createTriggerNameByteArray()).trim();

			if (triggerEventName.endsWith(" GPI")) {
				// Strips the 4-character " GPI" suffix, so "IN1 GPI" dispatches to the handler
				// registered for "IN1".
				triggerEventName = triggerEventName.substring(0, triggerEventName.length() - 4);
			}
			
			System.out.println("Got to triggerEvent for '" + triggerEventName +"'");
			
			Function func = (Function)triggerHandlers.get(triggerEventName);
			
			if (func == null)
			{
				System.out.println("Didn't find callback function for trigger=" + triggerEventName);	
				return;
			}
			
			ScriptableObject scope = (ScriptableObject)triggerScopes.get(triggerEventName);
			// Events arrive on a reader thread with no Rhino context, so a fresh one is entered
			// for each call.
			Context cx = Context.enter(new Context());
			try {
				Object[] args = new Object[1];
				args[0] = triggerEventName;
			
				// The handler runs in the top-level scope of the script that registered it, with the
				// trigger name as its only argument.
				func.call(cx, scope, scope, args);
			} finally {
				Context.exit();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return;
	}

	public void finalize()
	{
		if (this.bri != null) {
			this.bri.removeEventListener(this);
		}
		
		readers.remove(this);
		
		this.bri = null;
		this.briEventAdapter = null;
	}
}
