/*
 * Writes the uploaded file field from the request over conf/js/work.js, and a request without that
 * field changes nothing. Once the work file exists, the files page enables its save button.
 */
package com.elrono.jsengine.servlet;

import com.elrono.util.servlet.PageCommand;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class UploadWorkfileCommand implements PageCommand
{
    public boolean exec(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
        String file = (String)
                FilesServlet.getUnifiedRequestData(req).get("file");
        
        if (file != null)
        {
            // The existing work file is truncated and replaced, not appended to.
            OutputStream fout = new FileOutputStream(WorkBenchServlet.WORKFILE);
            // The upload comes one char a byte, so its bytes are written back unchanged.
            fout.write(file.getBytes("ISO-8859-1"));
            fout.close();
        }

        return true;
    }
}
