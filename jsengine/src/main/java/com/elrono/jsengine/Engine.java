/*
 * Sets up the shared JavaScript scope once and runs the startup scripts in it. run builds a
 * JSEngineGlobal, registers six host classes in it, evaluates the local boot script, and then
 * tries to refresh a cached init script from the URL named in a config file. It evaluates that
 * cache, seals the global and publishes a child scope in the static sharedScope field. Scripts run
 * later read that field to get their scope, so they should start only after run has published it.
 */
package com.elrono.jsengine;

import com.elrono.javascript.classes.jsengine.BRI;
import com.elrono.javascript.classes.jsengine.HTTP;
import com.elrono.javascript.classes.jsengine.SQL;
import com.elrono.javascript.classes.jsengine.SQLJDBC;
import com.elrono.javascript.classes.jsengine.TCP;
import com.elrono.javascript.classes.jsengine.XML;
import com.elrono.jsengine.bundle.Activator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

//-----------------------------------------------------------------------------
/**
 * Provides the JavaScript engine component.
 */
//-----------------------------------------------------------------------------

public class Engine extends Thread {

  /**
   * During run this holds the global itself. At the end it is replaced by a child object whose
   * prototype is the sealed global. It is volatile so that other threads see the final scope once
   * it is published.
   */
  public static volatile Scriptable sharedScope;

  //---------------------------------------------------------------------------
  /** URL of initialization file */
  //---------------------------------------------------------------------------
  
  public String getInitURL( ) {
    try {
      FileReader inf = new FileReader("conf/js/jse.initurl");
      try {
        // The buffer is sized to the file's length so a single read returns the whole URL text.
        char[] buf = new char[(int) new File("conf/js/jse.initurl").length()];
        int n = inf.read(buf,0,buf.length);
        // n is the count of characters actually read, so only the filled part of the buffer is
        // returned.
        return new String(buf,0,n);
      } finally {
        inf.close();
      }
    } catch (Exception e) {
    }
    // A missing or unreadable config file gives an empty string. The URL construction in run then
    // fails and run falls back to the cached script.
    return "";
  }
    
  //---------------------------------------------------------------------------
  /** Local cache file for the downloaded init script. */
  //---------------------------------------------------------------------------
  
  public static final String bootCacheFile = "conf/js/initcache.js";

  //---------------------------------------------------------------------------
  /** Executes the boot and initialization scripts. */
  //---------------------------------------------------------------------------
  
  public void run( ) {
    // The thread context class loader becomes the bundle's loader, so class lookups made through
    // it while scripts run resolve against the bundle.
    ClassLoader cl = Activator.class.getClassLoader();
    Thread.currentThread().setContextClassLoader(cl);
    Context cx = Context.enter();
    try {
      // Host classes are defined on the scope before any script runs, so both the boot and init
      // scripts can construct them.
      sharedScope = new JSEngineGlobal(cx);
      ScriptableObject.defineClass(sharedScope,BRI.class);
      ScriptableObject.defineClass(sharedScope,HTTP.class);
      ScriptableObject.defineClass(sharedScope,TCP.class);
      ScriptableObject.defineClass(sharedScope,SQL.class);
      ScriptableObject.defineClass(sharedScope,SQLJDBC.class);
      ScriptableObject.defineClass(sharedScope,XML.class);
      System.out.println("JavaScriptEngine: Enter boot script.");
      FileInputStream boot = null;
      try {
        boot = new FileInputStream("conf/js/boot.js");
        cx.evaluateReader(sharedScope,
                          new InputStreamReader(boot),
                          "Boot script:",
                          1,
                          null);
        boot.close();
      } catch (Exception e) {
        // A boot failure is only logged and the init script still runs.
        System.out.println("  Boot script error: "+e.getMessage());
      } finally {
        if (boot != null) boot.close();
      }
      System.out.println("JavaScriptEngine: Exit boot script.");
      System.out.println("JavaScriptEngine: Enter init script ["+getInitURL()+"].");
      // The script is downloaded beside the cache, which it replaces only once it is whole.
      File download = new File(bootCacheFile + ".download");
      BufferedReader in = null;
      PrintWriter out = null;
      try {
        URL iurl = new URL(getInitURL());
        in = new BufferedReader(new InputStreamReader(iurl.openStream()));
        out = new PrintWriter(new FileOutputStream(download));
        String aLine;
        while ((aLine = in.readLine()) != null)
          out.println(aLine);
        out.close();
        // The cache is overwritten only after the download finished and its writer was closed. An
        // interrupted download leaves the previous cache in place.
        if (!download.renameTo(new File(bootCacheFile)))
          System.out.println("  Init script error: can't replace "+bootCacheFile);
      } catch (Exception e) {
        System.out.println("  Init script error: "+e.getMessage());
      } finally {
        if (in != null) in.close();
        if (out != null) out.close();
        // After a successful rename this has nothing left to delete. After a failure it removes
        // the partial download.
        download.delete();
      }
      FileReader fbc = null;
      try {
        // The cache is evaluated whether or not the download succeeded, so the last good copy runs
        // when the server is unreachable.
        fbc = new FileReader(bootCacheFile);
        cx.evaluateReader(sharedScope,fbc,"Init script:",1,null);
      } catch (Exception e) {
        System.out.println("  Cached init script error: "+e.getMessage());
      } finally {
        if (fbc != null) fbc.close();
      }
      System.out.println("JavaScriptEngine: Exit init script.");
      ((JSEngineGlobal)sharedScope).sealObject();
      // Scripts evaluated later in this object write their top-level variables onto it, while
      // reads fall through to the sealed global. A null parent makes it the top of the scope
      // chain.
      Scriptable so = cx.newObject(sharedScope);
      so.setPrototype(sharedScope);
      so.setParentScope(null);
      sharedScope = so;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Pairs with Context.enter above and always runs, even when setup fails.
      Context.exit();
    }
  }

}
