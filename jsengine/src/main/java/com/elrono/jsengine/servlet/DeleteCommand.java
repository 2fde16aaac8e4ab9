/*
 * Deletes the script file named by the filename parameter, but only when it exists and its
 * canonical path lies inside the script directory. If that name was the one being edited, the
 * shared ServletData is pointed back at the work file.
 */
package com.elrono.jsengine.servlet;

import com.elrono.util.servlet.PageCommand;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class DeleteCommand implements PageCommand
{
    public boolean exec(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
        String filename = req.getParameter("filename");
        ServletData sd = (ServletData) req.getAttribute(
                WorkBenchServlet.SERVLETDATA);
        
        File f = new File (filename);
        if (f.exists() && isInScriptDir(f))
            f.delete();
        
        if (sd.scriptFilename.equals(filename))
        {
            sd.scriptFilename = WorkBenchServlet.WORKFILE;
        }
        
        return true;
    }

    private static boolean isInScriptDir(File f) throws IOException
    {
        // The trailing separator stops a sibling directory such as conf/jsother from passing the
        // prefix test.
        String base = new File(WorkBenchServlet.JSCONFIGDIR).getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(base);
    }
}
