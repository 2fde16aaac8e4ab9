package com.elrono.diagnostics.servlet;

import com.elrono.datacollection.rfid.BasicBRIReader;
import com.elrono.datacollection.rfid.BasicReaderEvent;
import com.elrono.datacollection.rfid.BasicReaderException;
import com.elrono.datacollection.rfid.BasicReaderListener;
import com.elrono.datacollection.rfid.BasicTagEventListener;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class GpioTrigDemoServlet extends HttpServlet implements SingleThreadModel {
private static final long serialVersionUID = 1L;
/**
 * Session attribute names. The trigger, before and after keys hold int[4] arrays of 0/1 per
 * channel; the others hold the raw form strings.
 */
private static final String TRIGGER_KEY = "trigger";
private static final String BEFORE_KEY = "before";
private static final String AFTER_KEY = "after";
private static final String NUMTAGS_KEY = "numtags";
private static final String REQTAGID_KEY = "reqtagid";
/**
 * The same name is used to define the trigger in runDemo, to match incoming trigger events, and in
 * the TRIGGER command that executeTargetState sends.
 */
private final String TRIGGERNAME = "DemoAppTrigger"; 

private static final String CONDNUMTAGS_KEY = "condNumTags";
private static final String CONDSPECTAG_KEY = "condSpecTag";

/**
 * Static, so one value is shared by every instance and every session. It holds the label of the
 * next action and decides whether a Submit starts or stops the demo.
 */
private static String submitValue = "Start";
/**
 * Reader connection for the current run. It is null between runs, and closeReader resets it to
 * null.
 */
BasicBRIReader bri = null;
/**
 * Distinct tag data strings seen during the current run. Its size is compared against
 * numUniqueTags.
 */
ArrayList <String> taglist = new ArrayList <String>();

/**
 * The fields below are filled on each Submit and read by runDemo, executeTargetState and the tag
 * listener. The GPIO fields hold decimal strings of 4-bit masks, 0 to 15.
 */
String requiredTagId = null;
int numUniqueTags = 0;
String initialGPIOstate = null;
String triggerGPIOstate = null;
String triggerGPIOmask = null;
String targetGPIOstate = null;

/**
 * Both conditions default to true until the first Submit overwrites them from the Step 2 radio
 * buttons.
 */
boolean lookForSpecificTagId = true;
boolean lookForNumberOfUniqueTagIds = true;

void print(String s, int type)
{
	System.out.println(s);
}

@Override  
public void init(ServletConfig config) throws ServletException
{
    super.init(config);
}

/**
 * Closes this servlet's reader first, then calls closeBaseStation on the object stored in the
 * servlet context under "readerOps".
 */
@Override
public void destroy() 
{
    super.destroy();
    closeReader();
    ReaderOps ro = (ReaderOps)getServletContext().getAttribute("readerOps");
    ro.closeBaseStation();
}
    
protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
{
	// A POST is handled the same way as a GET.
	//
    doGet(req, res);
}

protected synchronized void doGet(   // Synchronized to ensure no re-entrancy error
HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
{
    res.setContentType("text/html; charset=iso-8859-1");
    // The whole page is built as one string by createGPIOForm and written in a single print.
    String retval = createGPIOForm(req);
    res.getWriter().print(retval);
}

/**
 * Builds the page and, on a Submit, also applies the submitted settings and starts or stops the
 * demo. The returned form redraws the current choices, whether they came from this request, the
 * session or the defaults.
 */
private String createGPIOForm(HttpServletRequest req)
{
// Index 0 is channel 1 and carries bit value 1, up to index 3, which is channel 4 with bit value
// 8.
int triggerStates[] = {0,0,0,0};
int beforeStates[]  = {0,0,0,0};
int afterStates[]   = {0,0,0,0};
String numTags      = "1";
String requiredTag  = "";
String condNumTags  = "1";		// Initialize to 1, so trigger the drawing of the 
										//  default "Evaluate" radio button selected
String condSpecTag  = "0";		// 0 = "Ignore" radio button selected, 1 = "Evaluate" radio button selected

if(req != null) 
{
	// A session object represents the client's relationship with the servlet
	// from token exchange at session setup to token termination at session shutdown.
	//
    HttpSession session = req.getSession(true);

    // The submit button at the bottom of the form is named "Submit", so this parameter is present
    // only when the form was posted with it. A plain page load takes the else branch.
    if(req.getParameter("Submit") != null) 
    {
        Integer triggerMask, beforeState, afterState;
         
        // Each channel is a pair of radios with the same name and values 1 and 0. getCheckStatus
        // maps "1" to 1, and anything else, including a missing parameter, to 0.
        triggerStates[0] = getCheckStatus(req.getParameter("gpio_trigger_1"));
        triggerStates[1] = getCheckStatus(req.getParameter("gpio_trigger_2"));
        triggerStates[2] = getCheckStatus(req.getParameter("gpio_trigger_3"));
        triggerStates[3] = getCheckStatus(req.getParameter("gpio_trigger_4"));
        // Packs the channels into one number. For example, channels 1 and 3 on gives 1 + 4 = 5,
        // and all four on gives 15.
        triggerMask = (triggerStates[3]*8) + (triggerStates[2]*4) + (triggerStates[1]*2) + triggerStates[0];

        beforeStates[0] = getCheckStatus(req.getParameter("gpio_before_1"));
        beforeStates[1] = getCheckStatus(req.getParameter("gpio_before_2"));
        beforeStates[2] = getCheckStatus(req.getParameter("gpio_before_3"));
        beforeStates[3] = getCheckStatus(req.getParameter("gpio_before_4"));
        beforeState = (beforeStates[3]*8) + (beforeStates[2]*4) + (beforeStates[1]*2) + beforeStates[0];

        afterStates[0] = getCheckStatus(req.getParameter("gpio_after_1"));
        afterStates[1] = getCheckStatus(req.getParameter("gpio_after_2"));
        afterStates[2] = getCheckStatus(req.getParameter("gpio_after_3"));
        afterStates[3] = getCheckStatus(req.getParameter("gpio_after_4"));
        afterState = (afterStates[3]*8) + (afterStates[2]*4) + (afterStates[1]*2) + afterStates[0];
        
        // The raw strings are kept as received, both for the session and for the fields set below.
        numTags     = req.getParameter("data_n_unique_tags");
        requiredTag = req.getParameter("data_required_tagid");
        condNumTags = req.getParameter("dataConditionNumUniqueTags");
        condSpecTag = req.getParameter("dataConditionSpecificTag");
        
        // Store the input GPIO states and data parameters to preserve them in the session context.
        //
        session.putValue(TRIGGER_KEY, triggerStates);
        session.putValue(BEFORE_KEY, beforeStates);
        session.putValue(AFTER_KEY, afterStates);
        session.putValue(NUMTAGS_KEY, numTags);
        session.putValue(REQTAGID_KEY, requiredTag);
        session.putValue(CONDNUMTAGS_KEY, condNumTags);
        session.putValue(CONDSPECTAG_KEY, condSpecTag);
       
        // Set the servlet data State variables
        //
        // The count is read only when its condition is evaluated, so Ignore may leave it empty.
        this.setNumUniqueTags(condNumTags.equals("1") ? Integer.parseInt(numTags) : 0);
        // Stored as given, even when the specific-tag condition is set to Ignore; the tag listener
        // reads it only when that condition is evaluated.
        this.setRequiredTagId(requiredTag);
        
        // The masks become decimal strings because they are placed straight into reader command
        // text. For example, beforeState 0 becomes "0".
        this.setInitialGPIOstate(beforeState.toString());
        this.setTriggerGPIOmask(triggerMask.toString());
        // The trigger state is given the same value as the trigger mask.
        this.setTriggerGPIOstate(triggerMask.toString());
        this.setTargetGPIOstate(afterState.toString());
        
   		Boolean bcondNumTags;
        // Only the exact string "1", the value of the Evaluate radio, turns a condition on; "0" or
        // any other string turns it off.
        if(condNumTags.equals("1")) {
			bcondNumTags = Boolean.TRUE; 
		} else {
			bcondNumTags = Boolean.FALSE; 
		}
		System.out.println("Set bcondNumTags to " + bcondNumTags + "\n"); 

   		Boolean bcondSpecTag;
        if(condSpecTag.equals("1")) {
			bcondSpecTag = Boolean.TRUE; 
		} else {
			bcondSpecTag = Boolean.FALSE; 
		}
		System.out.println("Set bcondSpecTag to " + bcondSpecTag + "\n"); 

        this.setLookForNumberOfUniqueTagIds(bcondNumTags);
        this.setLookForSpecificTagId(bcondSpecTag);
                
        // Toggle between starting and stopping the demo.
        //
        if(submitValue.equals("Start"))
        {
        	// Set before runDemo so that runDemo can put it back to "Start" if the reader cannot
        	// be opened.
        	submitValue = "Stop";
        	runDemo();      
        }
        else if(submitValue.equals("Stop"))
        {
        	submitValue = "Start";         	
        	// Stop only closes the reader; the settings just stored stay in the session and fields
        	// for the next Start.
        	closeReader();        	            
        }
    }
    else 
    {
    	System.out.println("The SUBMIT button on the web form HAS NOT been pressed");
    	try
    	{
	        // Each value is read back from the session if a previous request stored it. Otherwise
	        // a default is written into the session so that later loads find it.
	        if(session.getValue(TRIGGER_KEY)!=null) {		//The Trigger has been Set at least ONCE when submit Demo has been hit        
	            triggerStates = (int[])session.getValue(TRIGGER_KEY);
	        }
	        else                                    {		// Initialize the Trigger States / on Trig State Screen
	            // The default trigger watches channel 1 only, which is mask 1.
	            triggerStates[3] = 0;
	            triggerStates[2] = 0; 
	            triggerStates[1] = 0;
	            triggerStates[0] = 1; 
	            
	            session.putValue(TRIGGER_KEY, triggerStates);
	        }
	        
	        if(session.getValue(BEFORE_KEY)!=null)  {       // Before has been Set at least ONCE when submit Demo has been hit
	            beforeStates = (int[])session.getValue(BEFORE_KEY);
	        }
	        else                                    {
	            beforeStates[3] = 0;					// Initialize "Before" GPIO Output Screen
	            beforeStates[2] = 0; 
	            beforeStates[1] = 0;
	            beforeStates[0] = 0; 
	            
	            session.putValue(BEFORE_KEY, beforeStates);
	        }
	        
	        if(session.getValue(AFTER_KEY)!=null)   {		// After / TARGET has been Set at least ONCE when submit Demo has been hit 
	            afterStates = (int[])session.getValue(AFTER_KEY);
	        }
	        else                                    {		// Initialize the "After/Target" GPIO Output Screen
	            // By default every output is on in the target state, which is mask 15.
	            afterStates[3] = 1;
	            afterStates[2] = 1; 
	            afterStates[1] = 1;
	            afterStates[0] = 1; 
	            session.putValue(AFTER_KEY, afterStates);
	        }
	        
	        if(session.getValue(NUMTAGS_KEY)!=null) {		// n unique tags HAS Been set at least ONCE when submit Demo has been hit
	            numTags = (String)session.getValue(NUMTAGS_KEY);
	        }
	        else                                    {		// Initialize Number of unique tags 
	            numTags = "1";
	            session.putValue(NUMTAGS_KEY, numTags);
	        }
	        
	        // The required tag has no session default; when nothing is stored it keeps the empty
	        // string it was given at declaration.
	        if(session.getValue(REQTAGID_KEY)!=null){		// Str Specific Tag_ID has Been set at least ONCE when submit Demo has been hit
	            requiredTag = (String)session.getValue(REQTAGID_KEY);
	        }
	        
	        if(session.getValue(CONDNUMTAGS_KEY)!=null){	// Initialize the Radio Button Based on if/when the "SUBMIT" button is / has been Hit
	            condNumTags = (String)session.getValue(CONDNUMTAGS_KEY);
	        }
	        else                                    {
	            condNumTags = "1";
	            session.putValue(CONDNUMTAGS_KEY, condNumTags);
	        }
	        
	        if(session.getValue(CONDSPECTAG_KEY)!=null){	// Initialize the Radio Button Based on if/when the "SUBMIT" button is / has been Hit
	            condSpecTag = (String)session.getValue(CONDSPECTAG_KEY);
	        }
	        else                                    {
	            condSpecTag = "0";
	            session.putValue(CONDSPECTAG_KEY, condSpecTag);
	        }
    	}
    	catch(Exception except)
    	{
    		System.out.println("Exception getting session attributes in GPIO triggered Demo App.");
    		except.printStackTrace();
    	}
    }
}
else {
	// With no request there is no session to read, so this branch uses the same defaults as a
	// first visit.
	numTags      = "1";
	requiredTag  = "";
	// No request: fall back to the default form values
	triggerStates[0] = 1;
	triggerStates[1] = 0;
	triggerStates[2] = 0; 
	triggerStates[3] = 0;
	beforeStates[0] = 0;
	beforeStates[1] = 0;
	beforeStates[2] = 0; 
	beforeStates[3] = 0;
	afterStates[0] = 1;
	afterStates[1] = 1;
	afterStates[2] = 1; 
	afterStates[3] = 1;				// Target state: all output bits (1, 2, 3 & 4) turned on
	condNumTags = "1";   			// Get initial condition on input so set these to "evaluate" / "1"
	condSpecTag = "0";				// Get initial condition on input so set these to Ignore / "0"
} 
StringBuffer htmlBuf = new StringBuffer();

        htmlBuf.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
        htmlBuf.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">\n");
        htmlBuf.append("<head><title>GPIO Triggered Demo Application</title>\n");
        htmlBuf.append("<link rel=\"stylesheet\" href=\"/:elrono.css\" type=\"text/css\">\n");
        
        // Add a JavaScript validator.
        // It validates that some condition is set to Evaluate, as well as
        // ensuring only digits are used for the tag count field.
        htmlBuf.append("<script language=\"Javascript\" type=\"text/javascript\">\n");
        htmlBuf.append("  <!-- Hide script from older browsers\n");
        // dataConditionNumUniqueTags[0] and dataConditionSpecificTag[0] are the Evaluate radios,
        // because they come first in the form. If both conditions are set to Ignore, submission is
        // blocked and the count condition is switched back to Evaluate.
        htmlBuf.append("  function submitValidation(demoForm) {\n");
        htmlBuf.append("     if( demoForm.dataConditionNumUniqueTags[0].checked==false &&\n");
        htmlBuf.append("         demoForm.dataConditionSpecificTag[0].checked==false ) {\n");
        htmlBuf.append("              alert(\"At least one condition must be set to Evaluate in Step 2.\");\n");
        htmlBuf.append("              demoForm.dataConditionNumUniqueTags[0].checked=true;\n");
        htmlBuf.append("              return false;\n");
        htmlBuf.append("     }\n");
        htmlBuf.append("     var i;\n");
        // Rejects any non-digit character in the count. An empty field has no characters, so it
        // passes this loop.
        htmlBuf.append("     for(i=0; i<demoForm.data_n_unique_tags.value.length; i++) {\n");
        htmlBuf.append("         var c = demoForm.data_n_unique_tags.value.charAt(i);\n");
        htmlBuf.append("         if((c < \"0\") || (c > \"9\")) {\n");
        htmlBuf.append("            alert(\"Only numeric characters are valid for the minimum number of unique tag IDs.\");\n");
        htmlBuf.append("            return false;\n");
        htmlBuf.append("         }\n");
        htmlBuf.append("     }\n");
        // In JavaScript an empty string compares as 0, so an empty or zero count is refused
        // whenever the count is evaluated. This ensures the server gets a whole number of at least
        // 1 in the case where it parses the field.
        htmlBuf.append("     if( demoForm.data_n_unique_tags.value < 1 && \n");
        htmlBuf.append("         demoForm.dataConditionNumUniqueTags[0].checked==true) {\n");
        htmlBuf.append("              alert(\"The minimum number of unique TagIDs must be 1 or more.\");\n");
        htmlBuf.append("              demoForm.data_n_unique_tags.value=1;\n");
        htmlBuf.append("              return false;\n");
        htmlBuf.append("     }\n");
        htmlBuf.append("     return true;\n");
        htmlBuf.append("  }\n");
        htmlBuf.append("  // End hiding script -->\n");
        htmlBuf.append("</script>\n");
        
        htmlBuf.append("</head>\n");
        htmlBuf.append("<body link=\"#003399\" vlink=\"#003399\" alink=\"#003399\">\n");
        htmlBuf.append("<h2 align=\"center\">Demo Application</h2>\n");
        htmlBuf.append("<h3 align=\"center\">GPIO outputs set via a GPIO input triggered READ</h3><hr />\n");
        htmlBuf.append("<p>This demonstration sets the GPIO output channels when the following conditions are met:</p>\n");
        htmlBuf.append("<ol>\n");
        htmlBuf.append("<li>The GPIO input channels match a state you configure</li>\n");
        htmlBuf.append("<li>A specified number of unique tag IDs are read and/or a specific tag ID is read</li>\n");
        htmlBuf.append("</ol>\n");
        htmlBuf.append("<p>\n");
        htmlBuf.append("The GPIO <em>output</em> channels are initially set to a state you configure in step 3 below.\n");
        htmlBuf.append("&nbsp;&nbsp;The GPIO <em>inputs</em> are then monitored to determine when they match the state you configured in step 1.\n");
        htmlBuf.append("&nbsp;&nbsp;When you activate the unignored GPIO <em>input</em> channels a READ operation is performed.\n");
        htmlBuf.append("&nbsp;&nbsp;If that READ operation satisfies the tag data conditions specified in step 2,\n");
        htmlBuf.append("then the GPIO <em>output</em> channels will be activated or deactivated as you configured them in step 3.\n");
        htmlBuf.append("</p>\n");
        
        // The form with a named form and the JavaScript validator attached to its "onSubmit" event...
        htmlBuf.append("<form onsubmit=\"return submitValidation(this);\" name=\"gpio_trig\" id=\"gpio_trig\" method=\"post\" action=\"/diagnostics/demoapp\">\n");
        
        htmlBuf.append("<table width=\"80%\"><tr><td align=\"center\">\n");
        htmlBuf.append("<img align=\"center\" src=\"/diagnostics/pub/www/arrow.png\" />\n");
        htmlBuf.append("</td></tr></table>\n");

       	//Defining set of radio buttons for trigger States
        htmlBuf.append("\t<fieldset>\n");
        htmlBuf.append("\t   <table align=\"center\">\n");
        htmlBuf.append("\t     <tr><td align=\"center\"><b>Step 1 - Configure the GPIO INPUT trigger condition</b><hr /></td></tr>\n");
        htmlBuf.append("\t     <tr><td align=\"center\">When the GPIO inputs match the state configured below a READ operation will occur.</td></tr>\n");
        htmlBuf.append("\t\t <tr><td align=\"center\"><hr /></td></tr>\n");
        htmlBuf.append("\t\t </table>\n");
        htmlBuf.append("\t\t <table align=\"center\">\n");
        htmlBuf.append("\t\t\t <tr><td>GPIO <b>input</b> channel &#151;&#62;</td><td>&nbsp; 1&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; 2&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; 3&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; 4</td><td> </td></tr>\n");
        htmlBuf.append("\t\t\t <tr><td> </td><td align=\"center\">\n");
        // The "A" radio with value 1 is checked when the stored state is 1, and the "I" radio with
        // value 0 when it is 0, so exactly one of each pair is drawn checked.
        htmlBuf.append("\t\t\t \t<input type=\"radio\" id=\"gpio_triggerA_1\" name=\"gpio_trigger_1\" value=\"1\" "  + setCheckStatus(triggerStates[0]) + " />\n");
        htmlBuf.append("\t\t\t\t<input type=\"radio\" id=\"gpio_triggerA_2\" name=\"gpio_trigger_2\" value=\"1\" "  + setCheckStatus(triggerStates[1]) + " />\n");
        htmlBuf.append("\t\t\t\t<input type=\"radio\" id=\"gpio_triggerA_3\" name=\"gpio_trigger_3\" value=\"1\" "  + setCheckStatus(triggerStates[2]) + " />\n");
        htmlBuf.append("\t\t\t\t<input type=\"radio\" id=\"gpio_triggerA_4\" name=\"gpio_trigger_4\" value=\"1\" "  + setCheckStatus(triggerStates[3]) + " />\n");
        htmlBuf.append("\t\t\t </td><td> &#60;&#151; Perform a READ when these are activated</td></tr>\n");
        htmlBuf.append("\t\t\t <tr><td> </td><td align=\"center\">\n");
        htmlBuf.append("\t\t\t \t<input type=\"radio\" id=\"gpio_triggerI_1\" name=\"gpio_trigger_1\" value=\"0\" "  + setNegatedCheckStatus(triggerStates[0]) + " />\n");
        htmlBuf.append("\t\t\t\t<input type=\"radio\" id=\"gpio_triggerI_2\" name=\"gpio_trigger_2\" value=\"0\" "  + setNegatedCheckStatus(triggerStates[1]) + " />\n");
        htmlBuf.append("\t\t\t\t<input type=\"radio\" id=\"gpio_triggerI_3\" name=\"gpio_trigger_3\" value=\"0\" "  + setNegatedCheckStatus(triggerStates[2]) + " />\n");
        htmlBuf.append("\t\t\t\t<input type=\"radio\" id=\"gpio_triggerI_4\" name=\"gpio_trigger_4\" value=\"0\" "  + setNegatedCheckStatus(triggerStates[3]) + " />\n");
        htmlBuf.append("\t\t\t </td><td> &#60;&#151; Ignore these input channels</td></tr>\n");
        htmlBuf.append("\t\t </table>\n");
        htmlBuf.append("</fieldset>\n");
        
        htmlBuf.append("<table width=\"80%\"><tr><td align=\"center\">\n");
        htmlBuf.append("<img align=\"center\" src=\"/diagnostics/pub/www/arrow.png\" />\n");
        htmlBuf.append("</td></tr></table>\n");
        
		//Defining set of radio buttons and form fields for data conditions - <Data String/Data value/Go or Stop on Change> 
		htmlBuf.append("<fieldset>\n");
        htmlBuf.append("\t\t<table align=\"center\">\n");
        htmlBuf.append("\t\t\t<tr><td align=\"center\"><b>Step 2 - Configure the tag-data conditions<hr /></b></td></tr>\n");
        htmlBuf.append("        \t<tr><td align=\"center\">When the above GPIO input conditions are met a READ operation will be performed.</td></tr>\n");
        htmlBuf.append("\t\t\t<tr><td align=\"center\">To get the desired change in GPIO ouput state, all the conditions marked as <em>Evaluate</em> must be met.</td></tr>\n");
        htmlBuf.append("        \t<tr><td align=\"center\">Configure the <em>Value</em> field and select <em>Evaluate</em> for the data conditions of your demo.</td></tr>\n");
        htmlBuf.append("        \t<tr><td align=\"center\"><hr /></td></tr>\n");
        htmlBuf.append("\t\t</table>\n");
        htmlBuf.append("\t\t<table align=\"center\">\n");
        htmlBuf.append("\t\t\t<tr>\n");
        htmlBuf.append("\t\t\t\t<td align=\"center\">Condition</td>\n");
        htmlBuf.append("\t\t\t\t<td align=\"center\">Value</td>\n");
        htmlBuf.append("\t\t\t\t<td align=\"center\">Evaluate</td>\n");
        htmlBuf.append("\t\t\t\t<td align=\"center\">Ignore</td>\n");
        htmlBuf.append("\t\t\t</tr>\n");
        htmlBuf.append("\t\t\t<tr>\n");
        htmlBuf.append("\t\t\t\t<td align=\"right\">A minimum number of unique tag IDs:</td>\n");
        // Both text values come from the request or the session, so they are escaped before being
        // placed inside the quoted value attribute.
        htmlBuf.append("\t\t\t\t<td><input type=\"text\" id=\"data_n_unique_tags\" name=\"data_n_unique_tags\" value=\"" + escapeHtml(numTags) + "\" /></td>\n");
        htmlBuf.append("\t\t\t\t<td align=\"center\"><input type=\"radio\" id=\"data_lookForUniqueTags\"  name=\"dataConditionNumUniqueTags\" value=\"1\" " + setCheckStatus(condNumTags) + " /></td>\n");
        htmlBuf.append("\t\t\t\t<td align=\"center\"><input type=\"radio\" id=\"data_!lookForUniqueTags\" name=\"dataConditionNumUniqueTags\" value=\"0\" " + setNegatedCheckStatus(condNumTags) + " /></td>\n");
        htmlBuf.append("\t\t\t</tr>\n");
        htmlBuf.append("\t\t\t<tr>\n");
        htmlBuf.append("\t\t\t\t<td align=\"right\">A specific tag ID:</td>\n");
        htmlBuf.append("\t\t\t\t<td><input type=\"text\" id=\"data_required_tagid\" name=\"data_required_tagid\" value=\"" + escapeHtml(requiredTag) + "\" /></td>\n");
        htmlBuf.append("\t\t\t\t<td align=\"center\"><input type=\"radio\" id=\"data_lookForSpecificTag\"  name=\"dataConditionSpecificTag\" value=\"1\" " + setCheckStatus(condSpecTag) + " /></td>\n");
        htmlBuf.append("\t\t\t\t<td align=\"center\"><input type=\"radio\" id=\"!data_lookForSpecificTag\" name=\"dataConditionSpecificTag\" value=\"0\" " + setNegatedCheckStatus(condSpecTag) + " /></td>\n");
        htmlBuf.append("\t\t\t</tr>\n");
        htmlBuf.append("\t\t</table>\n");
        htmlBuf.append("</fieldset>\n");	

        htmlBuf.append("<table width=\"80%\"><tr><td align=\"center\">\n");
        htmlBuf.append("<img align=\"center\" src=\"/diagnostics/pub/www/arrow.png\" />\n");
        htmlBuf.append("</td></tr></table>\n");
        
        htmlBuf.append("<fieldset>\n");
        htmlBuf.append("\t<table align=\"center\">\n");        
        htmlBuf.append("\t\t<tr><td align=\"center\" colspan=\"2\"><b>Step 3 - Configure the GPIO OUTPUTS<hr /></b></td></tr>\n");
        htmlBuf.append("\t\t<tr><td align=\"center\" colspan=\"2\">Configure the <em>target</em> state of the GPIO lines as desired for when both conditions in Step 2 are met.</td></tr>\n");
        htmlBuf.append("\t    <tr><td align=\"center\">When you start the demo, the GPIO output lines will be reset to the <em>initial</em> state to make it easier to tell when a READ operation causes the GPIO output to change to the <em>target</em> state.</td></tr>\n");
        htmlBuf.append("\t</table>\n");
        
        htmlBuf.append("\t<hr />\n");
        htmlBuf.append("\t<p><b>GPIO output INITIAL state</b><br />The GPIO output lines are set this way whenever the demo starts.</p>\n");
        
        //Defining set of radio buttons for the initial GPIO output state
        htmlBuf.append("\t<table align=\"center\">\n");
        htmlBuf.append("\t<tr>\n");
        htmlBuf.append("\t    <td>GPIO <b>output</b> channel &#151;&#62;</td>\n");
        htmlBuf.append("\t    <td>&nbsp; 1&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; 2&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; 3&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; 4</td>\n");
        htmlBuf.append("\t    <td>&nbsp;</td>\n");
        htmlBuf.append("\t</tr>\n");
        htmlBuf.append("\t<tr>\n");
        htmlBuf.append("        <td>&nbsp</td>\n");
        htmlBuf.append("        <td>\n");
        htmlBuf.append("\t\t<input type=\"radio\" id=\"gpio_before_1H\" name=\"gpio_before_1\" value=\"1\" " + setCheckStatus(beforeStates[0]) + " />\n");
        htmlBuf.append("\t\t<input type=\"radio\" id=\"gpio_before_2H\" name=\"gpio_before_2\" value=\"1\" " + setCheckStatus(beforeStates[1]) + " />\n");
        htmlBuf.append("\t\t<input type=\"radio\" id=\"gpio_before_3H\" name=\"gpio_before_3\" value=\"1\" " + setCheckStatus(beforeStates[2]) + " />\n");
        htmlBuf.append("\t\t<input type=\"radio\" id=\"gpio_before_4H\" name=\"gpio_before_4\" value=\"1\" " + setCheckStatus(beforeStates[3]) + " />\n");
        htmlBuf.append("\t\t</td>\n");
        htmlBuf.append("\t\t<td> &#60&#151; Start with this channel activated</td>\n");
        htmlBuf.append("\t</tr>\n");
        htmlBuf.append("\t<tr>\n");
        htmlBuf.append("      <td>&nbsp</td>\n");
        htmlBuf.append("\t\t<td>\n");
        htmlBuf.append("\t\t<input type=\"radio\" id=\"gpio_before_1L\" name=\"gpio_before_1\" value=\"0\" " + setNegatedCheckStatus(beforeStates[0]) + " />\n");
        htmlBuf.append("\t\t<input type=\"radio\" id=\"gpio_before_2L\" name=\"gpio_before_2\" value=\"0\" " + setNegatedCheckStatus(beforeStates[1]) + " />\n");
        htmlBuf.append("\t\t<input type=\"radio\" id=\"gpio_before_3L\" name=\"gpio_before_3\" value=\"0\" " + setNegatedCheckStatus(beforeStates[2]) + " />\n");
        htmlBuf.append("\t\t<input type=\"radio\" id=\"gpio_before_4L\" name=\"gpio_before_4\" value=\"0\" " + setNegatedCheckStatus(beforeStates[3]) + " />\n");
        htmlBuf.append("\t\t</td>\n");
        htmlBuf.append("        <td> &#60&#151; Start with this channel deactivated</td>\n");
        htmlBuf.append("\t</tr>\n");
        htmlBuf.append("\t</table>\n");
        
        
        //Defining set of radio buttons for the target GPIO output state after the data read condition is satisfied
        htmlBuf.append("\t<hr />\n");
        htmlBuf.append("\t<p><b>GPIO output TARGET state</b><br>The GPIO output lines are set this way when the READ operation, caused by the GPIO input lines, contains a specific tag ID and a specified number of unique tag IDs.</p>\n");
        htmlBuf.append("\t</tr>\n");
        htmlBuf.append("\t<table align=\"center\">\n");
        htmlBuf.append("    <tr><td>GPIO <b>output</b> channel &#151;&#62;</td>\n");
        htmlBuf.append("        <td>&nbsp; 1&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; 2&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; 3&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; 4</td>\n");
        htmlBuf.append("\t    <td>&nbsp</td>\n");
        htmlBuf.append("    </tr>\n");
        htmlBuf.append("\t<tr>\n");
        htmlBuf.append("        <td>&nbsp</td>\n");
        htmlBuf.append("\t\t<td>\n");
        htmlBuf.append("\t\t\t<input type=\"radio\" id=\"gpio_after_1H\" name=\"gpio_after_1\" value=\"1\" " + setCheckStatus(afterStates[0]) + " />\n");
        htmlBuf.append("\t\t\t<input type=\"radio\" id=\"gpio_after_2H\" name=\"gpio_after_2\" value=\"1\" " + setCheckStatus(afterStates[1]) + " />\n");
        htmlBuf.append("\t\t\t<input type=\"radio\" id=\"gpio_after_3H\" name=\"gpio_after_3\" value=\"1\" " + setCheckStatus(afterStates[2]) + " />\n");
        htmlBuf.append("\t\t\t<input type=\"radio\" id=\"gpio_after_4H\" name=\"gpio_after_4\" value=\"1\" " + setCheckStatus(afterStates[3]) + " />\n");
        htmlBuf.append("\t\t</td>\n");
        htmlBuf.append("\t\t<td> &#60&#151; Activate this output channel</td>\n");
        htmlBuf.append("\t</tr>\n");
        htmlBuf.append("\t<tr>\n");
        htmlBuf.append("\t\t<td align=\"right\">&nbsp</td>\n");
        htmlBuf.append("\t\t<td>\n");
        htmlBuf.append("\t\t\t<input type=\"radio\" id=\"gpio_after_1L\" name=\"gpio_after_1\" value=\"0\" " + setNegatedCheckStatus(afterStates[0]) + " />\n");
        htmlBuf.append("\t\t\t<input type=\"radio\" id=\"gpio_after_2L\" name=\"gpio_after_2\" value=\"0\" " + setNegatedCheckStatus(afterStates[1]) + " />\n");
        htmlBuf.append("\t\t\t<input type=\"radio\" id=\"gpio_after_3L\" name=\"gpio_after_3\" value=\"0\" " + setNegatedCheckStatus(afterStates[2]) + " />\n");
        htmlBuf.append("\t\t\t<input type=\"radio\" id=\"gpio_after_4L\" name=\"gpio_after_4\" value=\"0\" " + setNegatedCheckStatus(afterStates[3]) + " />\n");
        htmlBuf.append("\t\t</td>\n");
        htmlBuf.append("\t\t<td> &#60;&#151 Deactivate this output channel</td>\n");
        htmlBuf.append("\t</tr>\n");
        htmlBuf.append("\t</table>\n");
        htmlBuf.append("</fieldset>\n");

        htmlBuf.append("<br />\n");
        // Shows the static submitValue, so every client sees the same Start or Stop label,
        // whichever session started the demo.
        htmlBuf.append("<center><input type=\"submit\" name=\"Submit\" class=\"inputSubmit\" value=\"" + submitValue + " Demo\"></center>\n");
        htmlBuf.append("</form>\n");
        
		htmlBuf.append("</body>\n");
		htmlBuf.append("</html>\n");
        return htmlBuf.toString();
	}

    // Escapes text for use inside an HTML attribute value
    private static String escapeHtml(String text)
    {
        // Null passes straight through; any other text is copied with the five HTML-special
        // characters replaced, for example a"b becomes a&quot;b.
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Exceptions from close are swallowed, and bri is still set to null. A second call, such as
     * Stop after a run has already ended by itself, does nothing to the reader.
     */
    public void closeReader()
    {
        if (bri != null) 
        {
            try {
                bri.close();
            } catch (BasicReaderException e) {

            }
            bri = null;
        }
        // The next run counts unique tags from zero.
        taglist.clear();
    }
    
    /**
     * Plain accessors for the settings that createGPIOForm fills and that runDemo,
     * executeTargetState and the tag listener read.
     */
    public Boolean getLookForSpecificTagId() {
		return lookForSpecificTagId;
	}
	public void setLookForSpecificTagId(Boolean lookForSpecificTagId) {
		this.lookForSpecificTagId = lookForSpecificTagId;
	}
	public Boolean getLookForNumberOfUniqueTagIds() {
		return lookForNumberOfUniqueTagIds;
	}
	public void setLookForNumberOfUniqueTagIds(Boolean lookForNumberOfUniqueTagIds) {
		this.lookForNumberOfUniqueTagIds = lookForNumberOfUniqueTagIds;
	}

	public String getInitialGPIOstate() {
		return initialGPIOstate;
	}

	public void setInitialGPIOstate(String beforeGPIOState) {
		this.initialGPIOstate = beforeGPIOState;
	}

	public int getNumUniqueTags() {
		return numUniqueTags;
	}

	public void setNumUniqueTags(int numUniqueTags) {
		this.numUniqueTags = numUniqueTags;
	}

	public String getRequiredTagId() {
		return requiredTagId;
	}

	public void setRequiredTagId(String requiredTagId) {
		this.requiredTagId = requiredTagId;
	}

	public String getTargetGPIOstate() {
		return targetGPIOstate;
	}

	public void setTargetGPIOstate(String afterGPIOState) {
		this.targetGPIOstate = afterGPIOState;
	}

	public String getTriggerGPIOmask() {
		return triggerGPIOmask;
	}

	public void setTriggerGPIOmask(String triggerGPIOmask) {
		this.triggerGPIOmask = triggerGPIOmask;
	}
	public String getTriggerGPIOstate() {
		return triggerGPIOstate;
	}

	public void setTriggerGPIOstate(String triggerGPIOstate) {
		this.triggerGPIOstate = triggerGPIOstate;
	}

	/**
	 * Expects a decimal value from 0 to 15 and returns 15 minus it, which flips all four bits. For
	 * example, "5" (0101) becomes "10" (1010), and "15" becomes "0".
	 */
	public String invertGPIO(String gpioState)
	{
		return Integer.toString(15-Integer.parseInt(gpioState));		
	}
	
	
	/**
	 * Runs from the tag listener once the conditions hold. It sends READ STOP, the trigger command
	 * with the name alone, and the inverted target mask, then ends the run through closeReader.
	 */
	private void executeTargetState()	
    {
		try {
	    	bri.execute("READ STOP");
	
	    	// Produces TRIGGER "DemoAppTrigger" with no GPIO arguments, unlike the definition sent
	    	// in runDemo.
	    	String s = "TRIGGER \"" + this.TRIGGERNAME + "\"";
			bri.execute(s);
	    	
			// A target of all four outputs on, mask 15, is sent as WRITEGPIO=0 because the value
			// passes through invertGPIO.
			String temp = "WRITEGPIO="+ invertGPIO(targetGPIOstate);
			bri.execute(temp);

	    	if (taglist.size() != 0) 
	    	{
	    		taglist.clear ();	
	    	}
	    	// Closing ends the run, but submitValue is not reset, so the page keeps offering Stop
	    	// until the user presses it.
	    	closeReader();    					
		} catch (BasicReaderException e) {
			System.out.println("Response Timeout occured");
		}
		
    }
	
	/**
	 * Must be called after createGPIOForm has set the GPIO strings and conditions, because the
	 * commands and the tag listener read those fields. Only a failure to open ends early; a failed
	 * command is printed and the setup carries on.
	 */
	public void runDemo()
	{
                // Get the reader connection
                //
        try {
            bri = new BasicBRIReader();
            // Connects to a reader server on the local host, at the port given by the BRI_PORT
            // system property.
            bri.open("tcp://127.0.0.1:" + System.getProperty("BRI_PORT"));
        } catch (BasicReaderException e) {
            System.out.println("Failed to open connection the reader");
            bri = null;
            // Undoes the switch to "Stop" made just before this call, so the page again offers
            // Start.
            submitValue = "Start";
            return;
        }
        
        // Initialize the GPIO State
        try {
            // The initial mask is also inverted before writing. For example, the default initial
            // state 0, all outputs off, is sent as WRITEGPIO=15.
            String temp = "WRITEGPIO="+ invertGPIO(initialGPIOstate);
            System.out.println(temp);        	
            bri.execute(temp);
        } catch (BasicReaderException e) {
            System.out.println("Response Timeout occured");
        }
            	
		// Define and enable the GPIO input trigger
        try {
            // With trigger mask 5 this sends TRIGGER "DemoAppTrigger" GPIO 5 0 FILTER 2000.
            String temp = "TRIGGER " + '"' + TRIGGERNAME + '"' + " GPIO " + triggerGPIOmask + " 0 " + "FILTER 2000";
        	System.out.println(temp);        	
            bri.execute(temp);
        } catch (BasicReaderException e) {
            System.out.println("Response Timeout occured");
        }
        
        // Creates a BRI listener for trigger events received from the reader server
        BasicReaderListener listenForTriggerEvent = new BasicReaderListener() {
        	
        	public void radioEvent(BasicReaderEvent radioevent) {

        	}
        	// Reacts only to events carrying this demo's trigger name, and answers each one by
        	// starting a read with event reporting so that tag events reach the tag listener.
        	public void triggerEvent(BasicReaderEvent trigevent) {
        		String resp = trigevent.getTriggerNameString();
        		if(resp.equals(TRIGGERNAME))
        		{
                    try {
                    	bri.execute("READ REPORT=EVENT");
                    } catch (BasicReaderException e) {
                        System.out.println("Response Timeout occured");
                    }
        		}
        		    	
        	}
        	public void dceEvent(BasicReaderEvent dceevent) {
        	}
        };
        
        // Creates a BRI listener for tag events received from the reader server
        BasicTagEventListener listenForTagEvent = new BasicTagEventListener() {
        	// Called for each reported tag. It updates taglist, then decides from the evaluated
        	// conditions whether executeTargetState should run.
        	public void tagEvent(BasicReaderEvent event) 
        	{
        	 	// taglist holds each tag data string at most once, and it grows across tag events
        	 	// until the run ends (a match, or Stop) and closeReader clears it.
        	 	if(!taglist.contains(event.getTagDataString())){
        	 		taglist.add(event.getTagDataString());
        	 	}
        	 	boolean bUniqueMet=false, bTagMet=false;
        	 	
        	 	// For example, with numUniqueTags 3 and events A, B, A, C, taglist becomes A, B, C
        	 	// on the fourth event, so the size of 3 meets the condition.
        	 	if(lookForNumberOfUniqueTagIds && (taglist.size() >= numUniqueTags))
        	 		bUniqueMet=true;
        	 	
        	 	if(lookForSpecificTagId && (taglist.contains(requiredTagId)))
        	 		bTagMet=true;
        	 	        	 	
	        	// When both conditions are evaluated, both must hold; when only one is, that one
	        	// alone decides. When neither is evaluated, no branch runs and the outputs are not
	        	// changed.
	        	if(lookForNumberOfUniqueTagIds && lookForSpecificTagId) {
	        		if(bUniqueMet && bTagMet) {
	        			executeTargetState();
	        		}
	        	} 
	        	else if(lookForNumberOfUniqueTagIds){
	        		if (bUniqueMet) {
	        			executeTargetState();
        			}
	        	}
	        	else if (lookForSpecificTagId) {
	        		if (bTagMet) {
	        			executeTargetState();
	        		}
	        	}
        	}
        };
        
        // Adds the reader listener to listen for trigger reports.
        bri.addEventListener(listenForTriggerEvent);
        
        // Adds the tag listener to listen for tag events.
        bri.addTagEventListener(listenForTagEvent);
        
        
	}
	
	  /**
	   * Maps 0 to 1 and every other value to 0.
	   */
	  int invert(int value) {
		  int rValue = 0;
		  if (value==0){
			  rValue = 1;
		  }
		  return(rValue);
		  }
	  /**
	   * Returns 1 only for the exact string "1"; null or any other text gives 0.
	   */
	  int getCheckStatus(String data){
		  int rValue = 0;
		  if (data != null && data.equals("1")){
			  rValue = 1;
		  }		  
		  return(rValue);
		  }
	  /**
	   * For int states, "checked" is returned for 1 here and for 0 in setNegatedCheckStatus, so a
	   * value of 0 or 1 checks exactly one radio of a pair.
	   */
	  String setCheckStatus(int data){
		  String rValue = "";
		  if (data == 1){
			  rValue = "checked";
		  }		  
		  return(rValue);
		  }
	  String setNegatedCheckStatus(int data){
		  String rValue = "";
		  if (data == 0){
			  rValue = "checked";
		  }		  
		  return(rValue);
		  }
	  /**
	   * The String versions split on "1" alone: this one checks the Evaluate radio for "1", and
	   * the negated one checks Ignore for any other string.
	   */
	  String setCheckStatus(String data){
		  String rValue = "";
		  if (data.equals("1")){
			  rValue = "checked";
		  }		  
		  return(rValue);
		  }
	  String setNegatedCheckStatus(String data){
		  String rValue = "checked";
		  if (data.equals("1")){
			  rValue = "";
		  }		  
		  return(rValue);
		  }
	  
}
