/*
 * Calls one JavaScript function for each reader trigger event, passing the untrimmed trigger name
 * as its only argument; until setTriggerHandler is called, triggerEvent returns without calling
 * anything, and a later call replaces the function.
 */
package com.elrono.javascript.classes.jsengine;

import com.elrono.datacollection.rfid.BasicReaderEvent;
import com.elrono.jsengine.Engine;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class BRIEventAdapter {

	public BRIEventAdapter(BRI bri) {
	}
	
	private Function jsFunc = null;
	private Scriptable eventScope = null;
	
	public void setTriggerHandler(Function func) {
		jsFunc = func;
	}
	
	public void triggerEvent(BasicReaderEvent arg0) {
		try {
			System.err.println("TIME IS NOW " + new Date());
			System.err.println("Class hash " + BRIEventAdapter.class.hashCode());
	
			String triggerEventName = new String(arg0.createTriggerNameByteArray());
		
			if (jsFunc == null) {
				return;
			}
			
			Context cx = Context.enter(new Context()); 
			try {
				// The scope is built once and reused by later events; it reaches shared names
				// through its Engine.sharedScope prototype and has no parent.
				if (eventScope == null) {
					eventScope = cx.newObject(Engine.sharedScope);
					eventScope.setPrototype(Engine.sharedScope);
					eventScope.setParentScope(null);
				}
			
				Object[] args = new Object[1];
				args[0] = triggerEventName;
				jsFunc.call(cx, eventScope, eventScope, args);
			} finally {
				Context.exit();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return;
	}
}
