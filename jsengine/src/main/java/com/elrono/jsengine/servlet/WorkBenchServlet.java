/*
 * Serves the script workbench page and owns the one ServletData shared by every request this
 * servlet handles. On construction it makes sure conf/js exists and preloads the editor from the
 * work file, or from the boot file when there is no work file. preRequest puts that data on the
 * request, where commands look it up under SERVLETDATA. setContent renders it as a list of
 * selectable scripts plus the escaped script text.
 */
package com.elrono.jsengine.servlet;

import com.elrono.util.servlet.PageContent;
import com.elrono.util.servlet.TemplateServlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkBenchServlet extends TemplateServlet
{
    private static final long serialVersionUID = 1L;
    final private static String SCRIPTCONTENT = "{PAGE_SCRIPTCONTENT_PLACEHOLDER}";
    final private static String SELECTCONTENT = "{SELECT_OPTION_PLACEHOLDER}"; 
    
    /**
     * This is the request attribute name under which preRequest stores the shared data; the
     * commands read it with the same key.
     */
    public static final String SERVLETDATA = "SERVLETDATA";
    public static final String JSCONFIGDIR = "conf/js";
    
    /**
     * All these paths are relative, so they resolve against the working directory of the server
     * process.
     */
    public static final String WORKFILE = JSCONFIGDIR + "/work.js";
    public static final String BOOTFILE = JSCONFIGDIR + "/init.js";
    public static final String BOOTCACHEFILE = JSCONFIGDIR + "/initcache.js";
    
    private ServletData servletData;
    
    public WorkBenchServlet()
    {
        super();
        servletData = new ServletData();
        
        File f = new File(JSCONFIGDIR);
        if (!f.exists())
            f.mkdirs();
        
        try
        {

            // filename stays null when neither file exists, which leaves the editor empty.
            String filename = null;
            if (new File(WORKFILE).exists())
                filename = WORKFILE;
            else if (new File(BOOTFILE).exists())
                filename = BOOTFILE;
                
            System.out.println("Fetch work content from: " + filename);
            
            if (filename != null)
            {
                InputStream wrkstm = new FileInputStream(filename);
                StringBuffer sb = new StringBuffer();
                BufferedReader br = new BufferedReader(new InputStreamReader(wrkstm));
                String line;
                while ((line = br.readLine()) != null) 
                {
                    sb.append(line);
                    sb.append('\n');
                }
                servletData.scriptContent = sb.toString();
                // The name is set to the work file even when the boot file was read, so the loaded
                // text is treated as work.js.
                servletData.scriptFilename = WORKFILE;
                wrkstm.close();
                    
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    
    /**
     * @see com.elrono.util.servlet.TemplateServlet#getTemplateFile()
     */
   
    protected String getTemplateFile ()
    {
        return "/template/workbench.html";
    }
    
    /**
     * @see com.elrono.util.servlet.TemplateServlet#addCommands(java.util.Hashtable)
     */
  
    protected void addCommands (Hashtable commands)
    {
        commands.put("Save", new StoreWorkfileCommand());
        commands.put("Load", new LoadWorkfileCommand());
        commands.put("Run", new RunCommand());
        commands.put("Delete", new DeleteCommand());
    }
   
    protected void setContent (PageContent pageContent_)
    {
        try
        {
        pageContent_.resetContent();

        // list returns null when the directory cannot be read, and then the option list stays
        // empty.
        String[] scripts = new File(JSCONFIGDIR).list();
        StringBuffer sb = new StringBuffer();
        
        if (scripts != null)
        {
            for (int i = 0 ; i < scripts.length ; i++)
            {
                if (scripts[i].endsWith(".js"))
                {
                    String fname = JSCONFIGDIR + File.separator + scripts[i];

                    // The boot file and its download cache are left out, so they are not offered
                    // for loading, saving or deleting.
                    if (fname.compareTo(BOOTFILE) != 0
                            && fname.compareTo(BOOTCACHEFILE) != 0)
                    {
                        sb.append("<OPTION ");
                        // The entry that matches the script in ServletData is preselected, for
                        // example conf/js/work.js after startup.
                        if (fname.compareTo(servletData.scriptFilename) == 0)
                            sb.append("selected ");
                        sb.append("label=\"");
                        sb.append(escapeHtml(scripts[i]));
                        sb.append("\" value=\"");
                        sb.append(escapeHtml(fname));
                        sb.append("\">");
                        sb.append(escapeHtml(scripts[i]));
                        sb.append("</OPTION>\n");
                    }
                }
            }
        }
        
        pageContent_.substitute(SELECTCONTENT, 
                                sb.toString());

        // Escaping keeps characters such as < and & in the script text from being read as markup.
        pageContent_.substitute(SCRIPTCONTENT, 
                                escapeHtml(servletData.scriptContent)); 
        }
        catch (Throwable ex)
        {
            // Any failure writes its stack trace and the partly built page to files under /tmp,
            // then is rethrown unchecked. Each write ignores its own IOException so that the
            // original error still propagates.
            try
            {
                FileWriter fw = new FileWriter("/tmp/exc.out");
                PrintWriter pw = new PrintWriter(fw);
                ex.printStackTrace(pw);
                pw.close();
            }
            catch (IOException ex_) {}
            
            try
            {
                PrintWriter fout = new PrintWriter(new FileWriter("/tmp/workdebug.out"));
                fout.write(pageContent_.toString());
                fout.close();
            }
            catch (IOException ex_) {} 
            throw new RuntimeException(ex);
        }
    }

    
    
    private static String escapeHtml (String s)
    {
        // & must be replaced first; done later, it would turn the &lt; just produced for "a<b"
        // into &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * @see com.elrono.util.servlet.TemplateServlet#preRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    
    protected void preRequest (HttpServletRequest request_, 
                               HttpServletResponse  response_)
    {
        // The same object is stored on every request, so changes a command makes carry over into
        // later requests.
        request_.setAttribute (SERVLETDATA, servletData);
    }
}
