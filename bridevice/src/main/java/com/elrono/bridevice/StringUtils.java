/*
 * Splits text into trimmed, non-empty lines; BriDevice uses it on reader replies.
 */
package com.elrono.bridevice;

import java.util.StringTokenizer;

public class StringUtils {

	static final byte DEFAULT_LINE_DELIMITERS[] = new byte[] { '\n', '\r' };
	static final String DEFAULT_STRING_LINE_DELIMITERS= new String(DEFAULT_LINE_DELIMITERS);
	
	/**
	 * Tokens that are empty after trimming are dropped, and null is returned when none remain. For
	 * example, "1\n \n2" with "\n" yields {"1","2"}; the array is copied only when something was
	 * dropped.
	 */
	public static String[] parseLines(String result,String delimiters) 
	{
		StringTokenizer st = new StringTokenizer(result.trim(),delimiters);
    	int n = st.countTokens();
    	String []lines = new String[n];
    	int m = 0;
 		for(int i=0;i<n;i++)
    	{
    		lines[i] = st.nextToken().trim();
    		if(lines[i].length() > 0)
    			m++;
     	}
 		if(m == n)
 			return lines;
 		if(m == 0)
 			return null;
 		String[] l2 = new String[m];
 		int j = 0;
 		for(int i=0;i<n;i++)
    		if(lines[i].length() > 0)
    			l2[j++] = lines[i];
 		return l2;
    }
	public static String[] parseLines(byte[] result,int offset,int length) 
	{
		return parseLines(new String(result,offset,length));
	}
	public static String[] parseLines(String result) 
	{
		return parseLines(result,DEFAULT_STRING_LINE_DELIMITERS);
	}
}
