/*
 * Keeps the URL from which the initial script is fetched. The value is read once from
 * conf/js/jse.initurl when the class loads. Each change writes it back to that file, downloads the
 * script at that URL into the boot cache, and then updates the in-memory value.
 */
package com.elrono.jsengine.servlet;

import com.elrono.util.servlet.PageCommand;

import java.io.BufferedReader;
import java.io.File;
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
            try
            {
                // The buffer is sized from the file's length in bytes, which bounds how many chars
                // it can hold; only the sz chars actually read go into the string.
                char[] cbuf = new char[(int) new File(INIT_URL_FILE).length()];
                int sz = fin.read(cbuf, 0, cbuf.length);
                return new String (cbuf, 0, sz);
            }
            finally
            {
                fin.close();
            }
        }
        catch (Exception ex)
        {
            // missing or unreadable file: fall back to the boot file
        }

        return "file:" + WorkBenchServlet.BOOTFILE;
    }

    static void setInitURL(String initURL_)
    {
        // The script is downloaded beside the cache, which it replaces only once it is whole.
        File download = new File(WorkBenchServlet.BOOTCACHEFILE + ".download");
        BufferedReader br = null;
        PrintWriter fout = null;
        try
        {
            // The URL is saved to the file before the download starts, so it is kept even if the
            // fetch then fails.
            FileWriter fw = new FileWriter(INIT_URL_FILE);
            fw.write(initURL_, 0, initURL_.length());
            fw.close();
            
            URL url = new URL (initURL_);
            br = new BufferedReader(new InputStreamReader(url.openStream()));
            fout = new PrintWriter(new FileOutputStream(download));
            
            String s = null;
            while ((s = br.readLine()) != null)
                fout.println(s);
            
            fout.close();
            download.renameTo(new File(WorkBenchServlet.BOOTCACHEFILE));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (br != null)
                    br.close();
            }
            catch (IOException ex) {}
            if (fout != null)
                fout.close();
            // After a successful rename the temporary file no longer exists. After a failure this
            // removes the partial download and leaves the old cache in place.
            download.delete();
        }
        // This is set even when writing or downloading failed, since those exceptions are only
        // printed.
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
