/*
 * Saves the edited script text from the request to a file in the script directory and records that
 * path in ServletData. A non-blank newfilename parameter names a new file; otherwise the filename
 * parameter is used. With neither, the work file is written.
 */
package com.elrono.jsengine.servlet;

import com.elrono.util.servlet.PageCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class StoreWorkfileCommand implements PageCommand
{
    public boolean exec(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
        ServletData sd = (ServletData) req.getAttribute(
                WorkBenchServlet.SERVLETDATA);
        
        sd.scriptContent = req.getParameter("scriptContent");
        String newFilename = req.getParameter("newfilename");
        String filename = null;
        
        if (newFilename != null && newFilename.trim().length() > 0)
        {
            // For example, newfilename "demo" becomes conf/js/demo.js, and "demo.js" also stays
            // conf/js/demo.js.
            filename = WorkBenchServlet.JSCONFIGDIR + File.separator + newFilename;
            if (!filename.endsWith(".js"))
                filename += ".js";
            sd.scriptFilename = filename;
        }
        else
        {
            filename = req.getParameter("filename");
        }
        
        if (filename == null || filename.length() == 0)
            filename = WorkBenchServlet.WORKFILE;
        
        // A newfilename of ../other gives conf/js/../other.js, which canonicalises outside the
        // directory, so nothing is written.
        if (!isInScriptDir(filename))
            return true;
        
        sd.scriptFilename = filename;
        
        OutputStream fout = new FileOutputStream(filename);
        fout.write(sd.scriptContent.getBytes());
        fout.close();

        return true;
    }

    private static boolean isInScriptDir(String filename) throws IOException
    {
        String base = new File(WorkBenchServlet.JSCONFIGDIR).getCanonicalPath() + File.separator;
        return new File(filename).getCanonicalPath().startsWith(base);
    }
}
