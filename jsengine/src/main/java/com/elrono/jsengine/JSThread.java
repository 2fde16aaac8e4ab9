/*
 * Evaluates a script text against the scope that Engine published, writing HTML-tagged progress
 * lines and the result or error to a given stream. JSThread only wraps jsrun so it can be run on
 * its own thread, and it passes its one stream as the output.
 */
package com.elrono.jsengine;

import com.elrono.jsengine.bundle.Activator;

import java.io.PrintStream;
import java.io.StringReader;

import org.mozilla.javascript.Context;

//-----------------------------------------------------------------------------
/**
 * Runs a given script asynchronously. 
 */
//-----------------------------------------------------------------------------

public class JSThread extends Thread {

  /**
   * Script source held until run passes it to jsrun.
   */
  private String scriptString;
  /**
   * Despite its name, this stream receives all output: jsrun is given it as both the out and err
   * stream.
   */
  private PrintStream err;
  
  //---------------------------------------------------------------------------
  /** Thread constructor. */
  //---------------------------------------------------------------------------
  
  public JSThread(String scriptString,PrintStream err) {
    this.scriptString = scriptString;
    this.err = err;
  }

  public void run( ) {
    jsrun(err,scriptString);
  }
  
  //---------------------------------------------------------------------------
  /** End of result sentinel */
  //---------------------------------------------------------------------------

  final static String endSentinel = "<!-- End of stream sentinel -->";

  //---------------------------------------------------------------------------
  /** Runs the given script and writes the output to the output stream. */
  //---------------------------------------------------------------------------
  
  public static void jsrun(PrintStream out,String aScript) {
    // The same context class loader setup as in Engine.run, repeated here because this runs on a
    // different thread.
    ClassLoader cl = Activator.class.getClassLoader();
    Thread.currentThread().setContextClassLoader(cl);
    Context cx = Context.enter();
    try {
      
      // The shared global's out and err streams are pointed at this caller's stream before
      // evaluation starts, so the script's prints go there.
      JSEngineGlobal jseShared = JSEngineGlobal.getInstance(Engine.sharedScope);
      jseShared.setErr(out);
      jseShared.setOut(out);
     
      Object result = Context.getUndefinedValue();
      out.println("<font color=green><b>[Execute posted script]</b></font>");
      out.flush();
      result = cx.evaluateReader(Engine.sharedScope,
                                 new StringReader(aScript),
                                 "Posted script:",
                                 1,
                                 null);
      // An undefined result prints a plain end line, and any other value is converted to a string
      // and shown.
      if (result != Context.getUndefinedValue()) {
      	out.println("<font color=green><b>[Posted script returned result: "+Context.toString(result)+"]</b></font>");
      	out.flush();
      } else {
        out.println("<font color=green><b>[Posted script end]</b></font>");
        out.flush();
      }
    } catch (Exception e) {
      // Script and evaluation exceptions are written to the stream instead of being rethrown.
      out.println("<font color=red>"+e+"</font>");
      out.println("<font color=red><b>[Posted script terminated]</b></font>");
      out.flush();
    } finally {
      // The sentinel is written in finally, so the reader always finds an end marker, even after
      // an error.
      out.println(endSentinel);
      out.flush();
      Context.exit();
    }
  }

}
