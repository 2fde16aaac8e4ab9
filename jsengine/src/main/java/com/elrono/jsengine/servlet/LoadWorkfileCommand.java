/*
 * Loads a script file into the shared ServletData so the workbench shows it for editing. The
 * filename parameter defaults to the work file, paths resolving outside the script directory are
 * ignored, and a file that cannot be opened leaves the current content untouched. Lines are
 * rejoined with '\n', so '\r\n' endings come back as '\n', and a last line gets a newline even if
 * the file had none.
 */
package com.elrono.jsengine.servlet;

import com.elrono.util.servlet.PageCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class LoadWorkfileCommand implements PageCommand
{
    public boolean exec(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
        String filename = req.getParameter("filename");
        
        if (filename == null)
            filename = WorkBenchServlet.WORKFILE;
        
        if (!isInScriptDir(filename))
            return true;
        
        ServletData sd = (ServletData) req.getAttribute(
                WorkBenchServlet.SERVLETDATA);
        
        InputStream wrkstm = null;
        try
        {
            wrkstm = new FileInputStream(filename);
        }
        catch (IOException ex_)
        {
            return true;
        }

        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(wrkstm));
        String line;

        try
        {
            while ((line = br.readLine()) != null) 
            {
                sb.append(line);
                sb.append('\n');
            }
        }
        finally
        {
            wrkstm.close();
        }
        sd.scriptContent = sb.toString();
        sd.scriptFilename = filename;

        return true;
    }

    private static boolean isInScriptDir(String filename) throws IOException
    {
        String base = new File(WorkBenchServlet.JSCONFIGDIR).getCanonicalPath() + File.separator;
        // Canonical paths resolve '..' and links, so conf/js/../secret falls outside and is
        // refused. The added separator also rejects a sibling such as conf/jsx.
        return new File(filename).getCanonicalPath().startsWith(base);
    }
}
