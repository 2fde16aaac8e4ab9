package com.elrono.jsengine.servlet;

import com.elrono.util.servlet.PageCommand;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class MakeWorkfileBootfileCommand implements PageCommand
{
    public boolean exec(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
        // We load the work file from the file system ...
        
        InputStream wrkstm = new FileInputStream(WorkBenchServlet.WORKFILE);
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(wrkstm));
        String line;

        while ((line = br.readLine()) != null) 
        {
            sb.append(line);
            sb.append('\n');
        }
        wrkstm.close();
        
        // ... save it as boot file ...
        
        OutputStream bootstm = new FileOutputStream(WorkBenchServlet.BOOTFILE);
        bootstm.write(sb.toString().getBytes());
        bootstm.close();
        
        // ... and make sure next time we fetch it we'll use the boot file
        
        SetInitUrlCommand.setInitURL("file:" + WorkBenchServlet.BOOTFILE);
        
        return true;
    }
}
