/*
 * A TextView that looks up where a phone number is registered and shows the answer: SetPhoneNum
 * starts a GET for the number, and postExecute writes the reply's location text into the view.
 */
package com.pelrefen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelrefen.csipsimple.utils.Log;
import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;

public class NumTextView extends TextView implements RequestTaskInterface {
	 String location = "";
	 String phoneNum = null;
	private static final String tag="numTextView";
	 public NumTextView(Context context) {
		super(context);
	}
	 
	 public NumTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	 
	 
	 public  NumTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	 
	 
     public void SetPhoneNum(String num)
     {  
    	phoneNum = num; 
       String requestURL= "http://www.youdao.com/smartresult-xml/search.s?type=mobile&q=" + num;
       new RequestTask(this, requestURL, "", "GET", getContext()).execute(requestURL);
     }
 	@Override
 	public void postExecute(String Result) {
 		Log.d(tag, "get result:" + Result);
 		if(Result != null && Result.length() >0){
 			String locationtemp = null;
 			
 			try
 			{
 				// Takes the text between the first <location> and </location>, e.g.
 				// "a<location>X</location>" gives X; without the tag the index access throws, and
 				// the last shown location is kept.
 				locationtemp = Result.split("<location>")[1].split("</location>")[0];
 			}
 			catch(Exception e)
 			{
 				e.printStackTrace();
 			}
 			if(locationtemp != null)
 			{
 			 location = locationtemp;
 			}
 			setText(location);
 		}
 	}
}
