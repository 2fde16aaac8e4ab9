/*
 * Bundle lifecycle for the JavaScript engine: start registers a web app under "/jse" with file,
 * workbench and output servlets, then creates and starts the Engine. stop unregisters the web app,
 * clears the shared context and removes all BRI listeners. Any failure in either becomes a
 * BundleException.
 */
package com.elrono.jsengine.bundle;

import com.elrono.javascript.classes.jsengine.BRI;
import com.elrono.jsengine.Engine;
import com.elrono.jsengine.servlet.FilesServlet;
import com.elrono.diagnostics.servlet.OutputServlet;
import com.elrono.jsengine.servlet.WorkBenchServlet;
import com.elrono.util.servlet.ServletDescriptor;
import com.elrono.util.servlet.WebApp;
import com.elrono.util.servlet.WebAppDescriptor;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

//-----------------------------------------------------------------------------
/**
 * Activator and startup for the JavaScript engine.
 */
//-----------------------------------------------------------------------------

public class Activator implements BundleActivator {

  /**
   * Set in start and cleared in stop; static, so it is readable without an Activator instance.
   */
  public static BundleContext bundleContext = null;
  
  private WebApp webApp = null;
  
  public Engine engine = null;

  //---------------------------------------------------------------------------
  /** Publishes the external API. */
  //---------------------------------------------------------------------------
  
  public void start(BundleContext bc) throws BundleException {
    try {
      bundleContext = bc;
      webApp = new WebApp(getWebAppDescriptor());
      // The web app starts first, so a missing HttpService fails start before any Engine is
      // created.
      webApp.start(bc);
      engine = new Engine();
      engine.start();
    } catch (Exception e) {
      // Only the exception's text is kept in the message; the cause is not attached.
      throw new BundleException("Failed to start server: "+e.toString());
    }
  }

  //---------------------------------------------------------------------------
  /** Unpublishes the external API. */
  //---------------------------------------------------------------------------
  
  public void stop(BundleContext bc) throws BundleException {
    try {
      webApp.stop(bc);
      webApp = null;
      bundleContext = null;
      // Runs after the web app is gone, so BRI listeners are cleared last.
      BRI.removeAllListeners();
    } catch (Exception e) {
      throw new BundleException("Failed to stop server",e);
    }
    
  }

  //---------------------------------------------------------------------------
  /** Returns the web application descriptor. */
  //---------------------------------------------------------------------------
  
  private WebAppDescriptor getWebAppDescriptor( ) {
    WebAppDescriptor ret = new WebAppDescriptor();
    // Gives aliases "/jse/files", "/jse/workbench" and "/jse/output". No entry has an empty
    // subContext, so resources stay at "/jse".
    ret.servlet = new ServletDescriptor[3];
    ret.context = "/jse";
    ret.servlet[0] = new ServletDescriptor("/files",new FilesServlet());
    ret.servlet[1] = new ServletDescriptor("/workbench",new WorkBenchServlet());
    // The same OutputServlet class whose getNewOutputStream the jsengine RunCommand writes script
    // output into.
    ret.servlet[2] = new ServletDescriptor("/output",new OutputServlet());
    return ret;
  }

}
