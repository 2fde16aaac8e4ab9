package com.elrono.jsengine.servlet;

import com.elrono.util.servlet.PageCommand;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class SetInitUrlCommand implements PageCommand
{
    private static final String INIT_URL_FILE = "conf/js/jse.initurl";

    static String initURL = getInitURL();

    private static String getInitURL()
    {
        try
        {
            FileReader fin = new FileReader(INIT_URL_FILE);
            char[] cbuf = new char[100];
            int sz = fin.read(cbuf, 0, 100);
            fin.close();
            return new String (cbuf, 0, sz);
        }
        catch (Exception ex)
        {
            // missing or unreadable file: fall back to the boot file
        }

        return "file:" + WorkBenchServlet.BOOTFILE;
    }

    static void setInitURL(String initURL_)
    {
        try
        {
            FileWriter fw = new FileWriter(INIT_URL_FILE);
            fw.write(initURL_, 0, initURL_.length());
            fw.close();
            
            URL url = new URL (initURL_);
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            PrintWriter fout = new PrintWriter(new FileOutputStream(WorkBenchServlet.BOOTCACHEFILE));
            
            String s = null;
            while ((s = br.readLine()) != null)
                fout.println(s);
            
            br.close();
            fout.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        initURL = initURL_;
    }

    public boolean exec(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
        setInitURL(
                ((String) FilesServlet.getUnifiedRequestData(req).get("initurl")));
        return true;
    }
}
