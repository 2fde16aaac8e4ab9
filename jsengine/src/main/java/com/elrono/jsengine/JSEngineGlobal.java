package com.elrono.jsengine;

import java.io.PrintStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

//-----------------------------------------------------------------------------
/**
 * The global scope of the JavaScript engine: the standard objects and a global
 * function print(...) that writes to the chosen output.
 */
//-----------------------------------------------------------------------------

public class JSEngineGlobal extends ScriptableObject {

  private static final long serialVersionUID = 1L;

  private PrintStream out = System.out;
  private PrintStream err = System.err;

  public JSEngineGlobal(Context cx) {
    cx.initStandardObjects(this, false);
    defineFunctionProperties(new String[] { "print" }, JSEngineGlobal.class,
                             ScriptableObject.DONTENUM);
  }

  public String getClassName() {
    return "global";
  }

  public void setOut(PrintStream out) {
    this.out = out;
  }

  public void setErr(PrintStream err) {
    this.err = err;
  }

  //---------------------------------------------------------------------------
  /** Returns the JSEngineGlobal that the scope is or inherits from. */
  //---------------------------------------------------------------------------

  public static JSEngineGlobal getInstance(Scriptable scope) {
    while (scope != null && !(scope instanceof JSEngineGlobal)) {
      scope = scope.getPrototype();
    }
    return (JSEngineGlobal) scope;
  }

  //---------------------------------------------------------------------------
  /** print(...): writes the arguments, separated by spaces, and a new line. */
  //---------------------------------------------------------------------------

  public static void print(Context cx, Scriptable thisObj, Object[] args,
                           Function funObj) {
    PrintStream out = getInstance(funObj.getParentScope()).out;
    for (int i = 0; i < args.length; i++) {
      if (i > 0) out.print(" ");
      out.print(Context.toString(args[i]));
    }
    out.println();
    out.flush();
  }

}
