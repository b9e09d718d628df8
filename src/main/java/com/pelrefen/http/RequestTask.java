/*
 * Runs one HTTP GET or POST off the main thread through HttpEngine and passes the response text to
 * a RequestTaskInterface observer. The constructor fixes the URL, body, method and Context;
 * execute runs doInBackground, and its result goes through onPostExecute to the observer's
 * postExecute.
 */
package com.pelrefen.http;

import android.content.Context;
import android.os.AsyncTask;

public class RequestTask extends AsyncTask<String,Integer,String>{
	private String url;
	private String content;
	private String requestType;
	private RequestTaskInterface taskObserver;
	private Context context;
	
	//Constructor
	public RequestTask(
			RequestTaskInterface taskObserver,
			String url,
			String content,
			String requestType,
			Context context){
		this.taskObserver = taskObserver;
		this.url = url;
		this.content = content;
		this.requestType = requestType;
		this.context = context;
	}
	
	protected void onPreExecute(){
		
	}
	
	protected String doInBackground(String... progress){
		String result = "";
		try{
			// Only "GET" and "POST" send a request. Any other method, or a thrown exception,
			// leaves result as an empty string for the observer.
			if(requestType.equals("GET")){
				HttpEngine connect = new HttpEngine("GET",url,"",context);
				connect.submit();
				result = connect.getResponseMsg();
				
			}else if(requestType.equals("POST")){
				HttpEngine connect = new HttpEngine("POST",url,"",content,context);
				connect.submit();
				result = connect.getResponseMsg();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	protected void onProgressUpdate(Integer progress){
		
	}
	
	protected void onPostExecute(String Result){
		taskObserver.postExecute(Result);
	}

}
