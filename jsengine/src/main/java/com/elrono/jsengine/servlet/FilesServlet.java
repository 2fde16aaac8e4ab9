/*
 * Serves the files page from its HTML template and maps each button label to the command that
 * handles it. It fills two placeholders: the current initial URL, and whether the save button is
 * disabled.
 */
package com.elrono.jsengine.servlet;

import com.elrono.util.servlet.PageContent;
import com.elrono.util.servlet.TemplateServlet;

import java.io.File;
import java.util.Hashtable;

public class FilesServlet extends TemplateServlet
{
    private static final long serialVersionUID = 1L;

    final private static String INITURL = "{PAGE_INITURL_PLACEHOLDER}";
    final private static String SAVEDISABLED = "{SAVE_BUTTON_DISABLED}";
    
   
    protected String getTemplateFile ()
    {
        return "/template/files.html";
    }
  
    protected void addCommands (Hashtable commands)
    {
        commands.put("Upload to Reader", new UploadWorkfileCommand());
        commands.put("Download work.js from Reader", new DownloadWorkfileCommand());
        commands.put("Accept", new MakeWorkfileBootfileCommand());
        commands.put("Set URL", new SetInitUrlCommand());
        commands.put("Reset URL", new ResetInitUrlCommand());
    }

   
    protected void setContent (PageContent pageContent_)
    {
        pageContent_.resetContent();
        
        pageContent_.substitute(INITURL, 
                                SetInitUrlCommand.initURL);
        // The placeholder becomes empty when the work file exists and "disabled" otherwise. The
        // Accept command reads that file and would fail without it.
        File f = new File (WorkBenchServlet.WORKFILE);
        if (f.exists())
            pageContent_.substitute(SAVEDISABLED, "");
        else
            pageContent_.substitute(SAVEDISABLED, "disabled");
    }
}
