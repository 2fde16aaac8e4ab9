/*
 * Points the initial URL back at the local boot file, which also rewrites the stored URL file and
 * refreshes the boot cache from it.
 */
package com.elrono.jsengine.servlet;

import com.elrono.util.servlet.PageCommand;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ResetInitUrlCommand implements PageCommand
{
    public boolean exec(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
        SetInitUrlCommand.setInitURL("file:" + WorkBenchServlet.BOOTFILE);
        return true;
    }
}
