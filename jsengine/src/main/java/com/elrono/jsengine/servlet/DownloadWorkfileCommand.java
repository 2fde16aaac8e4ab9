/*
 * Sends WorkBenchServlet.WORKFILE as a download named work.js. In TemplateServlet's doGet, false
 * skips the page, while true renders it as usual.
 */
package com.elrono.jsengine.servlet;

import com.elrono.util.servlet.PageCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class DownloadWorkfileCommand implements PageCommand
{
    public boolean exec(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
        File f = new File(WorkBenchServlet.WORKFILE);
        // With no file, no headers are set and true lets the normal page render.
        if (!f.exists())
            return true;
        
        res.setContentType("application/octet-stream");
        res.setHeader("Content-Disposition", "attachment; filename=\"work.js\"");
        
        InputStream wrkstm = new FileInputStream(f);
        OutputStream out = res.getOutputStream();
        byte[] buf = new byte[1000];
        int n;
        // Copies in 1000-byte chunks until read returns -1 at end of file.
        while ((n = wrkstm.read(buf)) > 0)
            out.write(buf, 0, n);
        wrkstm.close();
        out.flush();
        
        // The body already holds the file, so the page must not be appended.
        return false;
    }
}
