/*
 * Starts the posted script on a JSThread named ElronoJST with output sent to a fresh OutputServlet
 * stream, and returns without waiting for the script to finish.
 */
package com.elrono.jsengine.servlet;

import com.elrono.diagnostics.servlet.OutputServlet;
import com.elrono.jsengine.JSThread;
import com.elrono.util.servlet.PageCommand;

import java.io.IOException;
import java.io.PrintStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class RunCommand implements PageCommand
{
    public boolean exec(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {

        PrintStream fout = new PrintStream(OutputServlet.getNewOutputStream());
        
        try{
            
        ServletData sd = (ServletData) req.getAttribute(
                WorkBenchServlet.SERVLETDATA);
        // The script text is stored on the request's ServletData before the thread is started.
        sd.scriptContent = req.getParameter("scriptContent");
        
        JSThread jst = new JSThread (sd.scriptContent, fout);
        jst.setName("ElronoJST");
        jst.start();
        }
        
        catch (Exception ex)
        {
            // Only this error path writes the end-of-stream sentinel here, so a failure before the
            // thread starts still ends the output stream.
            ex.printStackTrace(fout);
            fout.println("<!-- End of stream sentinel -->");
        }
        
        return true;
    }
}
