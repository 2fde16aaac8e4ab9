/*
 * Holds the script being edited, its file path and its text, both starting empty.
 */
package com.elrono.jsengine.servlet;

class ServletData
{
    ServletData()
    {
        scriptFilename = "";
        scriptContent = "";
    }
    
    String scriptFilename; 
    String scriptContent;
}
