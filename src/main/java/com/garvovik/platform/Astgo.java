/*
 * Pulls a result value out of a server reply and turns it into a call status code or a balance
 * pair. getResultByAstgo extracts the value, and parserAstgoCall and parserAstgoBalance each call
 * it first and then read the extracted text.
 */
package com.garvovik.platform;

import java.util.ArrayList;
import java.util.List;

public class Astgo
{
	
	public static String getResultByAstgo(String content) {
		// Null or empty input gives "-1", and an exception during extraction gives null.
		if(content == null || content.length() == 0)
		{
			content="-1";
			return content;
		}
		
		String result = content;
		try {
			int pos1 = result.indexOf("<body style=");
			int pos2 = result.indexOf("</body>");
			
			if(pos1!=-1)
			{
				if(pos2!=-1)
				{
					// Skips 32 characters from the start of the marker; if the end tag lies closer
					// than that, substring throws and null is returned.
					result=content.substring(pos1+32,pos2);
				}
				else
				{
					result=content.substring(pos1+32);
				}
				int pos3 = result.indexOf("#");
				if(pos3!=-1)
					result=result.substring(0,pos3);
				int pos4 = result.indexOf("<br>");
				if(pos4!=-1)
					result=result.substring(0,pos4);
			}	
			else
			{
				// Without the marker, the text is cut at # or <br> and the part after the first =
				// is kept; for example, "ret=1#x" becomes "ret=1" and then "1".
				int pos3 = result.indexOf("#");
				if(pos3!=-1)
					result=content.substring(0,pos3);
				
				int pos4 = result.indexOf("<br>");
				if(pos4!=-1)
					result=content.substring(0,pos4);
				
				int pos5 = result.indexOf("=");
				if(pos5!=-1)
					result=result.substring(pos5+1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return result;
	}
	
	public static int parserAstgoCall(String content) {
		// Stays -99999 for empty input or when none of the checks below matches.
		int ret = -99999;
		if(content != null && content.length() > 0) {
			if(content != null && content.length() > 0) {
				String responseStr = getResultByAstgo(content);
				// The ERR codes are checked before "1" because ERR1 also contains a 1.
				if(responseStr != null && responseStr.indexOf("ERR1") != -1)
				{
					ret = -3;
				}
				else if(responseStr != null && responseStr.indexOf("ERR2") != -1)
				{
					ret = -3;
				}
				else if(responseStr != null && responseStr.indexOf("ERR3") != -1)
				{
					ret = -3;
				}
				else if(responseStr != null && responseStr.indexOf("1") != -1)
				{
					ret = 1;
				} 
			}
		}
		return ret;
	}
	
	public static List<String> parserAstgoBalance(String content) {
		List<String> result = new ArrayList<String>();

		try 
		{
			String balance = getResultByAstgo(content);
			
			// The result is [code, amount]: ["-1", "0"] when extraction fails or reports err2, and
			// otherwise code "0"; null input yields ["0", "-1"] because extraction returns "-1".
			if(balance!=null 
					&& (balance.indexOf("err2")==-1 && balance.indexOf("ERR2")==-1))
			{}
			else
			{
				String code = "-1";
	        	result.add(code);
	        	result.add("0");
	        	return result;
			}
				
        	String code = "0";
        	result.add(code);
        	
        	balance=balance.trim();
        	
        	String money = balance;
        	if(balance.length()>0)
        	{
	        	int pos=balance.indexOf(".");
	        	
	        	if(pos!=-1)
	        	{
	        		money=balance.substring(0, pos);
	        		
	        		String m1="0";
	        		// Keeps at most two characters after the point, so 12.345 gives 12.34 and 12.
	        		// gives 12.0.
	        		if(balance.length()>pos+2)
	        			m1=balance.substring(pos+1,pos+3);
	        		else if(balance.length()>pos+1)
	        			m1=balance.substring(pos+1,pos+2);
	        		
	        		money=money+"."+m1;
	        	}
        	}
        	
        	// This cut runs after the decimals step, so 12.3元, whose two kept characters are 3元,
        	// ends as 12.3.
        	int aa=money.indexOf("元");
        	if(aa!=-1)
        		money=money.substring(0, aa);
        
        	result.add(money);
       
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}

		return result;
	}
}
